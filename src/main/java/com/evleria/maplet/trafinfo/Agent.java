/*
 * A started service that records the trip from the intent that started it and cannot be bound.
 */
package com.evleria.maplet.trafinfo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The navigation agent that HelloMap.startNavi starts with a trip: StartLon, StartLat, EndLon,
 * EndLat (1/3600000 degree) and InApp (started from inside the app). It keeps the trip it was last
 * given; a start without the extras leaves it as it was.
 */
public class Agent extends Service {
	private int mStartLon = 0;
	private int mStartLat = 0;
	private int mEndLon = 0;
	private int mEndLat = 0;
	private boolean mInApp = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only an intent with EndLon replaces the trip; any other extra that is missing becomes 0
		// or false.
		if (intent != null && intent.hasExtra("EndLon")) {
			mStartLon = intent.getIntExtra("StartLon", 0);
			mStartLat = intent.getIntExtra("StartLat", 0);
			mEndLon = intent.getIntExtra("EndLon", 0);
			mEndLat = intent.getIntExtra("EndLat", 0);
			mInApp = intent.getBooleanExtra("InApp", false);
		}
		// If the system kills the service it is not restarted, so no null-intent start needs
		// handling after a kill.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
