/*
 * Feeds a buffer made by ChannelBuffer into TIInfoList.load and checks the route it yields. It
 * then drives setCurPos with fixes placed a given number of metres from the route's points, and
 * reads back the bound position, the distance texts, the turn prompt and the off-route state. Each
 * test loads a fresh list and calls initRoute for the standard route before giving it positions.
 */
package com.evleria.traffic.route;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evleria.maplet.MapCoordinate;
import com.evleria.traffic.service.ChannelBuffer;
import com.evleria.traffic.service.DataUpdateStatus;
import com.evleria.traffic.service.TIInfoList;
import com.evleria.uicommon.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The route in a channel: how it is read, how a position is bound to it, when it counts as left. */
@RunWith(RobolectricTestRunner.class)
public class NaviRouteRulesTest {

	/**
	 * Channel 10001 with validity 60000 ms, no messages, and the test route as the standard route.
	 */
	private static TIInfoList load(boolean withRecommend) throws Exception {
		TIInfoList list = new TIInfoList();
		list.load(new ChannelBuffer(10001, 60000).bytes(true, withRecommend), null);
		return list;
	}

	/** A fix m metres east (along the first road) of route point i, and n metres north of it. */
	private static int[] fix(int i, int east, int north) {
		// For example, fix(2, 0, 50) is point 2 moved 50 × 33 = 1650 units north: 400 m along the
		// route and 50 m off the road.
		int[] p = ChannelBuffer.point(i);
		return new int[] { p[0] + east * ChannelBuffer.EAST_M, p[1] + north * ChannelBuffer.NORTH_M };
	}

	@Test
	public void routesAreReadWithTurnsPointsTrafficAndLinks() throws Exception {
		TIInfoList list = load(true);
		ATRoute route = list.getStandardRoute();
		assertEquals(3000, route.distLength);
		assertEquals(600, route.timeLength);
		assertEquals("\u4e1c\u8def\u3001\u5317\u8def", route.route);
		// The route has one point for each index from 0 to LAST, 16 in all.
		assertEquals(ChannelBuffer.LAST + 1, route.pos.length);
		assertArrayEquals(ChannelBuffer.point(ChannelBuffer.LAST), new int[] { route.endx, route.endy });
		assertEquals(ChannelBuffer.CORNER, route.routeList.get(0).getEndPoint());

		// traffic: code 129 (jammed, red) up to the corner, then none (grey)
		assertEquals(2, route.links.size());
		assertEquals(129, route.links.get(0).evtCode);
		assertArrayEquals(new int[] { 0xFF, 0, 0 }, Constant.getColorRG(route.links.get(0).evtCode));
		// The first segment spans points 0 to the corner, and its x array holds CORNER + 2 = 12
		// values.
		assertEquals(ChannelBuffer.CORNER + 2, route.links.get(0).x.length);
		assertEquals(-1, route.links.get(1).evtCode);
		assertEquals(ChannelBuffer.point(ChannelBuffer.LAST)[1],
				route.links.get(1).y[route.links.get(1).y.length - 1]);
		// link ids are unsigned shorts
		assertArrayEquals(new int[] { 40000, 5 }, route.linkid);
		assertEquals(3000, list.getRecommenddRoute().distLength);

		// turn prompts from the prompt table and the road names
		list.initRoute(TIInfoList.CHANNEL_SELECT_STANDARD);
		assertEquals("\u5411\u5de6\u8f6c\u8fdb\u5165\u5317\u8def", route.routeList.get(0).getNaviText()); // 向左转进入北路
		assertEquals("\u5230\u8fbe\u76ee\u7684\u5730", route.routeList.get(1).getNaviText()); // 到达目的地
		// a turn stands at its end point
		assertArrayEquals(ChannelBuffer.point(ChannelBuffer.CORNER),
				new int[] { route.routeList.get(0).getLon(), route.routeList.get(0).getLat() });
	}

	@Test
	public void aPositionBindsToTheRouteAndTheTurnIsAnnouncedOnceWithin400m() throws Exception {
		TIInfoList list = load(false);
		list.initRoute(TIInfoList.CHANNEL_SELECT_STANDARD);
		// Point 2 lies 400 m along the route and the fix binds to it, leaving 2000 − 400 = 1600 m
		// to the corner and 3000 − 400 = 2600 m to the end.
		int[] at = fix(2, 0, 50);
		list.setCurPos(null, at[0], at[1]);
		MapCoordinate bound = list.getBindPos();
		assertArrayEquals(ChannelBuffer.point(2), new int[] { bound.x, bound.y });
		NaviInfo info = list.getNaviInfo();
		assertEquals(2, info.mID);
		assertEquals("\u524d\u65b91.6\u516c\u91cc", info.mDist2NextRoute); // 前方1.6公里
		assertEquals("2.6\u516c\u91cc", info.mDist2End);
		// More than 400 m from the turn, no prompt is given.
		assertNull(list.getNaviRouteInfo().VNaviGetNaviText());

		// Point 8 is 1600 m along; 50 m further east makes 1650 m, which is 350 m before the
		// corner and inside 400 m.
		at = fix(8, 50, 0);
		list.setCurPos(null, at[0], at[1]);
		assertEquals("\u524d\u65b9350\u7c73", list.getNaviInfo().mDist2NextRoute); // 前方350米
		assertEquals("\u524d\u65b9\u5411\u5de6\u8f6c\u8fdb\u5165\u5317\u8def", // 前方向左转进入北路
				list.getNaviRouteInfo().VNaviGetNaviText());
		// Asking again returns null, so the prompt is given only once.
		assertNull(list.getNaviRouteInfo().VNaviGetNaviText());
	}

	@Test
	public void twoFixesOffTheRouteAskForANewRouteAndABoundFixClearsTheCount() throws Exception {
		TIInfoList list = load(false);
		list.initRoute(TIInfoList.CHANNEL_SELECT_STANDARD);
		long now = System.currentTimeMillis();
		// off is 500 m north of point 2, well away from both roads.
		int[] on = fix(2, 0, 0), off = fix(2, 0, 500);
		list.setCurPos(null, on[0], on[1]);
		list.setCurPos(null, off[0], off[1]);
		// The first off fix alone does not count as leaving the route, and checkCondition still
		// returns true.
		assertFalse(list.getNaviRouteInfo().offRoad());
		assertTrue(list.checkCondition(now, off[0], off[1], true, null));

		list.setCurPos(null, off[0], off[1]);
		// A second off fix in a row does count: checkCondition turns false and the update state
		// becomes UPDATE_SPACE.
		assertTrue(list.getNaviRouteInfo().offRoad());
		assertFalse(list.checkCondition(now, off[0], off[1], true, null));
		assertEquals(DataUpdateStatus.UPDATE_SPACE, list.getUpdateStat());

		// One fix back on the route clears the count.
		list.setCurPos(null, on[0], on[1]);
		assertFalse(list.getNaviRouteInfo().offRoad());
		assertTrue(list.checkCondition(now, on[0], on[1], true, null));
	}
}
