/*
 * Decodes route packets from a ByteBuffer into a standard and a recommended ATRoute, and turns the
 * chosen route into live guidance state. That state covers per-point distances to the destination,
 * maneuver entries whose text is built from sound codes and road names, and the car's position
 * bound to the route. Calls must come in this order: parseStandardRoute or parseRecommendRoute,
 * then initNaviInfo, then repeated setCurPos calls. Each setCurPos call refreshes the NaviInfo
 * from getNaviInfo and feeds VNaviGetNaviText and offRoad. The road-name map is shared by both
 * parsed routes and is emptied only by close, after which the object cannot be initialized again.
 */
package com.evleria.traffic.route;

import android.util.SparseArray;

import com.evleria.maplet.MapCoordinate;
import com.evleria.tools.ByteBuffer;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIDataService;

import java.util.ArrayList;
import java.util.List;

public class NaviRouteInfo {

	/**
	 * Route polyline loaded by initNaviInfo; RouteInfo start and end points and the bound
	 * position's point ID are indexes into it.
	 */
	public MapCoordinate[] m_pCoordinates = null;

	public short[] m_CoorHigh = null;
	
	public short m_nSubNum;

	public int m_nPointsNum;

	public int m_nDistance;

	/**
	 * m_nDisLeft is the remaining distance to the destination, recomputed on every successful
	 * setCurPos.
	 */
	public int m_nDisLeft, m_NaviTime;

	/**
	 * Counts bind failures flagged as off-route or wrong-way; any successful bind resets it to
	 * zero, and offRoad reads it.
	 */
	private int m_nCountFailed;

	/**
	 * For each point index, the distance along the polyline from that point to the last point;
	 * VNaviDataCalculateDistance builds it with one extra trailing slot left at 0.
	 */
	public int[] m_pCurToEndDis = null;

	/**
	 * mStop starts true so setCurPos does nothing until initNaviInfo finishes; only close clears
	 * mbRunning, which makes initNaviInfo abort.
	 */
	private boolean mStop = true;
	private boolean mbRunning = true;

	private short mAngle;

	private int mRouteLength = 0;

	private int mTimeLength = 0;

	public boolean initsuccess = false;

	private List<RouteInfo> mRouteInfoList = new ArrayList<RouteInfo>();

	/**
	 * Both start at -1 so the first maneuver prompt is not suppressed; VNaviGetNaviText updates
	 * them after each prompt.
	 */
	public int m_nPrePiontID = -1;

	public int m_nPreRouteID = -1;

	private List<Arrow> mArrowList;

	private NaviInfo mNaviInfo;

	public PositionInfo m_poVNaviPosInfo = new PositionInfo();

	/**
	 * Maps road-name codes (sound codes of 10000 and above) to names; parseRoute fills it for both
	 * routes and only close clears it.
	 */
	private SparseArray<String> mRoadNameMap;

	/**
	 * Once set, VNaviGetNaviText returns null for the rest of the route, so the arrival
	 * announcement is given only once.
	 */
	private boolean bEndVoice = false;
	
	private boolean bEndVoiceEx = false;

	private boolean bNaviFinish = false;

	private long NaviEndTime = 0;

	/**
	 * Latest parsed routes; either may be null after a parse error, and initNaviInfo(int) consumes
	 * recommend.
	 */
	private ATRoute standard;

	private ATRoute recommend;

	private String WeatherInfo = null;
	
	/**
	 * Drops all route data; nothing here sets mbRunning back to true, so a later
	 * initNaviInfo(ATRoute) returns at once and the instance cannot be reused.
	 */
	public void close() {			
		mStop = true;
		mbRunning = false;
		
		m_poVNaviPosInfo = null;
		m_pCurToEndDis = null;
		m_pCoordinates = null;
		m_CoorHigh = null;
		
		if (mArrowList != null) {
			mArrowList.clear();
			mArrowList = null;
		}

		if (mRouteInfoList != null) {
			mRouteInfoList.clear();
			mRouteInfoList = null;
		}

		if (mRoadNameMap != null) {
			mRoadNameMap.clear();
			mRoadNameMap = null;
		}
	}

	public int getRouteLength() {
		return mRouteLength;
	}

	public void setRouteLength(int mRouteLength) {
		this.mRouteLength = mRouteLength;
	}

