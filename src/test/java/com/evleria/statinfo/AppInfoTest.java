/*
 * Drives the usage statistics through ApplicationEx's init, add and free calls, then checks the
 * lines written to appstat.dat and what the statistics stub receives. setUp grants permissions,
 * fakes free space on the data partition and clears the stub's state, so each test starts without
 * earlier records. The send test fakes a connected Wi-Fi network, broadcasts a connectivity
 * change, and takes the file's disappearance as the sign that sending finished.
 */
package com.evleria.statinfo;

import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evleria.stub.AppInfoStats;
import com.evleria.stub.StubServer;
import com.evleria.traffic.ApplicationEx;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Usage statistics: what the app records while it runs (through ApplicationEx, as the screens do),
 * kept in appstat.dat, and sent to the statistics stub on a connectivity change once the app has
 * ended and the network is not mobile.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

	/**
	 * Each line starts with this timestamp: eight date digits, a space, then hours, minutes,
	 * seconds and three millisecond digits separated by colons, followed by a tab.
	 */
	private static final String RECORD = "\\d{8} \\d{2}:\\d{2}:\\d{2}:\\d{3}\t";

	private ApplicationEx app;
	private File file;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		TestDevice.grant();
		// free space on the data partition, which AppInfo checks before it writes
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		TestDevice.freshStubState();
		file = new File(app.getFilesDir(), "appstat.dat");
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void recordsReachTheServerOnWifiAndTheFileIsRemoved() throws Exception {
		StubServer.start();
		app.initAppInfoStat(app);
		app.addActionInfo("Disclaimer", "agree", "TrafPlayer");
		app.freeAppInfoStat();
		// Ending the run leaves the records in the file; nothing is sent until the connectivity
		// change below.
		assertTrue(file.exists());
		// Counting what the stub already held lets the test look only at the three records this
		// run adds.
		int before = AppInfoStats.received().size();

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// idle delivers the broadcast on the main looper. The send itself happens later, so the
		// loop below polls real time.
		shadowOf(Looper.getMainLooper()).idle();

		// AppInfo waits 10 s before it sends
		long end = System.currentTimeMillis() + 20000;
		// The loop allows up to 20 seconds, twice the 10-second delay, and treats the file's
		// removal as the end of sending.
		while (file.exists() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertFalse(file.exists());
		List<String> received = AppInfoStats.received();
		assertEquals(before + 3, received.size());
		// No subscriber ID is set in this test, so the IMSI field is fifteen zeros. Each received
		// record is prefixed with "traffic" and a tab.
		assertTrue(received.get(before).matches("traffic\t" + RECORD + "000000000000000\tappstart\ttraffic\t1.0.0"));
		assertTrue(received.get(before + 1).matches("traffic\t" + RECORD + "000000000000000\tactivity\tDisclaimer\tagree\tTrafPlayer"));
		assertTrue(received.get(before + 2).matches("traffic\t" + RECORD + "000000000000000\tappexit"));
	}

	/** One line a record with time and IMSI; at most 10 screen actions a run; widget records apart. */
	@Test
	public void records() throws Exception {
		// The subscriber ID is set before init so every line carries it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460003333344444");
		app.initAppInfoStat(app);
		for (int i = 0; i < 12; i++)
			app.addActionInfo("MapActivity", "tap", "" + i);
		AppInfo.addWidgetInfo(app, "play", "1");
		app.freeAppInfoStat();

		String[] lines = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\n");
		// 13 lines: appstart, the first 10 of the 12 actions, the widget record and appexit;
		// actions 10 and 11 are dropped.
		assertEquals(13, lines.length);
		assertTrue(lines[0], lines[0].matches(RECORD + "460003333344444\tappstart\ttraffic\t1.0.0"));
		for (int i = 1; i <= 10; i++)
			assertTrue(lines[i], lines[i].matches(RECORD + "460003333344444\tactivity\tMapActivity\ttap\t" + (i - 1)));
		// The widget record, added through AppInfo directly, lands in the same file, after the
		// screen actions and before appexit.
		assertTrue(lines[11], lines[11].matches(RECORD + "460003333344444\twidget\tplay\t1"));
		assertTrue(lines[12], lines[12].matches(RECORD + "460003333344444\tappexit"));
	}
}
