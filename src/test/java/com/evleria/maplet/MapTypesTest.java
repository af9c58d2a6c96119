/*
 * Checks map geometry types and overlay focus: a MapEnvelope growing from empty, MapProjection
 * round trips under zoom and rotation, MapController centring and scrolling, and POIOverlay focus
 * notifications from setFocus, reset and taps. newController builds a controller over a fixed
 * 480x800 window with its focus at the centre, so pixel expectations stay predictable. The tap
 * test instead builds a HelloMap and works through that map controller's projection.
 */
package com.evleria.maplet;

import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.evleria.m3d.M3DController;
import com.evleria.maplet.mapex.MapController;
import com.evleria.maplet.mapex.MapProjection;
import com.evleria.maplet.mapex.Projection;
import com.evleria.maplet.mapex.ScrCoordinate;
import com.evleria.obj.PoiBase;
import com.evleria.traffic.poisearch.POIOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTypesTest {
	/**
	 * Same scale as the other tests: 116.5 × 3,600,000 = 419,400,000 and 39.9 × 3,600,000 =
	 * 143,640,000.
	 */
	private static final int LON = 419400000;	// 116.5°
	private static final int LAT = 143640000;	// 39.9°

	/** A map controller over a 480x800 window, as M3DSurface sets it up after layout. */
	private MapController newController(MapWindow win) {
		win.m_iWindowWidth = 480;
		win.m_iWindowHeight = 800;
		// The focus is the window's centre pixel (240, 400), which is the point setCenter and
		// getCenter refer to in the tests below.
		win.m_iFocusX = 240;
		win.m_iFocusY = 400;
		String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/";
		return new MapController(LON, LAT, 0, dir, win, null, new M3DController());
	}

	@Test
	public void emptyEnvelopeBecomesTheBoxOfWhatItGrowsBy() {
		// Worked example: growing an empty envelope by (100, 200) gives a single point with area
		// 0. Growing it by the envelope built from (-50, 260) spans longitude -50..100 and
		// latitude 200..260, so the area is 150 × 60 = 9000. Growing by an empty envelope changes
		// nothing.
		MapEnvelope env = new MapEnvelope();
		assertFalse(env.include(0, 0));
		env.ext2inc(100, 200);
		assertTrue(env.include(100, 200));
		assertEquals(0, env.area());
		env.ext2inc(new MapEnvelope(-50, 260));
		env.ext2inc(new MapEnvelope());
		assertEquals(-50, env.m_iStartLon);
		assertEquals(200, env.m_iStartLat);
		assertEquals(100, env.m_iEndLon);
		assertEquals(260, env.m_iEndLat);
		assertEquals(150 * 60, env.area());
		assertTrue(env.include(-50, 260));
		// 101 lies one unit past the east edge while 230 is inside the latitude range, so only the
		// longitude bound rejects this point.
		assertFalse(env.include(101, 230));
	}

	@Test
	public void projectionMapsBackAfterZoomAndRotation() {
		MapWindow win = new MapWindow();
		MapController ctrl = newController(win);
		ctrl.setZoomVal(20);
		ctrl.rotate(30);
		MapProjection proj = (MapProjection) ctrl.getProjection();

		// one pixel spans 4 zoom values of map units
		int[][] pts = { { LON, LAT }, { LON + 8000, LAT - 3000 }, { LON - 30000, LAT + 25000 } };
		for (int[] p : pts) {
			ScrCoordinate s = proj.toPixels(p[0], p[1]);
			MapCoordinate back = proj.fromPixels(s.x, s.y);
			// The tolerance is one pixel's span, 4 × zoom = 80 units at zoom 20. Mapping the
			// result back to pixels must then land on the very same pixel.
			assertTrue(Math.abs(back.x - p[0]) <= 4 * 20);
			assertTrue(Math.abs(back.y - p[1]) <= 4 * 20);
			ScrCoordinate again = proj.toPixels(back.x, back.y);
			assertEquals(s.x, again.x);
			assertEquals(s.y, again.y);
		}
		// Worked example: 1000 m over the equator's 40,075,016.686 m, times 360 × 3,600,000 units
		// per turn, is about 32,339 map units. At 80 units a pixel that is about 404.2 pixels.
		assertEquals(1000 * 3600000.0 * 360 / 40075016.686 / 80, proj.metersToEquatorPixels(1000), 0.01);
	}

	@Test
	public void setCenterKeepsTheFocusAndScrollFollowsTheRotation() {
		MapWindow win = new MapWindow();
		MapController ctrl = newController(win);
		ctrl.setZoomVal(20);
		MapCoordinate c = new MapCoordinate();

		ctrl.setCenter(LON + 1234, LAT - 567);
		ctrl.getCenter(c);
		assertEquals(LON + 1234, c.x);
		assertEquals(LAT - 567, c.y);

		// turned 90° counter-clockwise, east is up, so screen-right is south
		ctrl.rotate(90);
		// Worked example: after the turn, 10 pixels right × 80 units a pixel move the centre 800
		// units south, and the longitude stays put.
		ctrl.scrollBy(10, 0);
		ctrl.getCenter(c);
		assertEquals(LON + 1234, c.x);
		assertEquals(LAT - 567 - 10 * 4 * 20, c.y);
	}

	@Test
	public void focusListenerFollowsSetFocusAndReset() {
		Application app = RuntimeEnvironment.getApplication();
		POIOverlay overlay = new POIOverlay(app, new ColorDrawable());
		final List<OverlayItem> seen = new ArrayList<OverlayItem>();
		overlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {
			public void onFocusChanged(ItemizedOverlay<?> o, OverlayItem newFocus) {
				seen.add(newFocus);
			}
		});
		PoiBase poi = new PoiBase("天安门", "东城区", LON, LAT);
		overlay.addPOI(poi);
		overlay.setFocus(poi);
		// reset reports a null focus and empties the overlay, so the listener sees the POI first
		// and then null.
		overlay.reset();

		assertEquals(2, seen.size());
		// assertSame shows that the focused OverlayItem is the PoiBase object itself.
		assertSame(poi, seen.get(0));
		assertNull(seen.get(1));
		assertEquals(0, overlay.size());
	}

	/** Needs the M3DEngine stand-in: HelloMap starts the map engine. */
	@Test
	public void tapOnAMarkerFocusesItsItem() {
		Application app = RuntimeEnvironment.getApplication();
		TestDevice.grant();
		HelloMap map = new HelloMap(app, LON, LAT, 3);
		Drawable marker = new ColorDrawable();
		// These bounds make the marker 20 pixels wide and 30 tall above the point. A tap 5 right
		// and 20 up from the point falls inside it; a tap 15 below falls outside.
		marker.setBounds(-10, -30, 10, 0);	// bottom centre on the point
		POIOverlay overlay = new POIOverlay(app, marker);
		final List<OverlayItem> seen = new ArrayList<OverlayItem>();
		overlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {
			public void onFocusChanged(ItemizedOverlay<?> o, OverlayItem newFocus) {
				seen.add(newFocus);
			}
		});
		Projection proj = map.getController().getProjection();
		ScrCoordinate pa = proj.toPixels(LON, LAT);
		// B is placed 100 pixels east of A on screen, well beyond the marker's 20-pixel width, so
		// a tap near B cannot also hit A.
		MapCoordinate b = proj.fromPixels(pa.x + 100, pa.y);
		PoiBase poiA = new PoiBase("A", "", LON, LAT);
		PoiBase poiB = new PoiBase("B", "", b.x, b.y);
		overlay.addPOIs(Arrays.asList(poiA, poiB));

		ScrCoordinate pb = proj.toPixels(poiB.x, poiB.y);
		// onTap takes a map coordinate, so the screen point goes back through the same projection.
		// It returns true when an item is hit, and focus moves to that item.
		assertTrue(overlay.onTap(proj.fromPixels(pb.x + 5, pb.y - 20), map));
		assertEquals(1, seen.size());
		assertSame(poiB, seen.get(0));

		// below the point is outside a bottom-centred marker
		assertFalse(overlay.onTap(proj.fromPixels(pb.x, pb.y + 15), map));
		// A missed tap does not call the listener, so the count stays at 1.
		assertEquals(1, seen.size());
	}
}
