/*
 * Implements Locationer.LocationProvider for GSM cell positioning. The constructor throws on a
 * phone that is not GSM, so every instance started on a GSM phone. getStatus reports whether a
 * cell id is known, getTime2Wait gives 60000, and getLocation gives no fix. onDestroy drops the
 * TelephonyManager, after which getStatus is false.
 */
package com.evleria.location;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * Locates a GSM phone by the cell it is camped on (TelephonyManager cell location). Turning a cell
 * id into a position takes a cell database server, and the code names none, so this provider gives
 * no fix (null).
 */
public class GCellLocProvider implements Locationer.LocationProvider {
	private final static String NAME = "EvleRia:GCell";
	private TelephonyManager telManager;

	/**
	 * @throws Locationer.UnsurpportedProviderException when the phone is not a GSM phone
	 */
	public GCellLocProvider(Context context) throws Locationer.UnsurpportedProviderException {
		telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// A CDMA phone, a phone with no radio, or a missing TelephonyManager all end here.
		if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_GSM)
			throw new Locationer.UnsurpportedProviderException();
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * True while the phone is camped on a known GSM cell.
	 */
	@Override
	public boolean getStatus() {
		try {
			// getCellLocation may give null or a non-GSM location, which instanceof rules out. A
			// cid of -1 means the cell is unknown.
			return telManager != null && telManager.getCellLocation() instanceof GsmCellLocation
					&& ((GsmCellLocation)telManager.getCellLocation()).getCid() != -1;
		} catch (SecurityException e) {
			// getCellLocation throws SecurityException without location permission; that counts as
			// no cell.
			return false;
		}
	}

	/**
	 * No cell locating server is known, so there is never a fix.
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
		telManager = null;
	}
}