	public int getTimeLength() {
		return mTimeLength;
	}

	public void setTimeLength(int mTimeLength) {
		this.mTimeLength = mTimeLength;
	}

	public List<RouteInfo> getRouteInfoList() {
		return mRouteInfoList;
	}

	public MapCoordinate[] getpCoordinates() {
		return m_pCoordinates;
	}

	public boolean getEndVoice() {
		return bEndVoice;
	}

	public void setEndVoice(boolean bEnd) {
		bEndVoice = bEnd;
	}
	
	public boolean getEndVoiceEx() {
		return bEndVoiceEx;
	}

	public void setEndVoiceEx(boolean bEnd) {
		bEndVoiceEx = bEnd;
	}

	public long getEndTime() {
		return NaviEndTime;
	}

	public void setEndTime(long time) {
		NaviEndTime = time;
	}

	public boolean getNaviFinish() {
		return bNaviFinish;
	}

	public void setNaviFinish(boolean bFinish) {
		bNaviFinish = bFinish;
	}

	public void setWeatherInfo(String weatherinfo) {
		WeatherInfo = weatherinfo;
	}

	public void setUrlSatrtPoint(int lon, int lat) {
		if (m_poVNaviPosInfo != null) {
			m_poVNaviPosInfo.m_UrlLon = lon;
			m_poVNaviPosInfo.m_UrlLat = lat;
		}
	}

	public String getWeatherInfo() {
		if (WeatherInfo == null)
			return "";
		else
			return WeatherInfo;
	}

	/**
	 * Returns the next prompt to speak, or null when nothing is due. When 0 < m_nDisLeft < 300 it
	 * returns the arrival text with the weather and sets bEndVoice. Otherwise it speaks the
	 * current maneuver once, when the car is less than 400 from it.
	 */
	public String VNaviGetNaviText() {
		String strRet = null;
		if (initsuccess && m_poVNaviPosInfo != null && m_pCurToEndDis != null
				&& mRouteInfoList != null && !bEndVoice) {

			if (m_nDisLeft > 0 && m_nDisLeft < 300) {
				bEndVoice = true;
				strRet = "您已到达目的地附近，接下来为您带来" + getWeatherInfo()
						+ "，感谢使用畅途出行";
			} else {
				// disCurRoute is the distance from the current maneuver's end point to the
				// destination, so m_nDisLeft minus it is the distance to the maneuver; e.g. 2500 -
				// 2200 = 300, under 400, so a prompt is given.
				int disCurRoute = m_pCurToEndDis[mRouteInfoList
								.get(m_poVNaviPosInfo.m_nCurRouteId)
								.getEndPoint()];
				if (m_nDisLeft - disCurRoute >= 0
						&& m_nDisLeft - disCurRoute < 400 && m_nDisLeft > 0
						&& disCurRoute > 0) {
					// 显/播本连接路的下一个转路名及距离
					if (m_nPreRouteID != m_poVNaviPosInfo.m_nCurRouteId
							&& m_nPrePiontID != m_poVNaviPosInfo.m_nPointID) {
						// This is reached only when both the route ID and the point ID changed
						// since the last prompt; recording them below keeps one maneuver from
						// being spoken on every position update.
						String routText = mRouteInfoList
								.get(m_poVNaviPosInfo.m_nCurRouteId)
								.getNaviInfo();
						m_nPrePiontID = m_poVNaviPosInfo.m_nPointID;
						m_nPreRouteID = m_poVNaviPosInfo.m_nCurRouteId;
						// For maneuvers with ID 1, only the part from "进入" onward is spoken,
						// prefixed with "前方"; if that word is absent, nothing is returned.
						if (1 == mRouteInfoList.get(
								m_poVNaviPosInfo.m_nCurRouteId).getID()) {
							int index = routText.indexOf("进入");
							if (-1 != index) {
								strRet = "前方" + routText.substring(index);
							}
						} else {
							// The text already carries the "前方" prefix from initNaviInfo; the
							// arrival phrase is swapped for the full arrival announcement, which
							// also ends further prompts.
							if (routText != null
									&& routText.indexOf("前方到达目的地") != -1) {
								bEndVoice = true;
								strRet = "您已到达目的地附近，接下来为您带来"
										+ getWeatherInfo() + "，感谢使用畅途出行";
							} else {
								strRet = routText;
							}
						}
					}
				}
			}
		}
		return strRet;
	}

