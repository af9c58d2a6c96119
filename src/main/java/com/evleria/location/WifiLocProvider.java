/*
 * Implements Locationer.LocationProvider for Wi-Fi positioning. It is available while Wi-Fi is
 * enabled, getTime2Wait gives 60000, and it never gives a fix. onDestroy drops the WifiManager,
 * after which getStatus is false.
 */
package com.evleria.location;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;

/**
 * Locates the phone by the Wi-Fi access points it sees. Turning the access points into a position
 * takes a locating server, and the code names none, so this provider gives no fix (null).
 */
public class WifiLocProvider implements Locationer.LocationProvider {
	private final static String NAME = "EvleRia:Wifi";
	private WifiManager wifiManager;

	public WifiLocProvider(Context context) {
		// The manager is taken through the application context, so it is tied to the application
		// and not to the caller's context.
		wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Wi-Fi must be on for any access point to be seen.
	 */
	@Override
	public boolean getStatus() {
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	/**
	 * No locating server is known, so there is never a fix.
	 */
	@Override
	public Location getLocation() {
		return null;
	}

	@Override
	public int getTime2Wait() {
		return 60000;
	}

	@Override
	public void onDestroy() {
		wifiManager = null;
	}
}
