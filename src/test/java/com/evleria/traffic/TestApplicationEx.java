/*
 * Robolectric creates a new application for each test inside one process, so this application
 * clears the app's static singletons and counters before the real onCreate runs, as a new process
 * would start. A map data client left from the previous test is paused first, so its thread ends
 * along with the old application.
 */
package com.evleria.traffic;

import org.robolectric.util.ReflectionHelpers;

import com.evleria.download.service.CheckUpdateManager;
import com.evleria.maplet.maper3.Maper3Server;
import com.evleria.shadows.ShadowM3DEngine;
import com.evleria.traffic.data.sqlite.TrafficSqliteOpenHelper;
import com.evleria.traffic.mapDataDownload.DownloadDataRecorder;
import com.evleria.traffic.service.MainInfo;

/**
 * The application under Robolectric, which creates a new Application for every test in one process:
 * the app's per-process singletons still hold the last test's application, files and screens, so
 * they are set back first as a new process has them (CheckUpdateManager.init may also run only once
 * a process).
 */
public class TestApplicationEx extends ApplicationEx {

	@Override
	public void onCreate() {
		// These fields are cleared first because the code that super.onCreate runs would otherwise
		// find the previous test's objects and reuse them.
		ReflectionHelpers.setStaticField(CheckUpdateManager.class, "mApplication", null);
		ReflectionHelpers.setStaticField(CheckUpdateManager.class, "mDownloadService", null);
		ReflectionHelpers.setStaticField(MainInfo.class, "m_hinst", null);
		ReflectionHelpers.setStaticField(TrafficSqliteOpenHelper.class, "mTrafficSqliteOpenHelper", null);
		// the last test's map data thread ends, as with its process
		Maper3Server last = ReflectionHelpers.getStaticField(Maper3Server.class, "mInstance");
		if (last != null)
			last.onPause();
		ReflectionHelpers.setStaticField(Maper3Server.class, "mInstance", null);
		ReflectionHelpers.setStaticField(DownloadDataRecorder.class, "m_instance", null);
		ReflectionHelpers.setStaticField(BaseActivity.class, "m_bReceiveCloseMsg", false);
		ReflectionHelpers.setStaticField(BaseActivity.class, "m_iactCnt", 0);
		ShadowM3DEngine.reset();
		// The real start-up runs last, building new singletons for this application on the cleared
		// fields.
		super.onCreate();
	}
}