	/**
	 * Walks the points backwards, storing the running total before adding the segment to the
	 * previous point. With three points and segments 0-1 = 100 and 1-2 = 50, index 2 gets 0, index
	 * 1 gets 50, index 0 gets 150, and m_nDistance becomes 150. A null coordinate at index i adds
	 * no length for its segment.
	 */
	public void VNaviDataCalculateDistance() {
		int nTotalLength = 0;
		if (m_nPointsNum > 0 && m_pCoordinates != null) {

			int[] nCurToEndDis;
			nCurToEndDis = new int[(m_nPointsNum + 1)];
			int i = m_nPointsNum - 1;
			for (; i > 0; i--) {
				nCurToEndDis[i] = nTotalLength;
				if (m_pCoordinates[i] != null) {
					int nTempLength = GisToolSet.GetLonLatDist(
							m_pCoordinates[i], m_pCoordinates[i - 1]);
					nTotalLength += nTempLength;

				}
			}
			nCurToEndDis[i] = nTotalLength;
			m_nDistance = nTotalLength;

			if (m_pCurToEndDis != null) {
				m_pCurToEndDis = null;
			}
			m_pCurToEndDis = nCurToEndDis;

		}
	}

	/**
	 * Interpolates a height linearly between p1 (h1) and p2 (h2), measuring from whichever end is
	 * lower. Example: h1 = 10, h2 = 30, p1 to p2 = 200, coor 50 from p1 gives 10 + 20*50/200 = 15.
	 * Integer division truncates, and if p1 and p2 coincide it returns h1.
	 */
	public short getCoorHigh(MapCoordinate coor, MapCoordinate p1,
			MapCoordinate p2, short h1, short h2) {
		int total = GisToolSet.GetLonLatDist(p1, p2);
		int piece;
		if (h1 <= h2) {
			piece = GisToolSet.GetLonLatDist(coor, p1);
		} else {
			piece = GisToolSet.GetLonLatDist(coor, p2);
		}
		short high = (short) Math.min(h1, h2);
		if (total != 0) {
			high += (short) Math.abs(h1 - h2) * piece / total;
		} else {
			high = h1;
		}
		return high;
	}

	public int getCarAngle() {
		return mAngle;
	}

	/**
	 * Refreshes mNaviInfo from the bound position; it needs the coordinates, m_pCurToEndDis and
	 * mRouteInfoList from initNaviInfo plus a current m_nDisLeft, so setCurPos calls it only after
	 * updating that distance.
	 */
	private void SetNaviInfo() {

		if (mNaviInfo == null) {

			mNaviInfo = new NaviInfo();

		}

		int nx1, nx2, ny1, ny2;

		if (m_poVNaviPosInfo.m_nPointID == 0) // 当前点在路径起始点
		{
			nx1 = m_poVNaviPosInfo.m_bindCoordinate.x;
			ny1 = m_poVNaviPosInfo.m_bindCoordinate.y;

			nx2 = m_pCoordinates[m_poVNaviPosInfo.m_nPointID].x;
			ny2 = m_pCoordinates[m_poVNaviPosInfo.m_nPointID].y;
		} else if (m_poVNaviPosInfo.m_nPointID >= m_nPointsNum) // 当前点在路径结束点
		{
			nx1 = m_poVNaviPosInfo.m_bindCoordinate.x;
			ny1 = m_poVNaviPosInfo.m_bindCoordinate.y;

			nx2 = m_pCoordinates[m_nPointsNum - 1].x;
			ny2 = m_pCoordinates[m_nPointsNum - 1].y;

		} else {
			nx1 = m_pCoordinates[m_poVNaviPosInfo.m_nPointID - 1].x;
			ny1 = m_pCoordinates[m_poVNaviPosInfo.m_nPointID - 1].y;

			nx2 = m_pCoordinates[m_poVNaviPosInfo.m_nPointID].x;
			ny2 = m_pCoordinates[m_poVNaviPosInfo.m_nPointID].y;
		}
		// Heading of the segment the car is on: at the route's ends it runs from the bound point
		// to the first or last point, otherwise from the previous point to the current one.
		mAngle = (short) GisToolSet.GetLineAngle(nx1, ny1, nx2, ny2);
		mNaviInfo.mAngle = mAngle;
		mNaviInfo.mID = (short) mRouteInfoList.get(
				m_poVNaviPosInfo.m_nCurRouteId).getID();

		String strNaviText = mRouteInfoList.get(m_poVNaviPosInfo.m_nCurRouteId)
				.getNaviText();

		// Speed-camera texts are rewritten: whatever follows the five-character marker is kept as
		// the limit, and the no-limit marker becomes a plain camera warning.
		int speedCamPos = strNaviText.indexOf("测速区限速");
		int speedCamPosEx = strNaviText.indexOf("测速区无限速值");
		if (speedCamPos != -1) {
			String MaxSpeed = strNaviText.substring(speedCamPos + 5);
			strNaviText = "前方限速拍照，限速" + MaxSpeed;
		} else if (speedCamPosEx != -1) {
			strNaviText = "前方限速拍照";
		}

		mNaviInfo.mNextRoad = strNaviText;
		// Distance to the next maneuver; this is the same difference VNaviGetNaviText tests
		// against 400.
		mNaviInfo.mDist2NextRoute = "前方"
				+ getDistDescription(m_nDisLeft
						- m_pCurToEndDis[mRouteInfoList
								.get(m_poVNaviPosInfo.m_nCurRouteId)
								.getEndPoint()]);
		mNaviInfo.mDist2End = getDistDescription(m_nDisLeft);
		// Remaining time scales the route's total time by the share of distance left; e.g. 5000
		// left of 20000 with 1800 total gives 450, shown as "7分钟".
		mNaviInfo.m_NaviTime = getTimeDescription((int) ((float) (m_nDisLeft)
				/ mRouteLength * mTimeLength));
	}

