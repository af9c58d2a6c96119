/*
 * A bottom panel that shows turn-by-turn guidance (direction icon, distance to the next turn, next
 * road, remaining distance and time) and draws the play list's standard route on the map engine.
 * The constructor gets the map engine from the application's map activity and fills both once.
 * reset refreshes the guidance text but redraws the route only for update reason 3, or reason 2
 * with a route-colour change. Visibility changes post MESSAGE_PANEL_RESET messages that differ
 * only in arg2 (1 or 2). The back key either leaves map engine mode 2/3 or asks whether to stop
 * the current route broadcast.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleria.maplet.HelloMap;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.route.ATRoute;
import com.evleria.traffic.route.EvtLinks;
import com.evleria.traffic.route.NaviDirRes;
import com.evleria.traffic.route.NaviInfo;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIInfoList;
import com.evleria.uicommon.Constant;

public class PanelNavi extends Panel {

	/**
	 * Inner layout holding the guidance views. It stays INVISIBLE until ResetNaviInfo finds a
	 * NaviInfo.
	 */
	private LinearLayout panelnavi;
	/** 显示路径 */
	private LinearLayout routelay;
	// 导航图标
	private ImageView m_naviicon;

	// 距离路口的距离
	private TextView m_nextdis = null;
	// 下条路信息
	private TextView m_nextroute = null;
	// 距离终点的距离
	private TextView m_lastdis = null;
	// 到达终点的时间
	private TextView m_lasttime = null;

	/**
	 * The service is fetched once and cached; the play list is re-read from it on every reset.
	 */
	private ITIService mTrafficService = null;
	private TIInfoList mPlayList = null;
	/**
	 * The route most recently read in ResetNaviLine.
	 */
	private ATRoute standardRoute = null;
	private HelloMap mMapEngine;

	@Override
	protected boolean onActivityResult_2(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	public boolean dispatchPanelKeyEvent(KeyEvent event) {
		boolean result = true;
		// Only a back-key release while visible is handled here. In a map mode other than the ones
		// checked below, the key is reported as not consumed (false).
		if (getVisibility() == View.VISIBLE
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {

			// Map engine mode 2 is entered by PanelNaviModeBtn's click. Back undoes it: north-up,
			// tracking on, zoom 3, engine reset, and the application mode returned to
			// MAP_MODE_NAVI before the navi panel is set again.
			if (mMapEngine.getMapMode() == 2
					|| mMapEngine.getMapMode() == 3) {
				mMapEngine.setMapMode(1);
				mApplication.setMapNorth(true);
				mApplication.setM_bMapTracking(true);
                mMapEngine.setZoom(3);
				mMapEngine.reset(true);
				Message message = new Message();
				message.what = HandleMsg.MESSAGE_PANEL_SET;
				message.arg1 = PanelManager.PANEL_MODE_NAVI;
				mApplication.setMapMode(Constant.MAP_MODE_NAVI);
				mApplication.getMapAct().getHandler().sendMessage(message);
			} else if (mApplication.getMapMode() == Constant.MAP_MODE_NAVI) {

				// In plain navi mode, back asks for confirmation. The handler field below stops
				// navigation when it receives a message whose what is 531.
				Constant.getDialogHandler(mContext, "是否中止当前路线播报？",
						handler).show();
			} else
				result = false;
		} else
			result = super.dispatchPanelKeyEvent(event);

		return result;
	}

	public PanelNavi(Context context) {
		super(context);

		setGravity(Gravity.BOTTOM);

		View view = LayoutInflater.from(mContext).inflate(R.layout.panel_navi,
				null);

		// The map activity must already exist when this panel is constructed, because the engine
		// is read from it here.
		mMapEngine = ((ApplicationEx) context.getApplicationContext())
				.getMapAct().getMap();

		panelnavi = (LinearLayout) view.findViewById(R.id.panel_navi_layout);

		routelay = (LinearLayout) view.findViewById(R.id.routelay);

		m_naviicon = (ImageView) view.findViewById(R.id.naviicon);

		m_nextdis = (TextView) view.findViewById(R.id.nextdis);

		m_nextroute = (TextView) view.findViewById(R.id.nextroute);

		m_lastdis = (TextView) view.findViewById(R.id.lastdis);

		m_lasttime = (TextView) view.findViewById(R.id.lasttime);

		this.addView(view, new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Hidden until ResetNaviInfo finds guidance data.
		panelnavi.setVisibility(View.INVISIBLE);

		// ResetNaviInfo loads mPlayList, which ResetNaviLine reads. In the reverse order, no route
		// would be drawn at construction.
		ResetNaviInfo();
		ResetNaviLine();

	}

	/**
	 * With a NaviInfo, shows the layout, posts arg2 1 and updates only the fields that are set, so
	 * a null field keeps its previous text. The icon changes only when mID > 0. Without a
	 * NaviInfo, it hides the layout and posts arg2 2. Any exception, such as a null service or
	 * play list, ends the method with nothing changed.
	 */
	private void ResetNaviInfo() {

		if (mTrafficService == null)
			mTrafficService = MainInfo.GetInstance().getTrafficService();

		try {
			mPlayList = mTrafficService.getPlayList();

			NaviInfo naviinfo = mPlayList.getNaviInfo();

			if (naviinfo != null) {

				panelnavi.setVisibility(View.VISIBLE);

				Message message = new Message();
				message.what = HandleMsg.MESSAGE_PANEL_RESET;
				message.arg1 = 9961488;
				message.arg2 = 1;
				mApplication.getMapAct().getHandler().sendMessage(message);

				// 显示图标
				if (naviinfo.mID > 0)
					m_naviicon.setBackgroundResource(NaviDirRes
							.getResID(naviinfo.mID));

				// 距离路口
				if (naviinfo.mDist2NextRoute != null)
					m_nextdis.setText(naviinfo.mDist2NextRoute);

				// 下一路口名称
				if (naviinfo.mNextRoad != null)
					m_nextroute.setText(naviinfo.mNextRoad);

				if (naviinfo.m_NaviTime != null)
					m_lasttime.setText(naviinfo.m_NaviTime);

				if (naviinfo.mDist2End != null)
					m_lastdis.setText(naviinfo.mDist2End);

			} else {

				panelnavi.setVisibility(View.INVISIBLE);

				Message message = new Message();
				message.what = HandleMsg.MESSAGE_PANEL_RESET;
				message.arg1 = 9961488;
				message.arg2 = 2;
				mApplication.getMapAct().getHandler().sendMessage(message);
			}

		} catch (Exception e) {

		}
	}

	@Override
	protected void showPanel() {

		// Acts only on the transition to visible, so repeated shows post arg2 2 once.
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);

			Message message = new Message();
			message.what = HandleMsg.MESSAGE_PANEL_RESET;
			message.arg1 = 9961488;
			message.arg2 = 2;
			mApplication.getMapAct().getHandler().sendMessage(message);

		}
	}

	@Override
	protected boolean hidePanel() {
		// Always hides, posts arg2 1 and returns false.
		setVisibility(View.INVISIBLE);
		Message message = new Message();
		message.what = HandleMsg.MESSAGE_PANEL_RESET;
		message.arg1 = 9961488;
		message.arg2 = 1;
		mApplication.getMapAct().getHandler().sendMessage(message);

		return false;
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	@Override
	protected void reset(Message m) {
		// Refreshes guidance first, then re-reads the play list to decide whether the drawn route
		// must change.
		ResetNaviInfo();

		if (mTrafficService == null)
			mTrafficService = MainInfo.GetInstance().getTrafficService();

		try {
			mPlayList = mTrafficService.getPlayList();
		} catch (Exception e) {

		}
		if (mPlayList != null && mPlayList.getUpdateStatus() != null) {

			// Reason 3 always redraws. Reason 2 redraws only when isUpdateRouteColor is true; for
			// example, reason 2 with no colour change leaves the current lines. Any other reason
			// leaves the route alone.
			int Statue = mPlayList.getUpdateStatus().getUpdateReason();
			if (Statue == 3) {
				ResetNaviLine();
			} else if (Statue == 2) {
				if (mPlayList.getUpdateStatus().isUpdateRouteColor())
					ResetNaviLine();
			}

		}

	}

	/**
	 * Clears every map object and adds one polyline per link. Links with evtCode -1 are grey with
	 * a lighter grey outline; others use Constant.getColorRG's first three values as RGB with a
	 * black outline, at widths 8 and 12. mapid[i] and linkid[i] must be index-aligned with links.
	 * With no route, nothing is cleared or added, but the map is still repainted.
	 */
	private void ResetNaviLine() {
		int evtcode = -1;
		standardRoute = mPlayList != null ? mPlayList.getStandardRoute() : null;

		if (standardRoute != null) {
			mMapEngine.RemoveAllObjs();
			for (int i = 0; i < standardRoute.links.size(); i++) {
				EvtLinks evtlink = standardRoute.links.get(i);
				if (-1 == evtlink.evtCode) {
					mMapEngine.AddDrivePline(
							evtlink.x,
							evtlink.y,
							null,
							null,
							Color.argb(255, 181, 178, 181),
							8,
							Color.argb(255, 165, 165, 165),
							12, 1, standardRoute.mapid[i],
							standardRoute.linkid[i]);
				} else {
					evtcode = evtlink.evtCode;

					int[] colors = Constant.getColorRG(evtcode);
					mMapEngine.AddDrivePline(evtlink.x, evtlink.y, null, null,
							Color.argb(255, colors[0], colors[1], colors[2]),
							8, Color.argb(255, 0, 0, 0), 12, 1,
							standardRoute.mapid[i], standardRoute.linkid[i]);
				}

			}

		}
		// Start and destination markers are added after the lines.
		if (standardRoute != null) {

			mMapEngine.AddDrivePoint(standardRoute.startx, standardRoute.starty,
					0, "start", R.drawable.start, 0);
			mMapEngine.AddDrivePoint(standardRoute.endx, standardRoute.endy, 0,
					"dest", R.drawable.destination, 0);

		}
		// In car-view mode (engine mode 2), MapIncDriveLine is also called.
		if (mMapEngine.getMapMode() == 2)
			mMapEngine.MapIncDriveLine();

		mMapEngine.postInvalidate();

	}

	/**
	 * Receives the confirmation dialog's result; any message other than 531 is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case 531:

				mApplication.stopNavi();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onPausePanel() {
		// nothing to do

	}

	@Override
	protected void onResumePanel() {
		// nothing to do

	}

}
