/*
 * Runs the traffic report path end to end. UploadView is shown in a dialog on a bare activity,
 * each report dialog is filled in and confirmed, and the reports the stub records are read back.
 * setUp registers a listener so that the application locates, and fixes are injected through the
 * shadow LocationManager. TestDevice's waits then advance the looper and real time until a report
 * reaches the stub. reportBytes separately checks the byte layout from TrafInfoReport.construct
 * and the stub's answers to it through SendRequestTool.
 */
package com.evleria.traffic.act;

import static com.evleria.traffic.TestDevice.idleFor;
import static com.evleria.traffic.TestDevice.waitFor;
import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.EditText;

import com.evleria.stub.StubServer;
import com.evleria.stub.TrafficReport;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.report.TrafInfoReport;
import com.evleria.uicommon.Constant;
import com.evleria.uicommon.SendRequestTool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The traffic report: UploadView's four buttons open UploadDetail's dialogs, which wait for a GPS
 * fix, refuse a repeat nearby, and post the TrafInfoReport to the report stub.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobTest {

	private static final String URL = "http://reports.example:8081/trafchat/SaveUserDataServlet";
	/**
	 * Success is judged only by this prefix of the message in the dialog shown after a report is
	 * sent.
	 */
	private static final String THANKS = "感谢分享!\n您提交的";

	private ApplicationEx app;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		TestDevice.grant(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		TestDevice.startStubServer();
		// The stub server is started before the host activity, and each test gets a fresh state
		// directory, so no reports carry over from an earlier test.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// the map screen's listener: locating runs while one is registered
		app.requestLocationUpdates(new LocationListener() {
			public void onLocationChanged(Location location) {
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		});
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void eachReportIsReceivedWithTheFixAndARepeatRefused() {
		// The four arrays are indexed by type minus one: the button that opens the dialog, the
		// first subtype option, the "that side" option and the message field.
		int[] buttons = { R.id.uploadaccident, R.id.foundpolice, R.id.sharedroad, R.id.submitevent };
		int[] firstSubtype = { R.id.ll_small_accident, R.id.ll_drunk_check, R.id.ll_slow_shareroad, R.id.ll_repairofroads_event };
		int[] thatSide = { R.id.ll_thatside_uploadaccident, R.id.ll_thatside_check, R.id.ll_thatside_shareroad, R.id.ll_thatside_event };
		int[] message = { R.id.uploadmessage, R.id.checkmessage, R.id.shareroadmessage, R.id.eventmessage };
		// no GPS fix yet, only a network one: the send waits for the GPS
		fix("network", 116.30000, 39.90000);
		UploadView view = open();
		for (int type = 1; type <= 4; type++) {
			int received = TrafficReport.received().size();
			view.findViewById(buttons[type - 1]).performClick();
			AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
			detail.findViewById(firstSubtype[type - 1]).performClick();
			detail.findViewById(thatSide[type - 1]).performClick();
			((EditText) detail.findViewById(message[type - 1])).setText("前方" + type);
			detail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// For type 1, 1.5 s pass with no new report, which shows the send is waiting for GPS.
			// The GPS fix then releases it. Later types already have the fix.
			if (type == 1) {
				idleFor(1500);
				assertEquals(received, TrafficReport.received().size());
				fix("gps", 116.39750, 39.90870);
			}
			waitFor("TrafficReport.received().size() > received && message().startsWith(THANKS)", () -> TrafficReport.received().size() > received && message().startsWith(THANKS));

			TrafficReport.Report report = last();
			assertEquals(type, report.type);
			assertEquals(1, report.subtype);
			assertEquals(1, report.side);
			// Every report carries the GPS fix, never the network one: 116.3975 degrees becomes
			// about 419,031,000 after the same truncating conversion.
			assertEquals((int) (116.39750 * 3600000), report.lon);
			assertEquals((int) (39.90870 * 3600000), report.lat);
			assertEquals("前方" + type, report.desc);
			assertEquals(Constant.getSoftVersion(), report.version);
		}

		// A second road report at the same point repeats type 3 within the refusal range, so it
		// gets the toast and the stub's count stays at four.
		send(view, R.id.sharedroad);
		waitFor("\"不要重复提交哦!\".equals(ShadowToast.getTextOfLatestToast())", () -> "不要重复提交哦!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, count(116.39750, 39.90870));
	}

	/** A repeat of a type is refused within 1000 m, taken from farther; other types are not affected. */
	@Test
	public void duplicateRule() {
		UploadView view = open();
		fix("gps", 121.47000, 31.23000);
		send(view, R.id.uploadaccident);
		waitFor("count(121.47000, 31.23000) == 1 && message().startsWith(THANKS)", () -> count(121.47000, 31.23000) == 1 && message().startsWith(THANKS));
		fix("gps", 121.47500, 31.23000);	// 475 m east
		send(view, R.id.uploadaccident);
		waitFor("\"不要重复提交哦!\".equals(ShadowToast.getTextOfLatestToast())", () -> "不要重复提交哦!".equals(ShadowToast.getTextOfLatestToast()));
		// A different type at the same spot is not a repeat, so this report is received.
		send(view, R.id.foundpolice);
		waitFor("count(121.47500, 31.23000) == 1", () -> count(121.47500, 31.23000) == 1);
		fix("gps", 121.48200, 31.23000);	// 1140 m east of the first
		// At 1140 m from the first accident the same type is taken again.
		send(view, R.id.uploadaccident);
		waitFor("count(121.48200, 31.23000) == 1", () -> count(121.48200, 31.23000) == 1);
	}

	/** A report sent before any fix is held until the first GPS fix comes. */
	@Test
	public void aReportSentBeforeAnyFixWaitsForTheFirst() {
		UploadView view = open();
		send(view, R.id.uploadaccident);
		// The report is held for 1.5 s without any fix, and the later GPS fix alone lets it
		// through.
		idleFor(1500);
		fix("gps", 114.05000, 22.55000);
		waitFor("count(114.05000, 22.55000) == 1 && message().startsWith(THANKS)", () -> count(114.05000, 22.55000) == 1 && message().startsWith(THANKS));
	}

	/** The bytes of a report, and the stub's answer to a well-formed one and to one with lat and lon swapped. */
	@Test
	public void reportBytes() throws Exception {
		TrafInfoReport report = new TrafInfoReport("Ant", "V1");
		report.setUserID("小明");
		report.setIMSI("460001");
		report.setLonLat(407736000, 83268000, 1);	// 113.26, 23.13
		report.setType((byte) 3, (byte) 2);
		report.setDesc("拥堵");
		report.setEfficTime(60);
		// The layout read back below is: the UGTD tag, one byte of 1, the HDRD tag, then four
		// strings, each with a one-byte length counted in UTF-8 bytes.
		byte[] data = report.construct();

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		assertEquals("UGTD", text(in, 4));
		assertEquals(1, in.readByte());
		assertEquals("HDRD", text(in, 4));
		assertEquals("Ant", text(in, in.readUnsignedByte()));
		assertEquals("V1", text(in, in.readUnsignedByte()));
		assertEquals("小明", text(in, in.readUnsignedByte()));
		assertEquals("460001", text(in, in.readUnsignedByte()));
		assertEquals("BSTD", text(in, 4));
		Calendar now = Calendar.getInstance();
		// The date is read as a two-byte year, a one-based month and the day. Hour and minute are
		// skipped, since they can change while the test runs.
		assertEquals(now.get(Calendar.YEAR), in.readUnsignedShort());
		assertEquals(now.get(Calendar.MONTH) + 1, in.readByte());
		assertEquals(now.get(Calendar.DAY_OF_MONTH), in.readByte());
		in.skipBytes(2);	// hour, minute
		assertArrayEquals(new byte[] { 3, 2 }, new byte[] { in.readByte(), in.readByte() });
		// Longitude and latitude are four-byte ints. The third setLonLat argument becomes a
		// two-byte short, the description has a four-byte length, and the efficacy time is four
		// bytes before the DEND tag ends the data.
		assertEquals(407736000, in.readInt());
		assertEquals(83268000, in.readInt());
		assertEquals(1, in.readShort());
		assertEquals("拥堵", text(in, in.readInt()));
		assertEquals("0", text(in, in.readUnsignedByte()));
		assertEquals(60, in.readInt());
		assertEquals("DEND", text(in, 4));
		assertEquals(-1, in.read());

		assertEquals(1, post(data));
		// With the two values swapped, the latitude is 113.26 degrees, which no place has, so the
		// stub answers 2.
		report.setLonLat(83268000, 407736000, 1);	// latitude 113.26: no such place
		assertEquals(2, post(report.construct()));
	}

	// ---------------------------------------------------------------- helpers

	private UploadView open() {
		// The view is shown inside the app's own view dialog, so its buttons open their report
		// dialogs over the host activity.
		UploadView view = new UploadView(host);
		Constant.getViewDialog(host, view, "交通信息上报").show();
		return view;
	}

	/** Opens a report dialog and sends it as it is. */
	private void send(UploadView view, int button) {
		// The report dialog is sent with its default subtype, side and empty message.
		view.findViewById(button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private void fix(String provider, double lon, double lat) {
		Location fix = new Location(provider);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before the fix is simulated, so fixes from both network and GPS
		// reach the registered listener.
		shadowOf(lm).setProviderEnabled(provider, true);
		shadowOf(lm).simulateLocation(fix);
		idleFor(100);
	}

	/** What the stub answers to the bytes, as SendRequestTool tells it: 1 "true", 2 otherwise. */
	private static int post(byte[] data) {
		final int[] what = { 0 };
		// SendRequestTool reports its outcome as a message to this handler on the main looper.
		// waitFor advances that looper until the message has set what[0].
		new SendRequestTool(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				what[0] = msg.what;
			}
		}, URL, data).start();
		waitFor("what[0] != 0", () -> what[0] != 0);
		return what[0];
	}

	private static TrafficReport.Report last() {
		List<TrafficReport.Report> all = TrafficReport.received();
		return all.get(all.size() - 1);
	}

	private static int count(double lon, double lat) {
		int n = 0;
		for (TrafficReport.Report r : TrafficReport.received()) {
			// Both sides use the same truncating conversion to millionths of a degree times 3.6,
			// so equal points compare exactly.
			if (r.lon == (int) (lon * 3600000) && r.lat == (int) (lat * 3600000))
				n++;
		}
		return n;
	}

	/** The message of the latest dialog, progress dialogs aside ("" when there is none). */
	private static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Progress dialogs and hidden dialogs yield "", so a spinner still shown during a send
		// does not stand in for the result dialog.
		if (!(d instanceof AlertDialog) || d instanceof ProgressDialog || !d.isShowing())
			return "";
		CharSequence m = shadowOf((AlertDialog) d).getMessage();
		return m == null ? "" : m.toString();
	}

	private static String text(DataInputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		in.readFully(b);
		// Reads exactly n bytes, failing at end of stream, and decodes them as UTF-8, matching the
		// byte lengths in the report.
		return new String(b, "UTF-8");
	}

	/** Runs the main looper (its clock too) until the condition holds, for up to 20 s. */}
