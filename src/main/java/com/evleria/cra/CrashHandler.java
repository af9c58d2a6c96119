/*
 * Handles any exception that no thread caught. It builds a CrashReportData from the throwable and
 * the device's Build values. When a sender has been set, it sends the report from a helper thread.
 * Then it passes the crash on to the handler it replaced. The sender may be set after
 * installation, and uncaughtException reads it once into a local so that the null check and the
 * send see the same object.
 */
package com.evleria.cra;

import android.os.Build;
import android.util.Log;

import com.evleria.cra.collector.CrashReportData;
import com.evleria.cra.sender.ReportSender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Default uncaught-exception handler installed by ACRA.init: it collects a report of the crash,
 * hands it to the report sender, and then lets the handler that was there before finish the
 * crash.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = "CrashHandler";

	private final Thread.UncaughtExceptionHandler mDefaultHandler;
	private ReportSender mSender = null;

	public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler)
	{
		mDefaultHandler = defaultHandler;
	}

	public void setReportSender(ReportSender sender)
	{
		mSender = sender;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// The report is collected before the sender check, so collect always runs for a crash.
		final CrashReportData report = collect(ex);
		final ReportSender sender = mSender;
		if (sender != null)
		{
			// Android refuses network use on the main thread, so the report goes out on a thread
			// of its own while the crashing thread waits for it. Any failure of the sender is
			// caught there, so it can't come back into this handler.
			Thread sendThread = new Thread("CrashReportSender")
			{
				@Override
				public void run()
				{
					try
					{
						sender.send(report);
					}
					catch (Exception e)
					{
						Log.e(TAG, "crash report not sent", e);
					}
				}
			};
			sendThread.start();
			try
			{
				// The join has no timeout, so the previous handler runs only after send has
				// returned or failed. An interrupt ends the wait early, and the crash is then
				// passed on at once.
				sendThread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		// This is null when no default handler existed before init; the crash then ends with the
		// report alone.
		if (mDefaultHandler != null)
		{
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private CrashReportData collect(Throwable ex)
	{
		CrashReportData report = new CrashReportData();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace writes the whole trace text, including any "Caused by" chain, into the
		// report field.
		ex.printStackTrace(pw);
		pw.close();
		report.put(ReportField.STACK_TRACE, sw.toString());
		// SimpleDateFormat without a zone uses the device's default time zone and locale.
		report.put(ReportField.USER_CRASH_DATE,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		report.put(ReportField.PHONE_MODEL, Build.MODEL);
		report.put(ReportField.BRAND, Build.BRAND);
		report.put(ReportField.ANDROID_VERSION, Build.VERSION.RELEASE);
		return report;
	}
}
