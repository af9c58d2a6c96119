/*
 * Drives the whole app under Robolectric: each test builds the map screen with GPS enabled and a
 * fix at the start point, points the first channel at a fixed destination, then plays it. The
 * tests click views, send fixes and key or menu events, and read panel texts, the spoken-text
 * record and the service's play list. `waitFor` runs the looper until a condition holds;
 * `navigate` and `playHome` set up the states most tests need. Coordinates are ints in units of
 * 1/3600000 degree throughout.
 */
package com.evleria.traffic.service;

import com.evleria.traffic.TestDevice;
import static com.evleria.traffic.TestDevice.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evleria.device.ShadowDeviceAppWidgetManager;
import com.evleria.entry.DestObj;
import com.evleria.shadows.ShadowTTSEngine;
import com.evleria.stub.StubServer;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.MapActivity;
import com.evleria.traffic.R;
import com.evleria.traffic.act.SettingActivity;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.mapper.panel.PanelGo;
import com.evleria.traffic.mapper.panel.PanelManager;
import com.evleria.traffic.mapper.panel.PanelRefreshRoad;
import com.evleria.traffic.route.ATRoute;
import com.evleria.uicommon.Constant;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Destination channels as the app joins them: the map screen binds TIService, a destination is
 * played, the service fetches its routes and news from the stub server and speaks them, the
 * panels show the routes and guide along them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobTest {

	/** Start in Beijing, destination about 3.4 km east and 2.2 km north. */
	static final int LON = (int) (116.30 * 3600000), LAT = (int) (39.90 * 3600000);
	/**
	 * Both pairs are in 1/3600000-degree units, so the destination lies 0.04 degrees of longitude
	 * and 0.02 of latitude away, about 144000 and 72000 units.
	 */
	static final int DEST_LON = (int) (116.34 * 3600000), DEST_LAT = (int) (39.92 * 3600000);

	/**
	 * Set fresh in setUp before each test; `service` is read by reflection, so it is the instance
	 * the app itself bound.
	 */
	private ApplicationEx app;
	private TIService service;
	private MapActivity map;
	/**
	 * One-element array handed to every `waitFor` call, so what it holds carries over between the
	 * waits of one test.
	 */
	private final int[] starts = new int[1];

	/** Bound services are the app's own (TIService, the update service). */
	@BeforeClass
	public static void startServer() {
		// Started once for the whole class rather than per test, and stopped after the last test.
		TestDevice.startStubServer();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void setUp() {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		// Granted before the activity is built, so the screen sees location permission from its
		// first start.
		TestDevice.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// the sounds and the speech play for half a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Without an enabled GPS provider the fixes simulated in `gps` would not reach the app.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		map = Robolectric.buildActivity(MapActivity.class).setup().get();
		// Runs the work posted while the activity was set up before the service field is read
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		service = ReflectionHelpers.getField(app.getmTrafficService(), "m_service");
		gps(LON, LAT);
		// The first channel in the list gets the destination, so clicking its grid item later
		// routes to DEST_LON, DEST_LAT.
		DestObj home = app.getmChannelManager().getChannelList().get(0);
		app.getmChannelManager().updateChannelDestById(home.getId(),
				new DestObj(0, "", DEST_LON, DEST_LAT, "\u76ee\u7684\u5730"));
	}

	@After
	public void tearDown() {
		// Tears down the bound service after each test so the next test starts from a new one.
		service.onDestroy();
	}

	/** A GPS fix, as the device gives it. */
	private void gps(int lon, int lat) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		// Divides by 3600000.0 to turn the int units back into the degrees a Location takes.
		loc.setLongitude(lon / 3600000.0);
		loc.setLatitude(lat / 3600000.0);
		loc.setTime(System.currentTimeMillis());
		loc.setAccuracy(10);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		// Idling delivers the fix to the app's listeners before the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (and the services the app starts) until the condition holds. */
	private void waitFor(String what, BooleanSupplier condition) {
		TestDevice.waitFor(what, 400, service, starts, condition);
	}

	private boolean spoken(String part) {
		// Matches any recorded utterance that contains `part`, not only whole texts.
		for (String text : ShadowTTSEngine.spoken()) {
			if (text.contains(part))
				return true;
		}
		return false;
	}

	private String text(int id) {
		View v = map.findViewById(id);
		// Returns null for a missing or hidden view, so waits treat a panel that is not on screen
		// as not ready.
		return v == null || !v.isShown() ? null : ((TextView) v).getText().toString();
	}

	private void playHome() throws InterruptedException {
		ViewGroup grid = map.findViewById(R.id.panel_dest_grid);
		((android.widget.AdapterView<?>) grid).performItemClick(null, 1, 1);
		// Done once the recommended-route distance shows non-empty text, meaning both routes have
		// arrived and the panel is drawn.
		waitFor("the routes", () -> text(R.id.tuijian_juli) != null && text(R.id.tuijian_juli).length() > 0);
	}

	private TIInfoList playList() throws RemoteException {
		return app.getmTrafficService().getPlayList();
	}

	/** Chooses the standard route and starts navigating (the Go button). */
	private ATRoute navigate() throws Exception {
		playHome();
		map.findViewById(R.id.biaozhunk).performClick();
		find(PanelGo.class, map.getWindow().getDecorView()).performClick();
		waitFor("navigation", () -> app.getMapMode() == Constant.MAP_MODE_NAVI);
		// Called only after the map is in navigation mode, so the play list already holds the
		// chosen route.
		return playList().getStandardRoute();
	}

	private void key(int code) {
		// A down and an up event make one full key press; the idle lets the resulting dialog or
		// panel change happen.
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playingADestinationFetchesItsChannelAndShowsBothRoutes() throws Exception {
		playHome();
		ATRoute standard = playList().getStandardRoute(), recommend = playList().getRecommenddRoute();
		assertEquals(DEST_LON, standard.endx);
		assertEquals(DEST_LAT, recommend.endy);
		// The expected text cuts the distance to one decimal: e.g. 3456 divided by 100 gives 34 by
		// integer division, then 34 / 10.0f gives 3.4.
		assertEquals(standard.distLength / 100 / 10.0f + " \u516c\u91cc", text(R.id.biaozhun_juli));
		assertEquals(standard.route, text(R.id.biaozhun_tujing));
		assertEquals(recommend.route, text(R.id.tuijian_tujing));
		assertEquals(Constant.MAP_MODE_ROUTE, app.getMapMode());
		waitFor("the route titles", () -> spoken("\u63a8\u8350\u8def\u7ebf\u9014\u7ecf")); // 推荐路线途经
		assertTrue(spoken("\u6807\u51c6\u8def\u7ebf\u9014\u7ecf")); // 标准路线途经
	}

	@Test
	public void eachGpsStepUpdatesTheTurnPanelAndTheTurnIsSpoken() throws Exception {
		ATRoute route = navigate();
		// Index into `pos` of the first step's end; the loop feeds points 1 to corner-1, so it
		// needs corner at least 2 or `last` stays null below.
		int corner = route.routeList.get(0).getEndPoint();
		String last = null;
		for (int i = 1; i < corner; i++) {
			gps(route.pos[i].x, route.pos[i].y);
			// Copied to a final local for the lambda; each step waits until the distance text
			// differs from the previous one.
			final String before = last;
			waitFor("the turn panel at point " + i, () -> text(R.id.nextdis) != null && !text(R.id.nextdis).equals(before));
			last = text(R.id.nextdis);
			assertEquals(route.routeList.get(0).getNaviText(), text(R.id.nextroute));
		}
		assertTrue(last, last.endsWith("\u7c73")); // 米
		// the car is drawn at the point bound to the route
		assertTrue(app.getbindState());
		// The last fix sent was `pos[corner - 1]`, so the bound location must sit on that point.
		assertEquals(route.pos[corner - 1].x, app.getBindLocation().x);
		assertEquals(R.drawable.icon1002, shadowOf(map.findViewById(R.id.naviicon).getBackground()).getCreatedFromResId());
		// 前方向左转进入ROAD, its digits spoken as words
		waitFor("the turn prompt", () -> spoken("\u524d\u65b9\u5411\u5de6\u8f6c\u8fdb\u5165"));
	}

	@Test
	public void leavingTheRouteAsksForANewOneFromThere() throws Exception {
		ATRoute route = navigate();
		// 600 * 33 = 19800 units, i.e. 0.0055 degrees south of route point 2, well off the route.
		int offLon = route.pos[2].x, offLat = route.pos[2].y - 600 * 33;
		gps(route.pos[1].x, route.pos[1].y);
		gps(offLon, offLat);
		gps(offLon, offLat);
		waitFor("a new route", () -> {
			try {
				// The new standard route starts at the off-route latitude, showing it was computed
				// from there.
				return playList().getStandardRoute().starty == offLat;
			} catch (RemoteException e) {
				return false;
			}
		});
		assertEquals(DataUpdateStatus.UPDATE_SPACE, playList().getUpdateStat());
		assertEquals(DEST_LAT, playList().getStandardRoute().endy);
		assertNull(playList().getRecommenddRoute());
	}

	@Test
	public void refreshRoadFetchesTheRoutesAgainFromHere() throws Exception {
		playHome();
		// 300 * 33 = 9900 units, 0.00275 degrees north of the start.
		int lat = LAT + 300 * 33;
		gps(LON, lat);
		find(PanelRefreshRoad.class, map.getWindow().getDecorView()).performClick();
		assertEquals("\u66f4\u65b0\u8def\u7ebf", ShadowToast.getTextOfLatestToast()); // 更新路线
		waitFor("the routes from here", () -> {
			try {
				// Both routes must start at the new latitude, so both were fetched again.
				return playList().getStandardRoute().starty == lat && lat == playList().getRecommenddRoute().starty;
			} catch (RemoteException e) {
				return false;
			}
		});
		waitFor("the route panel", () -> text(R.id.biaozhun_tujing).equals(standardRoute().route));
	}

	/**
	 * Wraps RemoteException as unchecked so the call can sit inside a BooleanSupplier lambda.
	 */
	private ATRoute standardRoute() {
		try {
			return playList().getStandardRoute();
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The route panel shown again (after a search over the route) counts 30 s down, then navigates. */
	@Test
	public void theRoutePanelShownAgainNavigatesFortySecondsLater() throws Exception {
		playHome();
		// Switching to the result list and back to the route panel is what restarts the countdown.
		Message.obtain(map.getHandler(), HandleMsg.MESSAGE_PANEL_SET, PanelManager.PANEL_MODE_RESULTLIST, 0).sendToTarget();
		Message.obtain(map.getHandler(), HandleMsg.MESSAGE_PANEL_SET, PanelManager.PANEL_MODE_ROUTE, 0).sendToTarget(); // as on resuming
		// After 35 seconds of looper time the mode is asserted to be still route; the wait below
		// then runs until navigation starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
		assertEquals(Constant.MAP_MODE_ROUTE, app.getMapMode());
		waitFor("navigation", () -> app.getMapMode() == Constant.MAP_MODE_NAVI);
	}

	@Test
	public void theWelcomeTextIsSpoken() throws Exception {
		app.startWelComeThread(LON, LAT);
		waitFor("the welcome", () -> spoken("\u6b22\u8fce\u6765\u5230\u5317\u4eac")); // 欢迎来到北京
	}

	@Test
	public void theTrafficListShowsTheChannelsNews() throws Exception {
		navigate();
		// the ticker shows the news being spoken; a touch opens the list
		TIInfoList news = playList();
		// `news` is fetched once; size is checked before `get(0)` so an empty list keeps waiting
		// instead of failing.
		waitFor("the ticker", () -> news.size() > 0 && text(R.id.traffic_text).equals(news.get(0)));
		View ticker = (View) map.findViewById(R.id.traffic_text).getParent();
		// A single ACTION_DOWN at (1, 1) on the ticker's parent is enough to open the list.
		ticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = map.findViewById(R.id.traffic_list);
		assertEquals(news.size(), list.getAdapter().getCount());
		for (int i = 0; i < news.size(); i++)
			assertEquals(news.get(i), list.getAdapter().getItem(i));
		assertEquals("\u9014\u5f84" + news.getStandardRoute().route, text(R.id.tujing)); // 途径
	}

	/** Weather then share asked while a route title is spoken: the share does not drop the weather. */
	@Test
	public void theMenuSpeaksTheWeather() throws Exception {
		playHome();
		// the clock stands still while the looper only idles, so the title is still being spoken below
		waitFor("speaking", () -> ReflectionHelpers.<Boolean>callInstanceMethod(service, "isSpeaking"));
		map.onPrepareOptionsMenu(new RoboMenu(map)); // the menu key
		shadowOf(Looper.getMainLooper()).idle();
		GridView menu = map.findViewById(R.id.myGrid);
		menu.performItemClick(null, 0, 0); // 天气播报
		menu.performItemClick(null, 1, 1); // 分享播报
		// The first weather entry needs at least four characters, or `substring(0, 4)` throws.
		String weather = playList().getWeatherInfo().get(0);
		waitFor("the weather", () -> spoken(weather.substring(0, 4)));
	}

	@Test
	public void backDuringNavigationAsksAndStopsTheChannel() throws Exception {
		navigate();
		key(KeyEvent.KEYCODE_BACK);
		// The back key during navigation must have opened an AlertDialog, or this cast fails.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("\u662f\u5426\u4e2d\u6b62\u5f53\u524d\u8def\u7ebf\u64ad\u62a5\uff1f", // 是否中止当前路线播报？
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.getmTrafficService().TIServiceIsPlaying());
		// Stopping the channel clears the play list entirely, so the service returns null.
		assertNull(playList());
		assertEquals(Constant.MAP_MODE_MAIN, app.getMapMode());
		assertEquals("\u8bf7\u9009\u62e9\u76ee\u7684\u5730", text(R.id.panel_down_dest_name)); // 请选择目的地
	}

	/** The device's widget host: the service updates the widget by its provider. */
	@Test
	@Config(shadows = ShadowDeviceAppWidgetManager.class)
	public void theWidgetShowsTheChannelAndItsButtonsAct() throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// Sets the custom shadow's static `host` to this manager's shadow before any widget
		// exists.
		ReflectionHelpers.setStaticField(ShadowDeviceAppWidgetManager.class, "host", Shadow.extract(awm));
		// The widget starts from the idle layout; the waits below read its views through
		// `widgetText`.
		int id = shadowOf(awm).createWidget(TIWidget.class, R.layout.tiwidget_idle);
		waitFor("the idle widget", () -> "\u56de\u5bb6".equals(widgetText(awm, id, R.id.trafinfo_channel))); // 回家

		shadowOf(awm).getViewFor(id).findViewById(R.id.ti_btn_start).performClick();
		waitFor("the playing widget", () -> widgetText(awm, id, R.id.titrafinfotext) != null);
		assertEquals("\u56de\u5bb6", widgetText(awm, id, R.id.trafinfo_channel));
		assertTrue(app.getmTrafficService().TIServiceIsPlaying());
		// in the widget the standard route is taken at once, so its news plays
		assertEquals(TIInfoList.CHANNEL_SELECT_STANDARD, playList().getSelectRoute());

		// the next channel (work) has no destination yet: the map asks for it
		shadowOf(awm).getViewFor(id).findViewById(R.id.ti_btn_right).performClick();
		// Moving to a channel without a destination leaves the service not playing.
		waitFor("the next channel", () -> !service.isPlaying());
		// `getNextStartedActivity` consumes the intent, so the later peeks only see activities
		// started after this point.
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), asked.getComponent().getClassName());
		assertEquals("\u4e0a\u73ed", asked.getStringExtra("gotoSettingDestination")); // 上班

		shadowOf(awm).getViewFor(id).findViewById(R.id.trafinfo_channel).performClick();
		// Peek does not consume; the next line takes the same intent off the queue.
		waitFor("the channel list", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("1", shadowOf(app).getNextStartedActivity().getStringExtra("gotoChannelList"));

		shadowOf(awm).getViewFor(id).findViewById(R.id.ti_btn_set).performClick();
		waitFor("the settings", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static String widgetText(AppWidgetManager awm, int id, int view) {
		View v = shadowOf(awm).getViewFor(id).findViewById(view);
		// Null when the widget's current layout lacks the view, which lets waits keep polling.
		return v == null ? null : ((TextView) v).getText().toString();
	}
}
