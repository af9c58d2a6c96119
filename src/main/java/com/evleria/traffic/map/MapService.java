/*
 * A started, unbound service that creates a BatteryStatMoniter with itself in onCreate and closes
 * and drops it in onDestroy; stop() ends the service through stopSelf.
 */
package com.evleria.traffic.map;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The map's background service, run while the map screen lives (MapActivity starts it with
 * InApp=true and stops it in onDestroy). It watches the battery through BatteryStatMoniter and
 * stops itself, entering power saving, when the level drops below 10% or the battery gets hotter
 * than 40 degrees.
 */
public class MapService extends Service {
	private BatteryStatMoniter mBatteryMoniter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mBatteryMoniter = new BatteryStatMoniter(this);
	}

	/**
	 * Power saving: stops the service. The monitor calls this on every low reading, so only the
	 * first call has an effect.
	 */
	public void stop() {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (mBatteryMoniter != null) {
			mBatteryMoniter.close();
			mBatteryMoniter = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means a bindService call gets no binder, so the service can only be
		// started and stopped.
		return null;
	}
}
