/*
 * Implements Locationer.LocationProvider for network positioning. It reports itself available
 * while a network is connected, getTime2Wait gives 60000, and it never gives a fix. onDestroy
 * drops the ConnectivityManager, after which getStatus is always false.
 */
package com.evleria.location;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks a network positioning service (APS) for the phone's position; such a fix is already in the
 * map's datum (LocationController does not shift names containing "APS"). The code names no such
 * server, so this provider gives no fix (null).
 */
public class APSLocProvider implements Locationer.LocationProvider {
	private final static String NAME = "EvleRia:APS";
	private ConnectivityManager connManager;

	public APSLocProvider(Context context) {
		// getSystemService can return null; getStatus then reports false.
		connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * The service is reached over the network, so a connected network is needed.
	 */
	@Override
	public boolean getStatus() {
		if (connManager == null)
			return false;
		// getActiveNetworkInfo is null when no network is active, and an active network may not
		// yet be connected.
		NetworkInfo info = connManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * No positioning server is known, so there is never a fix.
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
		connManager = null;
	}
}
