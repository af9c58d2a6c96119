/*
 * Drives a LocationController directly by calling its onLocationChanged with hand-built fixes,
 * then reads back what the registered listeners recorded and what getCurLoc keeps. Listeners
 * registered with the one-argument call receive converted coordinates, while the one registered
 * with false receives the fix unchanged. The second test advances the main looper's clock so that
 * a fix from the "EvleRia:Wifi" provider lapses. Each test unregisters every listener at its end
 * so that none outlives its controller.
 */
package com.evleria.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The fixes LocationController hands on and keeps: each listener that asks for map coordinates
 * gets the fix converted once, the others the fix as it came; a net fix expires like a GPS one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationControllerTest {

	/**
	 * Stores a copy of each non-null fix, so later changes the controller makes to its own
	 * Location object cannot alter what was recorded.
	 */
	private static class Fixes implements LocationListener {
		final List<Location> got = new ArrayList<Location>();

		public void onLocationChanged(Location location) {
			if (location != null)
				got.add(new Location(location));
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private static Location fix(String provider, double lon, double lat) {
		Location l = new Location(provider);
		l.setLongitude(lon);
		l.setLatitude(lat);
		return l;
	}

	@Test
	public void eachListenerGetsTheFixConvertedOnceOrNotAtAll() {
		LocationController controller = new LocationController(RuntimeEnvironment.getApplication());
		Fixes first = new Fixes(), second = new Fixes(), raw = new Fixes();
		controller.registerLocStatusListener(first);
		controller.registerLocStatusListener(second);
		controller.registerLocStatusListener(raw, false);

		// the encoder gives whole 1/3,600,000 degrees
		controller.onLocationChanged(fix("gps", 116.391234567, 39.9087));
		// Worked example: 116.391234567 × 3,600,000 = 419,008,444.44, which rounds to 419,008,444.
		// Divided back, that is about 116.3912344, roughly 1.2e-7 away from the raw value. That
		// gap is far beyond the 1e-12 tolerance, so the assertions tell the converted listeners
		// apart from the raw one.
		double encoded = Math.round(116.391234567 * 3600000) / 3600000.0;
		assertEquals(encoded, first.got.get(0).getLongitude(), 1e-12);
		assertEquals(encoded, second.got.get(0).getLongitude(), 1e-12);
		assertEquals(116.391234567, raw.got.get(0).getLongitude(), 1e-12);
		controller.unregisterAllListener();
	}

	@Test
	public void aNetFixExpiresWhenNoneFollows() {
		LocationController controller = new LocationController(RuntimeEnvironment.getApplication());
		Fixes fixes = new Fixes();
		controller.registerLocStatusListener(fixes);
		controller.onLocationChanged(fix("EvleRia:Wifi", 116.3975, 39.9087));
		assertNotNull(controller.getCurLoc(false));

		// idleFor runs every main-looper task posted with a delay of up to 61 seconds. Any expiry
		// timer within that span fires before getCurLoc is asked again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertNull(controller.getCurLoc(false));
		controller.unregisterAllListener();
	}
}
