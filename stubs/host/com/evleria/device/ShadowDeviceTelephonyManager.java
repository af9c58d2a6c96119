/*
 * Part of the stand-in device: the phone's identity. Every TelephonyManager of the app (the
 * application's, an activity's, a service's) gives the IMSI and the device id (15 digits, an
 * IMEI) that the device sets before the application is created; no IMSI without a SIM.
 */
package com.evleria.device;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowDeviceTelephonyManager extends ShadowTelephonyManager {

	/** The SIM's IMSI, null without a SIM. */
	static String imsi;
	static String deviceId;

	@Override
	@Implementation
	protected String getSubscriberId() {
		// No permission is checked; Android throws a SecurityException when the app lacks
		// READ_PHONE_STATE.
		return imsi;
	}

	@Override
	@Implementation
	protected String getDeviceId() {
		return deviceId;
	}
}
