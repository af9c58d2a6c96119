/*
 * Static entry point of the crash reporter. init stores the Application's CrashConfig and installs
 * a CrashHandler ahead of the existing default handler. setReportSender then passes the sender on
 * to that handler. All state is held in static fields, so a process has one configuration and one
 * active handler.
 */
package com.evleria.cra;

import android.app.Application;

import com.evleria.cra.sender.ReportSender;

/**
 * 崩溃报告入口。Application.onCreate中依次调用：
 * ACRA.init(this); ACRA.setReportSender(sender);
 * 配置由Application类上的@CrashConfig给出。
 */
public class ACRA
{
	/**
	 * The fields a sender posts, in this order.
	 */
	public static final ReportField[] DEFAULT_REPORT_FIELDS = {
		ReportField.STACK_TRACE,
		ReportField.USER_CRASH_DATE,
		ReportField.PHONE_MODEL,
		ReportField.BRAND,
		ReportField.ANDROID_VERSION
	};

	private static CrashConfig mConfig = null;
	private static CrashHandler mCrashHandler = null;

	/**
	 * Reads @CrashConfig from the Application class (null without it) and installs the crash
	 * handler in front of the current default handler.
	 */
	public static void init(Application app)
	{
		mConfig = app.getClass().getAnnotation(CrashConfig.class);
		// The handler seen here becomes the one the new CrashHandler passes each crash on to.
		// Calling init twice therefore chains two CrashHandlers, the newer one wrapping the older.
		mCrashHandler = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
		Thread.setDefaultUncaughtExceptionHandler(mCrashHandler);
	}

	public static CrashConfig getConfig()
	{
		return mConfig;
	}

	/**
	 * Gives the handler installed by the last init the sender for its reports; call after init.
	 */
	public static void setReportSender(ReportSender sender)
	{
		// mCrashHandler is null until init has run, so calling this first throws
		// NullPointerException.
		mCrashHandler.setReportSender(sender);
	}
}