	/**
	 * Above 10000, whole kilometres truncated (12345 gives "12公里"); above 1000, one decimal
	 * rounded (2345 gives "2.3公里"); otherwise metres, so exactly 1000 gives "1000米".
	 */
	private String getDistDescription(int dist) {

		if (dist > 1000) {
			if (dist > 10000) {
				return dist / 1000 + "公里";
			}
			return Math.round(dist / 1000.0 * 10) / 10.0 + "公里";
		}
		return dist + "米";
	}

	/**
	 * Takes seconds. From 3600 to 3660 it gives "1小时"; above that, hours and minutes (5400 gives
	 * "1小时30分"); above 60, whole minutes truncated (150 gives "2分钟"); 60 or less gives "小于1分钟".
	 */
	private String getTimeDescription(int time) {
		String TimeLeft;
		if (time >= 3600) {
			if (time > 3660)
				TimeLeft = String.format("%d小时%d分", time / 3600,
						time / 60 % 60);
			else
				TimeLeft = "1小时";
		} else {
			if (time > 60) {
				TimeLeft = time / 60 + "分钟";
			} else {
				TimeLeft = "小于1分钟";
			}
		}
		return TimeLeft;
	}

	/**
	 * Ignored until initNaviInfo has succeeded. On a successful bind, the remaining distance is
	 * the precomputed distance from the bound point ID to the end, plus the gap from the bound
	 * coordinate to that point.
	 */
	public void setCurPos(TIDataService mBinder, int lons, int lant) {
		if (mStop || !initsuccess)
			return;
		m_poVNaviPosInfo.PositionInfoBind(this, new MapCoordinate(lons, lant));
		if (m_poVNaviPosInfo.isBindOK()) {
			m_nCountFailed = 0;
			m_poVNaviPosInfo.m_nRIDPre = m_poVNaviPosInfo.m_nRID;

			// 到终点还剩长度
			if (m_pCurToEndDis == null) {
				m_nDisLeft = m_nDistance;
			} else {
				int mFirstDis = GisToolSet.GetLonLatDist(
						m_pCoordinates[m_poVNaviPosInfo.m_nPointID],
						m_poVNaviPosInfo.m_bindCoordinate);// 前面到现在位置的距离
				m_nDisLeft = m_pCurToEndDis[(m_poVNaviPosInfo.m_nPointID)]
						+ mFirstDis;

			}

			SetNaviInfo();
			// 更新当前坐标（导航信息算好之后）
			MainInfo.GetInstance().UpdateCar(mBinder,
					m_poVNaviPosInfo.m_bindCoordinate.x,
					m_poVNaviPosInfo.m_bindCoordinate.y);
			MainInfo.GetInstance().AddLog("绑定成功消息发送");
		} else {
			// 绑定失败，可能已偏离路径
			if (mBinder != null)
				mBinder.onChannelPlayerStatusChanged(2002, -1);
			// Status 2002 is sent on every failed bind, but only failures that PositionInfo marks
			// with m_iBindDisEx 120 or as wrong-way count toward offRoad.
			if (m_poVNaviPosInfo.m_iBindDisEx == 120
					|| m_poVNaviPosInfo.bWrongWay) {
				m_nCountFailed++;
			}

		}

	}

