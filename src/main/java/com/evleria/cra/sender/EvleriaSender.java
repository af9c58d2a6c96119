/*
 * Sends crash reports over HTTP to the bug-report endpoint of the configured server. The
 * constructor builds the endpoint from the ACRA config and gathers device and app details once
 * through init. send then flattens each report with remap, which adds those details, and posts it
 * through HttpRequest with the configured timeouts and retry count. The Application is kept in a
 * static field, so getApplication returns the one passed to the most recent constructor.
 */
package com.evleria.cra.sender;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.evleria.cra.ACRA;
import com.evleria.cra.ReportField;
import com.evleria.cra.collector.CrashReportData;
import com.evleria.cra.util.HttpRequest;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EvleriaSender implements ReportSender {

	/**
	 * Null until a sender is constructed; each new sender overwrites it.
	 */
	private static Application m_app = null;

	private String m_imsi = null;
	private String m_devid = null;

	private String m_platform = null;
	private String m_appver = null;
	private String m_appid = null;

	//
	// An URI must be provided to send the crash reports to.
	//
	private final Uri mReportUri;

	public EvleriaSender(Application app) {
		m_app = app;
		String url = ACRA.getConfig().serverAddr();
		// The base address and the endpoint path are joined with exactly one slash: a base without
		// a trailing slash gets "/feedback/bugreport?type=add", and a base with one gets the path
		// without its leading slash.
		if (!url.endsWith("/")) {
			url = url + "/feedback/bugreport?type=add";
		} else {
			url = url + "feedback/bugreport?type=add";
		}
		mReportUri = Uri.parse(url);
		init(m_app.getApplicationContext());
	}

	public static Application getApplication() {
		return m_app;
	}

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		try {
			Map<String, String> finalReport = remap(report);

			URL reportUrl = new URL(mReportUri.toString());
			HttpRequest request = new HttpRequest();
			request.setConnectionTimeOut(ACRA.getConfig().connectionTimeout());
			request.setSocketTimeOut(ACRA.getConfig().socketTimeout());
			request.setMaxNrRetries(ACRA.getConfig().maxNumberOfRequestRetries());

			request.sendEvleriaBugPost(reportUrl, finalReport);
		} catch (IOException e) {
			throw new ReportSenderException(
					"Error while sending report to Http Post Form.", e);
		}
	}

	private Map<String, String> remap(Map<ReportField, String> report) {
		// Only fields in the default set that have non-null values are copied, keyed by the
		// field's name; all other report entries are dropped.
		ReportField[] fields = ACRA.DEFAULT_REPORT_FIELDS;
		Map<String, String> finalReport = new HashMap<String, String>(
				report.size());
		for (ReportField field : fields) {
			if (report.get(field) != null) {
				finalReport.put(field.toString(), report.get(field));
			}
		}

		if (m_imsi != null)
			finalReport.put("imsi", m_imsi);

		if (m_devid != null)
			finalReport.put("devid", m_devid);

		// platform and appid are put even when null, while imsi, devid and appver are added only
		// when present.
		finalReport.put("reptype", "Crash");
		finalReport.put("platform", m_platform);
		finalReport.put("appid", m_appid);

		if (m_appver != null) {
			finalReport.put("appver", m_appver);
		}

		return finalReport;
	}

	private void init(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String strID = telMgr.getLine1Number();

		// A missing line number, or one of any length other than 11 characters, is replaced by the
		// subscriber ID.
		if (strID == null || strID.length() != 11){
			strID = telMgr.getSubscriberId();
			strID = telMgr.getSubscriberId();
		}

		m_imsi = strID;
		m_devid = telMgr.getDeviceId();
		m_platform = "Android-" + Build.VERSION.SDK;
		m_appid = ACRA.getConfig().appid();

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			if (pi != null) {
				// Joins version name and code with "$", so "1.2" and 5 give "1.2$5"; with no
				// version name, appver stays null and is left out of reports.
				if (pi.versionName != null)
					m_appver = pi.versionName + "$" + pi.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
