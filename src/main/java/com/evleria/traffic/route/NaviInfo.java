package com.evleria.traffic.route;

/**
 * Distances and time are stored as preformatted strings, not numbers.
 */
public class NaviInfo{
	public short		mID;				// 转向图标
	public short		mAngle;				// 角度信息
	public  int 		m_pointID;	//地图对应的点索引	
	
	public  String 		mCurRoadName;			// 行驶路径名称 utf8
	public String 		mNextRoad;				// 下一条路的名称 utf8
	
	public String		mDist2NextRoute;		// 距离下一路线
	public String 		mDist2End;				// 距离目的地	
	
	public  String		m_NaviTime;
}
