/*
 * Tests TIInfoList on its own, loading channels built by ChannelBuffer, with no service or network
 * involved. peek calls peekMsgToProcess with a time, a position and a GPS flag and formats the
 * result as "type:text", so each assertion gives the content type number and the text. A test
 * loads a buffer, may choose a route with initRoute or set a position with setCurPos, then peeks
 * repeatedly. Each peek shows which message is due and whether an earlier one has been used up.
 */
package com.evleria.traffic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** TIInfoList: when it asks for data, and the order in which it hands out messages. */
@RunWith(RobolectricTestRunner.class)
public class TIInfoListRulesTest {

	/**
	 * 360,000 units west and south of ChannelBuffer's origin, where the place-bound camera message
	 * never matches.
	 */
	private static final int[] FAR = { ChannelBuffer.X0 - 360000, ChannelBuffer.Y0 - 360000 };

	private static String peek(TIInfoList list, long now, int[] at, boolean gps) {
		TIInfoList.TIInfo info = list.peekMsgToProcess(now, at[0], at[1], gps);
		// Null when nothing is due, otherwise for example "2:A".
		return info == null ? null : info.mContentType + ":" + info.mTTSText;
	}

	@Test
	public void asksForDataUntilLoadedAndAgainWhenTheEndHasAged() throws Exception {
		TIInfoList list = new TIInfoList();
		long now = System.currentTimeMillis();
		// Before any load the list asks for data, with status UPDATE_NODATA.
		assertFalse(list.checkCondition(now, FAR[0], FAR[1], true, null));
		assertEquals(DataUpdateStatus.UPDATE_NODATA, list.getUpdateStat());

		list.load(new ChannelBuffer(3, 5000).msg(TIInfoList.CONT_TYPE_TRAFFIC, "A")
				.msg(TIInfoList.CONT_TYPE_END, "").bytes(false, false), null);
		assertTrue(list.checkCondition(now, FAR[0], FAR[1], true, null));
		// After loading, the traffic message comes first, then the end message with empty text.
		assertEquals("2:A", peek(list, now, FAR, true));
		assertEquals("7:", peek(list, now, FAR, true));
		// The now argument stays fixed while the system clock moves, so the age is read from the
		// clock: 5,000 ms after loading still passes, 5,001 ms fails with UPDATE_TIME.
		ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
		assertTrue(list.checkCondition(now, FAR[0], FAR[1], true, null));
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		assertFalse(list.checkCondition(now, FAR[0], FAR[1], true, null));
		assertEquals(DataUpdateStatus.UPDATE_TIME, list.getUpdateStat());
	}

	@Test
	public void placeBeforeTimeBeforeTheRestInOrderAndOnlyTheRestIsUsedUp() throws Exception {
		// The camera message is bound to point 3 with a radius of 100.
		int[] camera = ChannelBuffer.point(3);
		TIInfoList list = new TIInfoList();
		list.load(new ChannelBuffer(3, 60000).msg(TIInfoList.CONT_TYPE_TRAFFIC, "A")
				.msg(TIInfoList.CONT_TYPE_CAMORER, "C", camera, 100, null)
				.msg(TIInfoList.CONT_TYPE_EVENT, "B")
				.msg(TIInfoList.CONT_TYPE_WEBSPIDER, "T", null, 0, "* * * * * ?").bytes(false, false), null);
		long now = System.currentTimeMillis();
		// 50 m east of the camera, inside its 100 m radius.
		int[] near = { camera[0] + 50 * ChannelBuffer.EAST_M, camera[1] };

		// the place condition matches within 100 m and only with a GPS fix, every time
		assertEquals("6:C", peek(list, now, near, true));
		assertEquals("6:C", peek(list, now, near, true));
		// the time condition: first pass sets its next second, a later pass fires once for it
		assertEquals("2:A", peek(list, now, near, false));
		// Two seconds later the every-second schedule of T is due.
		assertEquals("12:T", peek(list, now + 2000, near, false));
		assertEquals("1:B", peek(list, now + 2000, FAR, true));
		// A and B are used up, T has fired, and C cannot match at FAR, so nothing is left.
		assertNull(peek(list, now + 2000, FAR, true));
		// the traffic list keeps every listed message
		assertEquals(4, list.size());
		// The list keeps loading order: C stays at index 1 even though it is never used up.
		assertEquals("C", list.get(1));
	}

	@Test
	public void theArrivalMessageSpeaksOnlyNearTheEndAndBringsTheWeather() throws Exception {
		TIInfoList list = new TIInfoList();
		String arrived = "\u60a8\u5df2\u5230\u8fbe\u76ee\u7684\u5730"; // 您已到达目的地
		// Channel 10001 with a weather message scheduled daily at 07:00 and two arrival messages.
		list.load(new ChannelBuffer(10001, 60000).msg(TIInfoList.CONT_TYPE_CLOCK_WEATHER, "\u6674", null, 0, "0 0 7 * * ?")
				.msg(TIInfoList.CONT_TYPE_ANT, arrived).msg(TIInfoList.CONT_TYPE_ANT, arrived + "\u3002")
				.bytes(true, false), null);
		list.initRoute(TIInfoList.CHANNEL_SELECT_STANDARD);
		long now = System.currentTimeMillis();
		int[] far = ChannelBuffer.point(2);
		list.setCurPos(null, far[0], far[1]);
		// Away from the end the arrival message is given with empty text.
		assertEquals("4:", peek(list, now, far, false));

		int[] near = ChannelBuffer.point(ChannelBuffer.LAST - 1);
		list.setCurPos(null, near[0], near[1]);
		// 您已到达目的地附近，接下来为您带来晴，感谢使用示例导航
		assertEquals("4:\u60a8\u5df2\u5230\u8fbe\u76ee\u7684\u5730\u9644\u8fd1\uff0c\u63a5\u4e0b\u6765\u4e3a\u60a8"
				+ "\u5e26\u6765\u6674\uff0c\u611f\u8c22\u4f7f\u7528\u793a\u4f8b\u5bfc\u822a", peek(list, now, near, false));
	}

	@Test
	public void aRouteChannelPlaysOnlyTheRouteTitlesUntilARouteIsChosen() throws Exception {
		TIInfoList list = new TIInfoList();
		list.load(new ChannelBuffer(10001, 60000).msg(TIInfoList.CONT_TYPE_TRAFFIC_STANDARDROUTE, "S")
				.msg(TIInfoList.CONT_TYPE_TRAFFIC_RECOMMENDROUTE, "R")
				.msg(TIInfoList.CONT_TYPE_TITLE_STANDARDROUTE, "TS")
				.msg(TIInfoList.CONT_TYPE_TITLE_RECOMMENDROUTE, "TR").bytes(true, true), null);
		long now = System.currentTimeMillis();
		// Before a route is chosen only the two title messages play, and the list holds just those
		// two.
		assertEquals("14:TS", peek(list, now, FAR, true));
		assertEquals("15:TR", peek(list, now, FAR, true));
		assertNull(peek(list, now, FAR, true));
		assertEquals(2, list.size());

		list.initRoute(TIInfoList.CHANNEL_SELECT_STANDARD);
		// Choosing the standard route leaves only its message; the recommended route is dropped
		// and the list size becomes 1.
		assertEquals("18:S", peek(list, now, FAR, true));
		assertNull(peek(list, now, FAR, true));
		assertEquals(1, list.size());
		assertNull(list.getRecommenddRoute());
	}
}
