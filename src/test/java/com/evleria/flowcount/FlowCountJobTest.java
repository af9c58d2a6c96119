/*
 * Runs FlowCount and DataFlowCount against a shadowed TrafficStats and the stub server, and checks
 * the figures the server receives. GrowingTrafficStats supplies the per-uid byte counters: fixed
 * rx and tx values that a test raises, plus, while growing is on, an amount that rises with
 * System.nanoTime, so any request shows bytes. setUp resets the stub state and clears FlowCount's
 * saved figures. tearDown turns growth back on and stops the server, so each test starts from the
 * same counters. Uploaded lines are read from FlowFigures, found by URL, and split on tabs, with
 * fields taken by position.
 */
package com.evleria.flowcount;

import static com.evleria.traffic.TestDevice.waitFor;
import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Environment;

import com.evleria.stub.FlowFigures;
import com.evleria.stub.StubServer;
import com.evleria.traffic.service.DataFlowCount;
import com.evleria.traffic.service.MainInfo;
import com.evleria.ttsdownload.TTSListActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * Flow counting: the app's FlowCount (made by ApplicationEx with the flow-statistics server)
 * counts a request of the app under its URL, hour and network type and uploads it to the stub
 * server; figures that fail to upload are kept and go up later; DataFlowCount's log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlowCountJobTest.GrowingTrafficStats.class)
public class FlowCountJobTest {

	/**
	 * The phone's byte counters for this app: what the test adds, and while growing is set, more
	 * as time passes (the rest as Robolectric has them).
	 */
	@Implements(TrafficStats.class)
	public static class GrowingTrafficStats extends ShadowTrafficStats {
		/**
		 * Static and volatile because the shadow's methods are static and the counters may be read
		 * on threads other than the test's.
		 */
		static volatile boolean growing = true;
		static volatile long rx, tx;

		@Implementation
		protected static long getUidRxBytes(int uid) {
			// Receive grows ten times faster than transmit: 1 ms of time adds 1000 to rx but only
			// 100 to tx.
			return rx + (growing ? System.nanoTime() / 1000 : 0);
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return tx + (growing ? System.nanoTime() / 10000 : 0);
		}
	}

	private Application app;

