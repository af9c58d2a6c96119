/*
 * Starts the real MapActivity under Robolectric and works it the way a user would, with clicks,
 * touches, key events and simulated GPS fixes. It checks the map's centre, zoom and angles, the
 * panels and overlays it builds, and data that the stub server supplies for tiles, traffic and
 * events. Map animations and network threads run on the wall clock rather than on the looper
 * clock. runUntil therefore alternates looper time, a GpuDriver frame and real sleeps until a
 * condition holds. Each test calls open() itself, so the stub server can be started before the
 * activity.
 */
package com.evleria.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evleria.entry.service.SettingService;
import com.evleria.m3d.M3DEngine;
import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.Overlay;
import com.evleria.maplet.maper3.Maper3Server;
import com.evleria.maplet.mapex.ScrCoordinate;
import com.evleria.shadows.GpuDriver;
import com.evleria.stub.StubServer;
import com.evleria.traffic.map.MapService;
import com.evleria.traffic.mapper.panel.DirectionLayer;
import com.evleria.traffic.mapper.panel.GpsAccuracyView;
import com.evleria.traffic.mapper.panel.PanelDestGrid;
import com.evleria.traffic.mapper.panel.PanelGpsAccuracy;
import com.evleria.traffic.mapper.panel.PanelMapController;
import com.evleria.traffic.mapper.panel.PanelPosition;
import com.evleria.traffic.mapper.panel.PanelDirectionLayer;
import com.evleria.traffic.mapper.panel.RateBarOverlay;
import com.evleria.traffic.mapper.panel.TrafEventOverlay;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The map screen as the app builds it: MapActivity with its map, panels and overlays, fixes,
 * the tile, traffic and event servers (the stub server), keys, and the map service.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * These are degrees times 3,600,000: 116.39 × 3,600,000 = 419,004,000 and 39.91 × 3,600,000 =
	 * 143,676,000, the units that MapGetCenter reports.
	 */
	private static final int BEIJING_X = 419004000, BEIJING_Y = 143676000;	// 116.39, 39.91

	private ActivityController<MapActivity> controller;
	private MapActivity act;
	private HelloMap map;

	/** Bound services are the app's own (the update service, TIService). */
	@Before
	public void setUp() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Enables the GPS provider on the shadow LocationManager before the activity exists, so
		// the location updates it asks for on creation receive the fixes that gps() simulates.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		// tiles() is null when no test has created the tile client. Otherwise pausing it ends its
		// work before the stub server goes away.
		if (tiles() != null)
			tiles().onPause();
		StubServer.stop();
	}

	/** The tile server client of the map. */
	private static Maper3Server tiles() {
		// Reads the client's static singleton field directly, since the test has no other handle
		// on it.
		return ReflectionHelpers.getStaticField(Maper3Server.class, "mInstance");
	}

	private void open() {
		// setup() takes the activity through create, start and resume. map is taken from that
		// activity, so every helper works on the view it shows.
		controller = Robolectric.buildActivity(MapActivity.class).setup();
		act = controller.get();
		map = act.getMap();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// After the looper runs, the decor view is passed to GpuDriver.frame, so the screen is
		// drawn as it would be after each frame.
		GpuDriver.frame(act.getWindow().getDecorView());
	}

	/** Runs the main thread, the renderer and the background threads until done, up to 20 s. */
	private void runUntil(Callable<Boolean> done) throws Exception {
		// Each round advances the looper by 200 ms of its clock, draws a frame, and sleeps 20 ms
		// of real time so worker threads can progress. The wall-clock deadline is what makes a
		// stuck condition fail.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			GpuDriver.frame(act.getWindow().getDecorView());
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T find(View v, Class<T> c) {
		// Depth first, with v itself checked before its children. It returns the first match or
		// null; only the argument order differs from TestDevice.find.
		if (c.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	private View container() {
		return act.findViewById(R.id.container);
	}

	private MapCoordinate centre() {
		MapCoordinate c = new MapCoordinate();
		map.MapGetCenter(c);
		return c;
	}

	private static void touch(View v, int action, long down, float x, float y) {
		// Every event of one gesture must share the down time, so callers pass it in; the event
		// time is now. The event is recycled once it has been dispatched.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private void gps(double lon, double lat) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		// A 20 m accuracy sets the radius of the circle that GpsAccuracyView draws round the fix.
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The shadow delivers the fix to the listeners registered for GPS, and the idle runs the
		// map's reaction to it.
		shadowOf(lm).simulateLocation(fix);
		idle();
	}

	@Test
	public void mapScreenShowsTheMapWithItsMainPanelsAndOverlays() {
		open();
		ViewGroup container = (ViewGroup) container();
		// The map must be the container's first child, underneath all the panels.
		assertTrue(container.getChildAt(0) == map);
		assertNotNull(find(container, PanelGpsAccuracy.class));
		assertNotNull(find(container, PanelMapController.class));
		assertNotNull(find(container, PanelPosition.class));
		assertNotNull(find(container, PanelDestGrid.class));
		assertNotNull(find(container, PanelDirectionLayer.class));
		boolean rateBar = false, events = false;
		// Both overlays must be among the map's overlays; their order is not checked.
		for (Overlay o : map.getOverlays()) {
			rateBar |= o instanceof RateBarOverlay;
			events |= o instanceof TrafEventOverlay;
		}
		assertTrue(rateBar);
		assertTrue(events);
		// the saved position (none yet: the default) is the map's centre
		assertEquals(new SettingService(act).getLocationLon(), centre().x);
	}

	@Test
	public void zoomButtonsAndDirectionChangeTheMap() throws Exception {
		open();
		int zoom = map.getZoom();
		act.findViewById(R.id.panel_mapcontroller_zoom_in).performClick();
		// Zoom in lowers the zoom index by one and zoom out raises it. The waits run until each
		// animation ends before the next click. Starting from index 10, for example, the steps are
		// 9, back to 10, then 11.
		runUntilZoomValOf(zoom - 1);
		act.findViewById(R.id.panel_mapcontroller_zoom_out).performClick();
		runUntilZoomValOf(zoom);
		act.findViewById(R.id.panel_mapcontroller_zoom_out).performClick();
		runUntilZoomValOf(zoom + 1);
		assertEquals(zoom + 1, map.getZoom());

		// turned and tilted by gestures; the direction button brings it back north-up and flat
		map.getController().rotate(30);
		// A 60-degree tilt differs from the flat value of 90 that the wait below expects.
		map.getController().setDAngle(60);
		DirectionLayer direction = find(container(), DirectionLayer.class);
		// Only a down event at (5, 5) inside the direction layer is sent, which is enough to start
		// turning the map back.
		touch(direction, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 5, 5);
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.getController().getRotateAngle() == 0 && map.getController().getDAngle() == 90f;
			}
		});
	}

	@Test
	public void dragPansTheMapAndDoubleTapZoomsIn() throws Exception {
		open();
		// The finger goes down at y 200 and moves in six 10 px steps, 50 ms of looper time apart,
		// to y 260: a 60 px drag.
		int lat = centre().y, zoom = map.getZoom();
		long down = SystemClock.uptimeMillis();
		touch(map, MotionEvent.ACTION_DOWN, down, 160, 200);
		for (int y = 210; y <= 260; y += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			touch(map, MotionEvent.ACTION_MOVE, down, 160, y);
		}
		touch(map, MotionEvent.ACTION_UP, down, 160, 260);
		idle();
		// the finger pulled the map down: the centre is now further north
		assertTrue(centre().y > lat);

		// A second of looper time separates the drag's up event from the taps, so the first tap
		// cannot pair with it as a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < 2; i++) {
			down = SystemClock.uptimeMillis();
			touch(map, MotionEvent.ACTION_DOWN, down, 160, 300);
			touch(map, MotionEvent.ACTION_UP, down, 160, 300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Two down-up taps at the same point, 50 ms apart, count as a double tap, which zooms in
		// by one index.
		runUntilZoomValOf(zoom - 1);
	}

	/** The zoom animations run on the wall clock. */
	private void runUntilZoomValOf(final int index) throws Exception {
		// The controller's zoom value is compared with the exact value of the target index, so the
		// wait ends only when the animation has fully settled.
		final double val = map.getController().getZoomer().getZoomValForIndex(index);
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.getController().getZoomVal() == val;
			}
		});
	}

	@Test
	public void gpsFixRecentresTheTrackingMapAndIsSavedOnPause() {
		open();
		// my-position without a fix: the map keeps tracking, the toast says there is no position yet
		find(container(), PanelPosition.class).performClick();
		// With no fix yet, the position button falls back to the last saved position and shows
		// this toast.
		assertEquals("定位失败，显示上一次位置", ShadowToast.getTextOfLatestToast());

		gps(116.39, 39.91);
		// The map is still tracking after the button press, so the fix moves its centre to exactly
		// BEIJING_X and BEIJING_Y.
		assertEquals(BEIJING_X, centre().x);
		assertEquals(BEIJING_Y, centre().y);
		assertEquals(116.39, ((ApplicationEx) act.getApplication()).getmCurrentLocation().getLongitude(), 1e-6);

		// the accuracy circle is drawn round the fix (20 m, at least 16 px at this zoom)
		GpsAccuracyView accuracy = find(container(), GpsAccuracyView.class);
		// The accuracy view is drawn onto a map-sized bitmap canvas, so the shadow canvas can
		// report the circles it drew.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		accuracy.draw(canvas);
		assertTrue(shadowOf(canvas).hasDrawnCircle());
		assertTrue(shadowOf(canvas).getDrawnCircle(0).radius > 15);

		// Pausing is what writes the current centre into SettingService; a new SettingService then
		// reads it back.
		controller.pause();
		SettingService settings = new SettingService(act);
		assertEquals(BEIJING_X, settings.getLocationLon());
		assertEquals(BEIJING_Y, settings.getLocationLat());
	}

	@Test
	public void mapDataComesFromTheTileServerAndReachesTheEngine() throws Exception {
		StubServer.start();
		open();
		final MapCoordinate c = centre();
		// The meshes are polled at the centre coordinates captured at start-up, since the map does
		// not move in this test.
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return M3DEngine.getMeshWidth(2) > 0 && M3DEngine.getMeshStat(2, c.x, c.y) == 2
						&& M3DEngine.getMeshStat(1, c.x, c.y) == 2;
			}
		});
		// The configuration and theme files come from the server and are written under the
		// activity's files directory.
		String dir = act.getFilesDir().getAbsolutePath() + "/";
		assertTrue(new File(dir + "layerconf.xml").exists());
		assertTrue(new File(dir + "zoomconf.xml").exists());
		assertTrue(new File(dir + "theme/version.dat").exists());
		assertEquals("1.12.0601.1", tiles().getDataVersion());
		assertTrue(tiles().getFlowDown() > 0);
	}

	@Test
	public void liveTrafficOfTheMapsCityReachesTheEngine() throws Exception {
		StubServer.start();
		open();
		// Polls the engine until it reports a status for the probed id, which means the traffic
		// download has been applied.
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return M3DEngine.getTrafIDStat(110000 * 2, 1200) != 0;
			}
		});
		// The stub's city for this centre is 110000; the stub's road statuses are then read from
		// the engine.
		assertEquals(110000, map.MapGetCityCode());
		// 长安街 (event 101) is jammed, 二环路 (108) slow, 三环路 (1) free
		assertEquals(3, M3DEngine.getTrafIDStat(110000 * 2 + 1, 1207));
		assertEquals(2, M3DEngine.getTrafIDStat(110000 * 2 + 1, 2900));
		assertEquals(1, M3DEngine.getTrafIDStat(110000 * 2, 9000));
	}

	@Test
	public void trafficEventNearTheCentreShowsItsTextWhenTapped() throws Exception {
		StubServer.start();
		open();
		// The city code stays 0 until the map has located its city, so the wait comes before any
		// event tap.
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.MapGetCityCode() != 0;
			}
		});
		// a move of the map asks for the events around its new centre
		map.MapSetCenter(BEIJING_X, BEIJING_Y);
		// The event's point is converted with rounding into the same units as the map.
		final int x = (int) Math.round(116.3912 * 3600000), y = (int) Math.round(39.9095 * 3600000);
		final ScrCoordinate p = new ScrCoordinate();
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The screen point is recomputed, and the tap repeated, on every round, because
				// the events load in the background and the map may still be settling. Each tap is
				// followed by 400 ms of looper time for the tap handler.
				map.LonLat2Screen(x, y, 0, p);
				long down = SystemClock.uptimeMillis();
				touch(map, MotionEvent.ACTION_DOWN, down, p.x, p.y);
				touch(map, MotionEvent.ACTION_UP, down, p.x, p.y);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
				return "长安街天安门附近发生交通事故，请绕行".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void backAsksBeforeLeaving() {
		open();
		// The back key needs both a down and an up event; together they open the exit dialog
		// instead of finishing the activity.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("确定要退出吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Only the positive button finishes the activity.
		assertTrue(act.isFinishing());
	}

	@Test
	public void volumeKeysChangeTheMusicVolume() {
		open();
		AudioManager audio = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		// The music stream starts at 5. One volume-up press gives 6, and two volume-down presses
		// then give 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		int volume = 5;
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void mapServiceRunsWithTheMapAndStopsOnLowBattery() {
		open();
		// Drains the started-service queue until the MapService intent appears; other services
		// started on creation are skipped over.
		Intent started = shadowOf(act).getNextStartedService();
		while (started != null && !started.getComponent().getClassName().equals(MapService.class.getName()))
			started = shadowOf(act).getNextStartedService();
		assertNotNull(started);
		assertTrue(started.getBooleanExtra("InApp", false));

		// The service is built from the very intent the activity sent, so it sees the InApp extra,
		// and is run with flags 0 and start id 1.
		ServiceController<MapService> service = Robolectric.buildService(MapService.class, started).create()
				.startCommand(0, 1);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		// A sticky battery broadcast at level 5 is what the service reacts to by stopping itself.
		act.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5));
		idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
