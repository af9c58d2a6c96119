/*
 * Exercises route search through a HelloMap's path calls and POI search through POIEngine's static
 * searchPOI, asserting on what each returns. The route test walks the returned links in order. It
 * checks that each link starts where the previous one ended and ends on its end node, so the route
 * forms one unbroken chain from the source to the destination. The POI tests cover a name search
 * limited by a city code and a search by pinyin initials.
 */
package com.evleria.maplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.evleria.maplet.engine.POIEngine;
import com.evleria.tools.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map's route search and POI search, through HelloMap's path calls and POIEngine over the
 * engines' stand-ins (stubs/host, POIs from stubs/data/pois.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {

	/**
	 * Coordinates are in whole 1/3,600,000 degrees: 116.3975 × 3,600,000 = 419,031,000 and 39.9087
	 * × 3,600,000 = 143,671,320.
	 */
	private static final int START_X = 419031000, START_Y = 143671320;	// 116.3975, 39.9087
	private static final int PASS_X = 419130000, PASS_Y = 143708400;	// 116.425, 39.919
	private static final int END_X = 419412600, END_Y = 143671320;		// 116.5035, 39.9087

	/** Through the map's own path calls, as a map screen makes them. */
	@Test
	public void routeThroughPassPointJoinsItsPoints() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		HelloMap map = new HelloMap(RuntimeEnvironment.getApplication(), START_X, START_Y, 3);
		map.MapSetPathSrc(new MapCoordinate[] { new MapCoordinate(START_X, START_Y) });
		map.MapAddPathPass(new MapCoordinate(PASS_X, PASS_Y));
		map.MapSetPathDes(new MapCoordinate(END_X, END_Y));
		map.MapSearchPath();

		ArrayList links = map.MapGetRouteLinks();
		assertTrue(links.size() >= 2);
		boolean passed = false;
		// x and y carry the end point of the previous link. Starting them at the source forces the
		// first link to begin exactly there.
		int x = START_X, y = START_Y;
		for (int i = 0; i < links.size(); i++) {
			Link link = (Link)links.get(i);
			LinkData data = map.MapGetLinkData(link.m_iMapID, link.m_iObjID);
			int last = data.m_pLonLatx.length - 1;
			assertEquals(x, data.m_pLonLatx[0]);
			assertEquals(y, data.m_pLonLaty[0]);
			x = data.m_pLonLatx[last];
			y = data.m_pLonLaty[last];
			// The flag is or-ed across the loop, so the pass point counts if any link ends on it,
			// not only the last link.
			passed |= x == PASS_X && y == PASS_Y;
			Node end = map.MapGetNode(link.m_iMapID, link.m_iENodeID);
			assertEquals(x, end.m_iX);
			assertEquals(y, end.m_iY);
		}
		assertTrue(passed);
		assertEquals(END_X, x);
		assertEquals(END_Y, y);
	}

	@Test
	public void poiSearchByNameKeepsToTheCity() {
		// Name hits come first, then the address hits (here the same POI again).
		ArrayList res = POIEngine.searchPOI("北京", 440100, 10, null);
		assertTrue(res.size() >= 1);
		// Every result must be this one POI, so a hit from outside city 440100 would fail the
		// loop.
		for (int i = 0; i < res.size(); i++) {
			MapPoint poi = (MapPoint)res.get(i);
			assertEquals("北京路步行街", poi.m_pName);
			assertEquals(407772000, poi.m_pLonLatx);
			assertEquals(83250000, poi.m_pLonLaty);
		}
	}

	@Test
	public void poiSearchByPinyinInitialsFindsTheName() {
		ArrayList res = POIEngine.searchPOI("ggbwy", -1, 10, null);
		assertTrue(res.size() >= 1);
		// Only the first result is checked, so further matches may follow it.
		assertEquals("故宫博物院", ((MapPoint)res.get(0)).m_pName);
	}
}