	/** The list binds TIService; bound services are the app's own. */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestDevice.grant();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestDevice.freshStubState();
		FlowCount.getInstance().deleteAll();
	}

	@After
	public void tearDown() {
		GrowingTrafficStats.growing = true;
		StubServer.stop();
	}

	@Test
	public void appRequestIsCountedAndItsFiguresReachTheServer() throws Exception {
		StubServer.start();
		// Wi-Fi is made the active network, so the list's request lands in the Wi-Fi columns and
		// the mobile ones stay 0.
		wifi(true);
		int before = FlowFigures.received().size();
		// the voice list's request, counted around it by the list
		Robolectric.buildActivity(TTSListActivity.class).setup();
		// Waits for the list file the activity writes, so the request has run before the figures
		// are freed.
		waitFor("new File(Environment.getExternalStorageDirectory(), \"antTTS/ttslist.txt\").exists()", () -> new File(Environment.getExternalStorageDirectory(), "antTTS/ttslist.txt").exists());
		// With the stub running, freeData sends the figures, which is why received() grows past
		// before.
		FlowCount.getInstance().freeData();

		List<String> got = FlowFigures.received().subList(before, FlowFigures.received().size());
		// The current hour is framed by tabs, so hour 1 cannot match 10 or 11.
		String hour = "\t" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "\t";
		String list = find(got, "\thttp://tts-update.example:8082/eNaviUpdate/Update\t");
		assertTrue(got.toString(), list != null && list.startsWith("traffic\t") && list.contains(hour));
		String[] f = list.split("\t");
		// clicks, Wi-Fi up, Wi-Fi down, mobile up, mobile down
		assertEquals("1", f[6]);
		// Only > 0 is asserted because the growing counters make the exact byte counts depend on
		// elapsed time.
		assertTrue(list, Long.parseLong(f[7]) > 0 && Long.parseLong(f[8]) > 0);
		assertEquals("0", f[9]);
		assertEquals("0", f[10]);
	}

	/** Figures the server does not take are kept in a file and sent by the next start's upload. */
	@Test
	public void figuresThatFailToUploadAreKeptAndSentLater() throws Exception {
		// With a mobile network and growth off, the counts are exact: 700 bytes up and 3000 down.
		wifi(false);
		GrowingTrafficStats.growing = false;
		FlowCount fc = FlowCount.getInstance();
		// netStart and netFinish bracket the counter change, so this request is charged the 3000
		// and 700 added between them.
		fc.netStart("http://reports.example:8081/trafchat/SaveUserDataServlet?id=1", true, true);
		GrowingTrafficStats.rx += 3000;
		GrowingTrafficStats.tx += 700;
		fc.netFinish("http://reports.example:8081/trafchat/SaveUserDataServlet?id=1");
		// The stub is not started yet, so freeData cannot upload and keeps the figures in one
		// flowcount file.
		fc.freeData();
		List<String> kept = new ArrayList<String>();
		for (String name : app.fileList())
			if (name.startsWith("flowcount"))
				kept.add(name);
		assertEquals(1, kept.size());

		StubServer.start();
		int before = FlowFigures.received().size();
		// A new FlowCount stands for the next start; its upload task is run directly instead of
		// waiting for the timer.
		FlowCount next = new FlowCount(app, 35, "traffic", "1.0.0");
		next.setServer("http://app1.service.example:8081/FlowCount/FlowCount");
		upTask(next).run();
		List<String> got = FlowFigures.received().subList(before, FlowFigures.received().size());
		// The URL is matched with the query string it carried removed, bounded by tabs on both
		// sides.
		String report = find(got, "\thttp://reports.example:8081/trafchat/SaveUserDataServlet\t");
		assertTrue(got.toString(), report != null);
		assertTrue(report, report.endsWith("\t1\t0\t0\t700\t3000"));
		// Once their figures are sent, the kept files must be deleted.
		for (String name : kept)
			assertFalse(name, new File(app.getFilesDir(), name).exists());
	}

	@Test
	public void dataFlowCountLogsTheMobileBytes() throws Exception {
		// User logging is on only for this test and is switched off again before the log is read.
		MainInfo.GetInstance().setUserLog(true);
		DataFlowCount counter = new DataFlowCount(app);
		counter.start();
		// 1.5 s gives the counter time to write lines; close and then join end its thread before
		// the file is read.
		Thread.sleep(1500);
		counter.close();
		counter.join(1000);
		MainInfo.GetInstance().setUserLog(false);
		String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.evleria.traffic/log/flowlog.txt").toPath()), "UTF-8");
		assertTrue(log, log.contains(" 启动程序\r\n"));
		// (?s) lets .* cross line ends, so one matching line anywhere in the log is enough; each
		// size is a decimal followed by K or M.
		assertTrue(log, log.matches("(?s).* down:[0-9.]+[KM] up:[0-9.]+[KM] DOWN:[0-9.]+[KM] UP:[0-9.]+[KM] ALL:[0-9.]+[KM]\r\n.*"));
	}

	// ---------------------------------------------------------------- helpers

	private void wifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Replaces the active network: TYPE_WIFI when wifi is true, TYPE_MOBILE otherwise, and
		// connected in both cases.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The upload FlowCount schedules a minute after it starts. */
	private static TimerTask upTask(FlowCount fc) throws Exception {
		// UpTask is an inner class that is not accessible here, so its constructor is looked up by
		// name, made accessible, and given the enclosing FlowCount.
		Constructor<?> c = Class.forName(FlowCount.class.getName() + "$UpTask").getDeclaredConstructor(FlowCount.class);
		c.setAccessible(true);
		return (TimerTask) c.newInstance(fc);
	}

	private static String find(List<String> lines, String part) {
		// Returns the first line containing part, or null; callers' assertions then print the
		// whole list.
		for (String line : lines)
			if (line.contains(part))
				return line;
		return null;
	}

	/** Runs the main looper (its clock too) until the condition holds, for up to 15 s. */}
