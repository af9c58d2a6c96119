/*
 * The stand-in device's start (stubs/start runs it): the app on a phone under Robolectric,
 * driven by commands from standard input, one a line, the screen drawn (as a display draws its
 * windows, so the app's drawing code runs) and printed after each:
 *   screen | tap ID|TEXT|CLASS | longtap ID|TEXT|CLASS | type ID TEXT (ID - : the first text field) |
 *   key back|menu|search|enter | network wifi|mobile|none | notify TEXT | gps LON LAT |
 *   maptap LON LAT | maplong LON LAT | widget | widgettap ID|TEXT | launch |
 *   shot FILE (the screen as last drawn, as PNG) | wait SECONDS | quit
 * network sets the active network and sends the (sticky) connectivity broadcast; notify taps the
 * notification whose title or text holds TEXT; a gps fix is reported again each second of wait
 * while GPS is on.
 * ID#N (tap, longtap, widgettap) is the Nth (from 1) visible view with that id in the window, as
 * rows of a list share ids: tap item_btn#2 taps the second row's item_btn. When the app's last
 * activity ends, the home screen shows (with the widget, if added) and the session goes on:
 * launch opens the app again from its launcher icon.
 * Option --imsi DIGITS gives the phone an IMSI (none without it). Exits 1 if the app crashed.
 */
package com.evleria.device;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Device {

	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--imsi") && i + 1 < args.length && args[i + 1].matches("\\d+")) {
				System.setProperty("device.imsi", args[++i]);
			} else {
				System.err.println("usage: Device [--imsi DIGITS]");
				System.exit(2);
			}
		}
		Result r = new JUnitCore().run(DeviceSession.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		System.exit(!r.wasSuccessful() ? 1 : Boolean.getBoolean("device.crashed") ? 1 : 0);
	}
}