	/**
	 * Makes a parsed route the active one; routes without an event link list are rejected. Each
	 * maneuver gets text from its sound codes, a "前方"-prefixed prompt, and its end point's
	 * coordinates. initsuccess and mStop change only after the whole list is built, so setCurPos
	 * waits for it.
	 */
	public void initNaviInfo(ATRoute route) {
		if (route == null || route.links == null || !mbRunning)
			return;

		setRouteLength(route.distLength);
		setTimeLength(route.timeLength);
		m_pCoordinates = route.pos;
		m_nPointsNum = m_pCoordinates.length;
		VNaviDataCalculateDistance(); // 计算到终点距离（实物）
		if (mRouteInfoList != null) {
			mRouteInfoList.clear();
			mRouteInfoList = null;
		}
		mRouteInfoList = new ArrayList<RouteInfo>();
		for (RouteInfo routeInfo : route.routeList) {
			// Returning here leaves initsuccess false, so an instance closed mid-load never starts
			// guidance.
			if (!mbRunning)
				return;
			String naviText = getNaviText(routeInfo.getSoundList());
			routeInfo.setNaviText(naviText);
			routeInfo.setNaviInfo("前方" + naviText);
			routeInfo.setLon(m_pCoordinates[routeInfo.getEndPoint()].x);
			routeInfo.setLat(m_pCoordinates[routeInfo.getEndPoint()].y);
			mRouteInfoList.add(routeInfo);// 所有转路口相关数据
		}
		initsuccess = true;
		mStop = false;

	}

