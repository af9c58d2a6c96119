/*
 * Keeps a map-data preloader running around the device's last position while the network is up,
 * the app is not active and the SD-card flag is set. Start commands, SD-card changes and new
 * location fixes only update state and then post message 0. The handler then starts, skips or
 * stops the preloader from that state. The first location fix from any provider ends the lookup.
 * Bound clients reach the service through LocalBinder.
 */
package com.evleria.maplet.maper3;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.evleria.location.GCellLocProvider;
import com.evleria.location.Locationer;
import com.evleria.location.WifiLocProvider;
import com.evleria.tools.NetTool;
import com.evleria.traffic.route.CommonDefination;

public class Maplet extends Service implements LocationListener {
	private int curPosLon = 0;
	private int curPosLat = 0;
	private boolean mbLocationing = false;
	private Locationer wifiLocationer = null;
	private Locationer gsmLocationer = null;
	private Locationer cdmaLocationer = null;
	private boolean isSDCard = true;
	private boolean maperActive = false;
	private boolean nwConnected = false; 
	private PreLoader mPreLoader = null;
	/**
	 * Every state change reposts message 0 instead of calling the preloader directly, so this
	 * handler holds the one start/stop decision; the no-argument constructor binds it to the
	 * looper of the thread creating the service.
	 */
	private Handler mPreLoaderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (nwConnected && !maperActive && isSDCard) {
				if (!mPreLoader.isRunning()) {
					// A 0,0 position means no fix yet: the fix arrives in onLocationChanged, which
					// reposts the message, and that next pass configures and starts the preloader.
					if (curPosLon == 0 && curPosLat == 0) {
						startLocation();
					} else {
						mPreLoader.setRange(PreLoader.createCircleRange(curPosLon, curPosLat, 40000));
						mPreLoader.setTimeInterval(15000);
						mPreLoader.start();
					}
				}
			} else {
				mPreLoader.stop();
			}
		}
	};
	
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public Maplet getService() {
			return Maplet.this;
		}
	}
	
	public static final int FEEDBACK_CODE = 100;

	public static final int RESCODE_SUCCESS = 0;
	public static final int RESCODE_ERRO_OTHER = 1;
	public static final int RESCODE_DOWNLOAD_ERRO = 2;
	public static final int RESCODE_ERRO_NET = 6;
	public static final int RESCODE_ERRO_SERVER = 7;
	
	public static final int ACTION_CANCEL = 10;
	public static final int ACTION_REPORT_PROGRESS = 11;

	@Override
	public void onCreate(){
		super.onCreate();
		mPreLoader = new PreLoader(this);
		wifiLocationer = new Locationer(new WifiLocProvider(this));
		// A failing provider constructor leaves its field null, and every later use checks for
		// null, so that source is just skipped.
		try {
			gsmLocationer = new Locationer(new GCellLocProvider(this));
		} catch (Exception e) {
			gsmLocationer = null;
		}
		try {
			cdmaLocationer = new Locationer(new CCellLocProvider(this));
		} catch (Exception e) {
			cdmaLocationer = null;
		}
	}
	
	/**
	 * Shared by onStart and onStartCommand; a null intent keeps the previous maperActive value.
	 */
	private void handleStartCommmand(Intent intent) {
		if (intent != null) 
			maperActive = intent.getBooleanExtra("AppStart", false);
		
		nwConnected = NetTool.isNetworkAvailable(this);
		mPreLoaderHandler.sendEmptyMessage(0);
		if (maperActive)
			startLocation();
	}
	
	private void startLocation() {
		// The flag stops the listener being registered twice, and stays false when all three
		// locationers are null.
		if (!mbLocationing) {
			if (wifiLocationer != null) {
				wifiLocationer.requestLocationUpdates(this);
				mbLocationing = true;
			}
			if (gsmLocationer != null) {
				gsmLocationer.requestLocationUpdates(this);
				mbLocationing = true;
			}
			if (cdmaLocationer != null) {
				cdmaLocationer.requestLocationUpdates(this);
				mbLocationing = true;
			}
		}		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		handleStartCommmand(intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		handleStartCommmand(intent);
		
		// After a kill, START_STICKY lets the system restart the service with a null intent, which
		// handleStartCommmand accepts.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if (mPreLoader != null)
			mPreLoader.stop();
		mPreLoader = null;
	}
	
	public void setIsSDCard(boolean isSDCard) {
		this.isSDCard = isSDCard;
		mPreLoaderHandler.sendEmptyMessage(0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The scaled, truncated integers are the same values later passed to createCircleRange.
		curPosLat = (int)(location.getLatitude()*CommonDefination.MAPDATAFACTOR);
		curPosLon = (int)(location.getLongitude()*CommonDefination.MAPDATAFACTOR);
		
		// Removing updates from every source after the first fix makes each lookup one-shot;
		// clearing the flag lets startLocation register again.
		if (wifiLocationer != null)
			wifiLocationer.removeUpdates(this);
		if (gsmLocationer != null)
			gsmLocationer.removeUpdates(this);
		if (cdmaLocationer != null)
			cdmaLocationer.removeUpdates(this);
		
		mbLocationing = false;
		mPreLoaderHandler.sendEmptyMessage(0);
	}

	@Override
	public void onProviderDisabled(String provider) {		
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {	
	}
}
