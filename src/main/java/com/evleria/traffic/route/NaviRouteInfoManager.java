/*
 * Keeps the activity, map view, bubble and current NaviRouteInfo in static fields so other
 * route-book code can reach them without an instance. UpdateRouteInfo publishes a new route and
 * resets the route-book list, and setBubbleInfo must supply the map and bubble before
 * SetRBPOISelect can show a maneuver.
 */
package com.evleria.traffic.route;

import android.app.Activity;
import android.text.Html;

import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.mapex.MapLayoutParams;
import com.evleria.traffic.map.MapButton;

public class NaviRouteInfoManager {

	private static MapButton mBubble;

	private static HelloMap mMapEngine;

	private static boolean bHasRouteInfo = false;

	private static Activity mAct = null;

	private static NaviRouteInfo mNaviRouteInfo = null;

	/**
	 * The activity is stored statically, so all static calls use the activity of the most recently
	 * constructed manager.
	 */
	public NaviRouteInfoManager(Activity mAct) {

		NaviRouteInfoManager.mAct = mAct;

	}

	public static boolean isbHasRouteInfo() {
		return bHasRouteInfo;
	}

	public static void setbHasRouteInfo(boolean bHasRouteInfo) {
		NaviRouteInfoManager.bHasRouteInfo = bHasRouteInfo;
	}

	public void showRouteBook() {

		if (mAct != null) {

			// 路书对话框
			mAct.removeDialog(1);
			// removeDialog discards the cached dialog first, so showDialog creates it again with
			// current data.
			mAct.showDialog(1);

		}
	}

	public static NaviRouteInfo getNaviRouteInfo() {

		return mNaviRouteInfo;

	}

	/**
	 * Clamps the index into the maneuver list (9 in a list of 5 becomes 4), re-adds the bubble
	 * with that maneuver's text at its end point, and pans the map there. It does nothing until
	 * the map, bubble and route info are all set.
	 */
	public static void SetRBPOISelect(int position) {

		if (mMapEngine != null && mBubble != null && mNaviRouteInfo != null
				&& mNaviRouteInfo.getRouteInfoList() != null) {

			if (position < 0) {
				position = 0;
			} else {
				if (position >= mNaviRouteInfo.getRouteInfoList().size()) {
					position = mNaviRouteInfo.getRouteInfoList().size() - 1;
				}
			}

			RouteInfo mRouteInfo;

			mRouteInfo = mNaviRouteInfo.getRouteInfoList().get(position);

			mMapEngine.removeView(mBubble);
			mBubble.setText("路线详情", Html.fromHtml(mRouteInfo.getNaviText()),
					null, null, null, null, null);
			MapCoordinate coor = new MapCoordinate(mRouteInfo.getLon(),
					mRouteInfo.getLat());
			// 宽高自适应，气泡底部居中对准坐标
			mMapEngine.addView(mBubble, new MapLayoutParams(
					-2, -2,
					coor, 0, 0, 81));

			mMapEngine.getController().animateTo(coor);
		}

	}

	public void setBubbleInfo(HelloMap mMapEngine, MapButton mBubble) {

		NaviRouteInfoManager.mMapEngine = mMapEngine;
		NaviRouteInfoManager.mBubble = mBubble;
	}

	/**
	 * Also marks that route info exists; the route book is reset only if an activity has been
	 * registered.
	 */
	public static void UpdateRouteInfo(NaviRouteInfo mInfo) {

		bHasRouteInfo = true;

		mNaviRouteInfo = mInfo;

		if (mAct != null) {

			RouteBookDlg.resetRouteBook(mAct, mInfo.getRouteInfoList());
		}
	}

}
