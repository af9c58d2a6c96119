/*
 * A plain stand-in for the maker's coordinate encoder: it gives the fix in 1/3,600,000 degree,
 * unshifted.
 */
package com.evleria.gisencoder;

import android.location.Location;

public class gisencoder {

	public gisencoder() {
	}

	/**
	 * Returns {lon, lat} of the fix in 1/3,600,000 degree. The second argument is not used
	 * (callers pass null).
	 */
	public int[] GetGPSRes(Location loc, Object param) {
		int[] res = new int[2];
		res[0] = (int)Math.round(loc.getLongitude() * 3600000.0);
		res[1] = (int)Math.round(loc.getLatitude() * 3600000.0);
		return res;
	}
}