	/**
	 * Codes below 10000 are looked up in VNSoundPlayerRes; larger ones are road names that
	 * parseRoute must already have put in mRoadNameMap.
	 */
	private String getNaviText(int[] soundList) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < soundList.length; i++) {
			if (soundList[i] < 10000) {
				sb.append(VNSoundPlayerRes.getResString(soundList[i]));
			} else {
				sb.append(mRoadNameMap.get(soundList[i]));
			}
		}
		return sb.toString();
	}

	public com.evleria.maplet.MapCoordinate getBindPos() {
		return m_poVNaviPosInfo.m_bindCoordinate;
	}

	public void addRoadName(int key, String value) {

		if (mRoadNameMap == null) {
			mRoadNameMap = new SparseArray<String>();
		}
		mRoadNameMap.put(key, value);
	}

	/**
	 * 1 activates the standard route; 2 activates the recommended one and promotes it to standard.
	 * In both cases the recommended route is dropped, and other IDs change nothing.
	 */
	public void initNaviInfo(int id) {

		// 1：标准路线，2：推荐路线
		switch (id) {
		case 1:
			initNaviInfo(standard);
			recommend = null;
			break;
		case 2:
			initNaviInfo(recommend);
			standard = recommend;
			recommend = null;
			break;
		}

	}

	/**
	 * Replaces the stored standard route; on malformed data the stored route becomes null.
	 */
	public void parseStandardRoute(ByteBuffer myBuffer, TIDataService mBinder) {
		if (standard != null) {
			standard.clean();
			standard = null;
		}

		standard = parseRoute(myBuffer, mBinder);
	}

	public void parseRecommendRoute(ByteBuffer myBuffer, TIDataService mBinder) {
		if (recommend != null) {
			recommend.clean();
			recommend = null;
		}
		recommend = parseRoute(myBuffer, mBinder);
	}

	/**
	 * Reads distance and time ints and a length-prefixed route name. If the next byte is 1, it
	 * reads the maneuver table, the road-name table, the points as int pairs and an optional event
	 * list. A trailing extension carries a traffic-light flag and map/link ID pairs. Negative
	 * counts, no points, maneuver indexes outside the points or an unusable event segment make it
	 * return null via routeDataError.
	 */
	private ATRoute parseRoute(ByteBuffer myBuffer, TIDataService mBinder) {

		ATRoute routeObj = new ATRoute();
		routeObj.distLength = myBuffer.getInt();
		routeObj.timeLength = myBuffer.getInt();
		int nlength = myBuffer.getShort();
		routeObj.route = myBuffer.getUNIString(nlength);

		int nValue = myBuffer.get();
		if (nValue == 1) {// 数据包含路口路由信息
			int nLinkNum = myBuffer.getShort(); // 路口路由信息数量

			for (int i = 0; i < nLinkNum; i++) {
				int snode, enode, emcode;

				snode = myBuffer.getShort();
				enode = myBuffer.getShort();
				emcode = myBuffer.get();

				int nSPNum = myBuffer.get();
				if (nSPNum < 0) {
					return routeDataError(mBinder);
				}
				int[] nSPSpecial = new int[nSPNum];
				for (int j = 0; j < nSPNum; j++) {
					int nValue2 = myBuffer.getInt();// sound&poi
					nSPSpecial[j] = nValue2;
				}
				RouteInfo mRinfo = new RouteInfo();
				mRinfo.setID(emcode);
				mRinfo.setStartPoint(snode);
				mRinfo.setEndPoint(enode);
				mRinfo.setSoundList(nSPSpecial);
				routeObj.addRouteInfo(mRinfo);
			}
			// Road names go into the shared map as they are read, so they remain even if the route
			// is rejected later.
			nLinkNum = myBuffer.getShort(); // 路名数量

			for (int i = 0; i < nLinkNum; i++) {
				int pos;
				String name;
				pos = myBuffer.getInt();
				int nValue2 = myBuffer.get();
				name = myBuffer.getUNIString(nValue2);
				addRoadName(pos, name);
			}

			int nPNum = myBuffer.getShort(); // 该路径的points数量
			if (nPNum <= 0) {
				return routeDataError(mBinder);
			}

			routeObj.pos = new MapCoordinate[nPNum];

			for (int i = 0; i < nPNum; i++) {
				routeObj.pos[i] = new MapCoordinate();

				routeObj.pos[i].x = myBuffer.getInt();
				routeObj.pos[i].y = myBuffer.getInt();
			}
			// Checked because initNaviInfo and the guidance methods use these indexes directly on
			// the point array.
			if (routeObj.routeList != null) {
				for (RouteInfo info : routeObj.routeList) {
					if (info.getStartPoint() < 0 || info.getStartPoint() >= nPNum
							|| info.getEndPoint() < 0
							|| info.getEndPoint() >= nPNum) {
						return routeDataError(mBinder);
					}
				}
			}
			int bEvent = myBuffer.get();
			if (bEvent == 1) {
				int nEvent = myBuffer.getShort();
				List<EvtOffest> evt = new ArrayList<EvtOffest>();
				for (int i = 0; i < nEvent; i++) {
					EvtOffest off = new EvtOffest();
					off.evt = myBuffer.get();
					off.offest = myBuffer.getShort();
					evt.add(off);
				}
				routeObj.links = parseEvtList(routeObj.pos, evt);
			}
			// parseEvtList leaves x and y null for segments outside the point list, and any such
			// segment rejects the whole route.
			for (int i = 0; i < routeObj.links.size(); i++) {
				EvtLinks links = routeObj.links.get(i);
				if (links.x == null || links.y == null) {
					return routeDataError(mBinder);
				}
			}

			routeObj.startx = routeObj.pos[0].x;
			routeObj.starty = routeObj.pos[0].y;

			routeObj.endx = routeObj.pos[routeObj.pos.length - 1].x;
			routeObj.endy = routeObj.pos[routeObj.pos.length - 1].y;
		}
		int nExtend = myBuffer.getShort();
		if (nExtend > 0) {
			routeObj.trafficLight = myBuffer.get();
			nValue = myBuffer.get();
			if (nValue == 1) {// 交通灯信息
				int nLinkNum = myBuffer.getShort();
				if (nLinkNum < 0) {
					return routeDataError(mBinder);
				}
				routeObj.mapid = new int[nLinkNum];
				routeObj.linkid = new int[nLinkNum];
				for (int i = 0, j = 0; i < nLinkNum; i++, j++) {
					routeObj.mapid[j] = myBuffer.getInt();
					routeObj.linkid[j] = myBuffer.getShort();
					// Link IDs arrive as signed shorts and are shifted into 0..65535; e.g. -1
					// becomes 65535.
					if (routeObj.linkid[j] < 0) {
						routeObj.linkid[j] = routeObj.linkid[j] + 0x10000;
					}
				}
			}

			// Skips nExtend - 2 further bytes of the extension block after the reads above.
			myBuffer.skip(nExtend - 2);

		}

		return routeObj;
	}

	/**
	 * Reports status 1022 to the binder when there is one, logs, and returns null so callers can
	 * return its result directly.
	 */
	private ATRoute routeDataError(TIDataService mBinder) {
		if (mBinder != null)
			mBinder.onChannelPlayerStatusChanged(1022, -1);
		MainInfo.GetInstance().AddLog("数据解析异常");
		return null;
	}

	public ATRoute getStandardRoute() {
		return standard;
	}

	public ATRoute getRecommendRoute() {
		return recommend;
	}

	/**
	 * True after two counted bind failures with no successful bind between them, since any success
	 * resets the count.
	 */
	public boolean offRoad() {
		if (m_nCountFailed >= 2) {
			MainInfo.GetInstance().AddLog("offRoad " + m_nCountFailed);
			return true;
		} else {
			return false;
		}
	}

	public NaviInfo getNaviInfo() {

		return mNaviInfo;

	}

	public MapCoordinate getEndCoor() {

		return m_pCoordinates == null ? null : m_pCoordinates[m_pCoordinates.length - 1];

	}

	public int getDisLeft() {

		return m_nDisLeft;

	}

	/**
	 * One event entry: an event code and the point offset where its segment ends.
	 */
	static class EvtOffest {
		int evt, offest;
	}

	/**
	 * 按事件对路线重新分段
	 * 
	 * @param coor
	 *            传入的所有路线经纬度
	 * @param evt
	 *            传入的所有点的事件和偏移量
	 * @return 重新分段后的路线对象数组
	 */
	private List<EvtLinks> parseEvtList(MapCoordinate[] coor,
			List<EvtOffest> evt) {
		if (coor == null || evt == null)
			return null;
		int start = 0, end = 0, size = 0, evt_size = 0;
		List<EvtLinks> res = new ArrayList<EvtLinks>();
		for (int i = 0; i < evt.size(); i++) {
			EvtLinks eLinkObj = new EvtLinks();
			// Codes are made unsigned, except -1, which is kept as is.
			eLinkObj.evtCode = evt.get(i).evt == -1 ? -1 : evt.get(i).evt & 0xFF;

			// Segment i runs from the previous event's offset to this offset + 1, with the first
			// starting at point 0 and the last ending at the final point, so neighbours share
			// points. With 10 points and offsets 3, 6, 9 the segments are points 0-4, 3-7 and 6-9.
			if (i == 0) {
				start = 0;
				end = evt.get(i).offest + 1;
			} else if (i == evt.size() - 1) {
				start = evt.get(i - 1).offest;
				end = coor.length - 1;
			} else {
				start = evt.get(i - 1).offest;
				end = evt.get(i).offest + 1;
			}
			size = end - start + 1;
			evt_size = evt.size() - 1;
			// A single event ending past the last point is clamped to the whole list; e.g. 5
			// points with offset 4 give end 5 and size 6, corrected to 5.
			if (evt_size == 0 && end == coor.length) {
				size = coor.length;
			}
			// Out-of-range segments are still added with null coordinates, and parseRoute treats
			// them as an error.
			if (start < 0 || size < 0 || start + size > coor.length) {
				res.add(eLinkObj);
				continue;
			}
			eLinkObj.x = new int[size];
			eLinkObj.y = new int[size];
			for (int j = 0; j < size; j++) {
				eLinkObj.x[j] = coor[start + j].x;
				eLinkObj.y[j] = coor[start + j].y;
			}
			res.add(eLinkObj);
		}

		return res;
	}
}
