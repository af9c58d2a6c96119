/*
 * Tests place search on the map screen in two halves: whole jobs driven through the UI against the
 * POI stub, and the reading of each reply type against a local HTTP server whose status and body
 * each test sets. Before each test the map activity is built afresh; the tests then post handler
 * messages and click views, running the main looper with idle() after each step, and they find
 * views by walking the decor view. Reply assembles binary bodies; netSearch and
 * POIInputSearchThread.run put them through the app's own readers. tearDown stops both servers and
 * destroys the traffic service.
 */
package com.evleria.traffic.poisearch;

import static com.evleria.traffic.TestDevice.idle;
import static com.evleria.traffic.TestDevice.waitFor;
import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evleria.entry.DestObj;
import com.evleria.entry.service.DestService;
import com.evleria.entry.service.HistoryService;
import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.mapex.ScrCoordinate;
import com.evleria.obj.PoiBase;
import com.evleria.shadows.GpuDriver;
import com.evleria.stub.StubServer;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.MapActivity;
import com.evleria.traffic.R;
import com.evleria.traffic.data.DataStorageManager;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.map.MapButton;
import com.evleria.traffic.mapper.panel.PanelDestManager;
import com.evleria.traffic.mapper.panel.PanelManager;
import com.evleria.traffic.mapper.panel.PanelMapSearchList;
import com.evleria.traffic.mapper.panel.PanelResultList;
import com.evleria.traffic.mapper.panel.PanelSearch;
import com.evleria.traffic.service.TIService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Place search as the map screen joins it: suggestions, search, results in a list and on the
 * map, the bubble, with the POI server of stubs/host (POIs from stubs/data/pois.txt); then the
 * reading of each POI reply type, with replies made here.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchTest {

	private static final String BEIJING = "\u5317\u4eac"; // 北京
	private static final String TIANANMEN = "\u5929\u5b89\u95e8"; // 天安门, about 220 m from the map's first centre
	private static final String PICKED = "\u5730\u56fe\u70b9\u9009\u5730\u70b9"; // 地图点选地点

	private ApplicationEx app;
	private MapActivity map;
	private HttpServer poiServer;
	/**
	 * The status and body the local POI server sends back; poiServer changes them between calls
	 * without restarting the server.
	 */
	private int replyStatus;
	private byte[] reply;
	/**
	 * Requests the local server has answered, counted on the server's thread and read in wait
	 * conditions on the test thread.
	 */
	private int requests;

	@Before
	public void setUp() {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		TestDevice.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// setup() takes the activity through create, start and resume; idle then runs what those
		// steps posted to the main looper.
		map = Robolectric.buildActivity(MapActivity.class).setup().get();
		idle();
		GpuDriver.frame(map.getWindow().getDecorView());
		// The destination state is a static field, so each test sets it to ADD again instead of
		// inheriting what an earlier test left there.
		PanelDestManager.nSetDestState = PanelDestManager.SET_DEST_STATE_ADD;
	}

	@After
	public void tearDown() {
		StubServer.stop();
		if (poiServer != null)
			poiServer.stop(0);
		// The traffic service is read from the private field m_service and destroyed, so its work
		// ends with the test.
		TIService service = ReflectionHelpers.getField(app.getmTrafficService(), "m_service");
		service.onDestroy();
	}

	// ------------------------------------------------------------------ helpers

	private void send(int what, int arg1) {
		// The message goes through the activity's own handler, and idle() then runs the main
		// looper so the handler's work is done before send returns.
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		map.getHandler().sendMessage(msg);
		idle();
	}

	/**
	 * A depth-first walk that checks v before its children, in child order, and adds each instance
	 * of cls to found; find therefore gets the first match in that order.
	 */
	private <T extends View> List<T> all(Class<T> cls, View v, List<T> found) {
		if (cls.isInstance(v))
			found.add(cls.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(cls, ((ViewGroup) v).getChildAt(i), found);
		}
		return found;
	}

	private <T extends View> T find(Class<T> cls) {
		List<T> found = all(cls, map.getWindow().getDecorView(), new ArrayList<T>());
		return found.isEmpty() ? null : found.get(0);
	}

	private TextView input() {
		return map.findViewById(R.id.panel_search_input);
	}

	/** Opens the search panel and searches for key with its button. */
	private void search(String key) {
		send(HandleMsg.MESSAGE_PANEL_SHOW, PanelManager.PANEL_MODE_SEARCH);
		input().setText(key);
		map.findViewById(R.id.panel_search_btn).performClick();
		idle();
	}

	private List<PoiBase> searchResults(String key) throws InterruptedException {
		search(key);
		// The search is done once the result panel exists; its results are then read from
		// DataStorageManager, where the search leaves them.
		waitFor("the result list", () -> find(PanelResultList.class) != null);
		return DataStorageManager.getInstance().getPoiList();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** The bubble on the map, or null. */
	private MapButton bubble() {
		return find(MapButton.class);
	}

	/** The bubble's title and text. */
	private String bubbleText() {
		// m_Background, m_Title and m_Text are private, so they are read by reflection and joined
		// with a bar to compare with title|text.
		Object drawn = ReflectionHelpers.getField(bubble(), "m_Background");
		return ReflectionHelpers.getField(drawn, "m_Title") + "|" + ReflectionHelpers.getField(drawn, "m_Text");
	}

	/** A long press on the map at its centre. */
	private void longPressCentre() {
		HelloMap m = map.getMap();
		MapCoordinate centre = new MapCoordinate();
		m.MapGetCenter(centre);
		ScrCoordinate at = new ScrCoordinate();
		assertTrue(m.LonLat2Screen(centre.x, centre.y, 0, at));
		long down = SystemClock.uptimeMillis();
		m.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		// Advancing the main looper's clock past the tap and long-press timeouts, with 100 ms to
		// spare, lets the long press fire while the finger is still down; ACTION_UP comes only
		// afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		m.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at.x, at.y, 0));
		idle();
	}

	/** A POI server on the app's port that answers every request with the reply set here. */
	private void poiServer(int status, byte[] body) throws IOException {
		replyStatus = status;
		reply = body;
		if (poiServer != null)
			return;
		poiServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
		// Each request to /AntPoi/AntPoi is counted and answered with the current status and body,
		// whatever it asks for.
		poiServer.createContext("/AntPoi/AntPoi", ex -> {
			requests++;
			// The body's exact length is sent as the fixed content length, matching the bytes
			// written next.
			ex.sendResponseHeaders(replyStatus, reply.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply);
			out.close();
		});
		poiServer.start();
	}

	/** Little-endian, as the readers take it (they set no order). */
	private static class Reply extends ByteArrayOutputStream {
		/**
		 * One byte: write keeps only the low 8 bits of v, so b(3) writes 03.
		 */
		Reply b(int v) {
			write(v);
			return this;
		}

		/**
		 * Four bytes, low byte first: i(3) writes 03 00 00 00.
		 */
		Reply i(int v) {
			for (int k = 0; k < 4; k++)
				write(v >>> (8 * k));
			return this;
		}

		/**
		 * A one-byte count of chars, then each char as two bytes, low byte first; s("") is a
		 * single zero byte, and only texts of up to 255 chars fit the count.
		 */
		Reply s(String text) {
			write(text.length());
			for (char c : text.toCharArray()) {
				write(c);
				write(c >>> 8);
			}
			return this;
		}
	}

	/** Runs a type 1 search to its reply message. */
	private Message netSearch() throws InterruptedException {
		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because Android recycles the original once handleMessage
				// returns.
				got.add(Message.obtain(msg));
			}
		};
		// The search runs on its own thread; its reply arrives as the message passed here and is
		// handled on the main looper, which waitFor runs.
		new POINetSearchThread(map, "k", handler.obtainMessage(1)).start();
		waitFor("the reply", () -> !got.isEmpty());
		return got.get(0);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void typingSuggestsNamesAndSearchingListsTheResults() throws Exception {
		StubServer.start();
		send(HandleMsg.MESSAGE_PANEL_SHOW, PanelManager.PANEL_MODE_SEARCH);
		input().setText(BEIJING);
		ListView hints = null;
		// The search panel's pager holds more than one list; the one whose adapter is an
		// InputAdapter shows the suggestions.
		for (ListView l : all(ListView.class, map.findViewById(R.id.viewpager), new ArrayList<ListView>())) {
			if (l.getAdapter() instanceof InputAdapter)
				hints = l;
		}
		final ListView suggested = hints;
		waitFor("suggestions", () -> suggested.getAdapter().getCount() > 0);
		assertEquals(TIANANMEN, suggested.getAdapter().getItem(0));
		// While text is typed, the pager stays on page 0, the suggestions page.
		assertEquals(0, ((ViewPager) map.findViewById(R.id.viewpager)).getCurrentItem());

		map.findViewById(R.id.panel_search_btn).performClick();
		waitFor("the result list", () -> find(PanelResultList.class) != null);
		List<PoiBase> found = DataStorageManager.getInstance().getPoiList();
		assertEquals(TIANANMEN, found.get(0).name);
		for (PoiBase poi : found)
			assertTrue(poi.name, (poi.name + poi.address).contains(BEIJING));
		// The search panel is gone once the results are listed, and the key is kept with them.
		assertNull(find(PanelSearch.class));
		assertEquals(BEIJING, DataStorageManager.getInstance().getPoiKey());
	}

	@Test
	public void choosingAResultMakesItADestination() throws Exception {
		StubServer.start();
		PoiBase first = searchResults(BEIJING).get(0);
		// The first ListView under the result panel is its list; clicking row 0 opens a dialog
		// that quotes the place's name.
		ListView results = all(ListView.class, find(PanelResultList.class), new ArrayList<ListView>()).get(0);
		results.performItemClick(null, 0, 0);
		idle();
		assertTrue(message(), message().contains("\"" + TIANANMEN + "\""));
		// Accepting adds a DestObj at the end of the channel list, with the POI's place and
		// address, and stores it so that DestService finds it by name with the same kind.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		List<DestObj> dests = app.getmChannelManager().getChannelList();
		DestObj added = dests.get(dests.size() - 1);
		assertEquals(TIANANMEN, added.getPoi().name);
		assertEquals(first.x, added.getPoi().x);
		assertEquals(first.address, added.getPoi().address);
		assertEquals(added.getKind(), new DestService(app).find(TIANANMEN).getKind());
	}

	@Test
	public void aResultShownOnTheMapHasItsBubbleAndTheListComesBack() throws Exception {
		StubServer.start();
		List<PoiBase> found = searchResults(BEIJING);
		ListView results = all(ListView.class, find(PanelResultList.class), new ArrayList<ListView>()).get(0);
		// getView builds a fresh row for position 1, so its detail button can be clicked without
		// the list being laid out or scrolled.
		View row = results.getAdapter().getView(1, null, results);
		row.findViewById(R.id.poiDetail).performClick();
		idle();
		assertNotNull(find(PanelMapSearchList.class));
		assertEquals(BEIJING, ((TextView) map.findViewById(R.id.panel_mapresultlist_key)).getText().toString());
		// The bubble's title is the search-result text and its text the chosen POI's name; showing
		// it also puts the POI in the search history.
		assertEquals("\u641c\u7d22\u7ed3\u679c|" + found.get(1).name, bubbleText()); // 搜索结果
		assertTrue(new HistoryService(app).find(found.get(1).name));

		// The list button on the map panel brings the result panel back and takes the bubble off
		// the map.
		map.findViewById(R.id.panel_mapresultlist_list).performClick();
		idle();
		assertNotNull(find(PanelResultList.class));
		assertNull(find(PanelMapSearchList.class));
		assertNull(bubble());
	}

	@Test
	public void aLongPressAsksTheNameOfThePlaceAndItsBubbleAddsIt() throws Exception {
		StubServer.start();
		longPressCentre();
		// The place's name comes back from the stub asynchronously, so the wait checks both that
		// the bubble exists and that it holds the name.
		waitFor("the place's name", () -> bubble() != null && bubbleText().equals("\u5174\u8da3\u70b9|" + TIANANMEN)); // 兴趣点
		// Clicking the bubble opens the destination dialog for the place and records the place in
		// the history.
		bubble().performClick();
		idle();
		assertTrue(message(), message().contains("\"" + TIANANMEN + "\""));
		assertTrue(new HistoryService(app).find(TIANANMEN));
	}

	// ------------------------------------------------------------------ rules

	/** The bubble is tall enough for every line it draws, a wrapped address's last line too. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theBubbleHoldsEveryLineOfAWrappedAddress() {
		MapButton button = new MapButton(app);
		// 37 copies of one wide character make an address long enough to wrap onto more than one
		// line.
		button.setText("\u641c\u7d22\u7ed3\u679c", TIANANMEN, null, new String(new char[37]).replace('\0', '\u8def'), null, null, null);
		Drawable balloon = button.getBackground();
		final float[] lastBaseline = { 0 };
		// Each drawText only records its y, so after draw the array holds the baseline of the last
		// line drawn.
		balloon.draw(new Canvas() {
			@Override
			public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
				lastBaseline[0] = y;
			}
		});
		// the balloon's body ends 9 px above the height the drawable reports
		assertTrue(lastBaseline[0] + " in " + balloon.getIntrinsicHeight(), lastBaseline[0] <= balloon.getIntrinsicHeight() - 9);
	}

	@Test
	public void anEmptyOrOverlongKeyStartsNoSearch() {
		send(HandleMsg.MESSAGE_PANEL_SHOW, PanelManager.PANEL_MODE_SEARCH);
		Dialog before = ShadowDialog.getLatestDialog();
		// With the box empty and no recognizer registered, the click sets the hint and shakes the
		// input instead of searching.
		map.findViewById(R.id.panel_search_btn).performClick();
		assertEquals("\u8bf7\u8f93\u5165\u76ee\u7684\u5730", input().getHint().toString()); // 请输入目的地
		assertNotNull(input().getAnimation()); // the shake
		// A 50-character key is refused with a toast before any search starts.
		input().setText(new String(new char[50]).replace('\0', 'a'));
		map.findViewById(R.id.panel_search_btn).performClick();
		idle();
		assertEquals("\u8f93\u5165\u5185\u5bb9\u8fc7\u957f\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", ShadowToast.getTextOfLatestToast()); // 输入内容过长，请重新输入
		// The latest dialog is still the one from before, so no progress dialog was opened.
		assertSame(before, ShadowDialog.getLatestDialog()); // no "正在搜索" progress
	}

	@Test
	public void theButtonListensWhileTheBoxIsEmptyIfARecognizerExists() {
		// Registering an activity for ACTION_RECOGNIZE_SPEECH makes the package manager report a
		// recognizer.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "speech";
		recognizer.activityInfo.name = "speech.Recognizer";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		send(HandleMsg.MESSAGE_PANEL_SHOW, PanelManager.PANEL_MODE_SEARCH);
		// With the box empty, the button starts speech recognition for a result; once text is
		// typed, the same button starts no such activity.
		map.findViewById(R.id.panel_search_btn).performClick();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
				shadowOf(map).getNextStartedActivityForResult().intent.getAction());
		input().setText(BEIJING);
		map.findViewById(R.id.panel_search_btn).performClick();
		assertNull(shadowOf(map).getNextStartedActivityForResult());
	}

	@Test
	public void aSearchWithNoMatchSaysSo() throws Exception {
		StubServer.start();
		search("\u706b\u661f\u57fa\u5730"); // 火星基地
		// The wait needs a showing AlertDialog whose message starts with the no-result text; the
		// full message then quotes the key.
		waitFor("the answer", () -> dialog() instanceof AlertDialog && dialog().isShowing()
				&& message().startsWith("\u672a\u627e\u5230")); // 未找到
		assertEquals("\u672a\u627e\u5230\u5305\u542b \"\u706b\u661f\u57fa\u5730\" \u7684\u76f8\u5173\u5730\u70b9\uff01", message());
	}

	@Test
	public void historyListsThePlacesChosenBefore() {
		// A history entry stored before the panel opens is listed, and with the box empty the
		// pager opens at page 1, the history list.
		new HistoryService(app).insertHistory(new PoiBase(TIANANMEN, "addr", 419031000, 143671320));
		send(HandleMsg.MESSAGE_PANEL_SHOW, PanelManager.PANEL_MODE_SEARCH);
		ListView history = null;
		for (ListView l : all(ListView.class, map.findViewById(R.id.viewpager), new ArrayList<ListView>())) {
			if (l.getAdapter() instanceof HisPoiAdapter)
				history = l;
		}
		assertEquals(1, history.getAdapter().getCount());
		assertEquals(TIANANMEN, ((PoiBase) history.getAdapter().getItem(0)).name);
		assertEquals(1, ((ViewPager) map.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void searchReplyKeepsPlacedNamedEntriesAndMarksThem() throws Exception {
		// Type byte 1 and a count of 3, then three entries of x, y, name, address and phone: one
		// at 0,0 with a name, one placed but unnamed, and one placed and named; only the last is
		// kept.
		poiServer(200, new Reply().b(1).i(3)
				.i(0).i(0).s("\u96f6").s("").s("")
				.i(419000000).i(143000000).s("").s("a").s("")
				.i(419031000).i(143671320).s(TIANANMEN).s("\u957f\u5b89\u8857").s("010").toByteArray());
		Message msg = netSearch();
		// 530 comes with the list of kept POIs in obj.
		assertEquals(530, msg.arg1);
		List<?> list = (List<?>) msg.obj;
		assertEquals(1, list.size());
		PoiBase poi = (PoiBase) list.get(0);
		assertEquals(TIANANMEN + "|\u957f\u5b89\u8857|010|419031000|143671320",
				poi.name + "|" + poi.address + "|" + poi.tel + "|" + poi.x + "|" + poi.y);
		// The kept POI's first marker is the poires_a drawable.
		assertEquals(R.drawable.poires_a, shadowOf(poi.getMarker(0)).getCreatedFromResId());
	}

	@Test
	public void searchReplyErrorsAreANetworkErrorOrNoResult() throws Exception {
		// A type byte other than 1, or a 500 status whatever the body, both give 532.
		poiServer(200, new Reply().b(2).i(0).toByteArray());
		assertEquals(532, netSearch().arg1);
		poiServer(500, new Reply().b(1).i(0).toByteArray());
		assertEquals(532, netSearch().arg1);
		// a cut entry spoils the whole list
		poiServer(200, new Reply().b(1).i(2).i(419031000).i(143671320).s(TIANANMEN).s("").s("").i(1).toByteArray());
		Message cut = netSearch();
		assertEquals(533, cut.arg1);
		assertNull(cut.obj);
	}

	@Test
	public void suggestionReplyGivesItsNamesOnlyInMode2() throws Exception {
		// Type 2 with two names, the second empty, yields both names in order, the empty one
		// included; type 1 yields none.
		poiServer(200, new Reply().b(2).i(2).s(TIANANMEN).s("").toByteArray());
		List<String> names = new ArrayList<String>();
		new POIInputSearchThread(names, "k", 0, 0).run();
		assertEquals(TIANANMEN + "|", String.join("|", names));

		poiServer(200, new Reply().b(1).i(1).s(TIANANMEN).toByteArray());
		names.clear();
		new POIInputSearchThread(names, "k", 0, 0).run();
		assertTrue(names.isEmpty());

		// A thread stopped before run writes only the STOP&&STOP marker, as the first entry of the
		// emptied list.
		POIInputSearchThread stopped = new POIInputSearchThread(names, "k", 0, 0);
		stopped.ThreadStop();
		stopped.run();
		assertEquals("STOP&&STOP", names.get(0));
	}

	@Test
	public void nameReplyWithoutANameLeavesThePlaceUnnamed() throws Exception {
		// Two name replies, one of type 3 with a zero byte and one of type 2 with a name; after
		// each press the bubble shows the default picked-place text.
		byte[][] replies = { new Reply().b(3).b(0).toByteArray(), new Reply().b(2).s(TIANANMEN).toByteArray() };
		for (int i = 0; i < replies.length; i++) {
			poiServer(200, replies[i]);
			longPressCentre();
			final int asked = i + 1;
			// requests must equal the number of presses so far, which shows this press reached the
			// server before the bubble is checked.
			waitFor("the bubble", () -> requests == asked && bubbleText().equals("\u5174\u8da3\u70b9|" + PICKED));
			// The bubble is taken off the point, so the next press makes a new one.
			send(HandleMsg.MESSAGE_BUBBLE_REMOVE_ONE_POINT, 0); // the bubble off the point
		}
	}
}
