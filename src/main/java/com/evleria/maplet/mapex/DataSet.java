/*
 * Holds six lists of map features: point, polyline and region lists for the map's own data, plus a
 * matching set of three for user-defined features.
 */
package com.evleria.maplet.mapex;

import com.evleria.tools.ArrayList;

/**
 * 地图数据集
 */
public class DataSet
{
	//原有数据队列
	public ArrayList m_pPointList;			//点状要素队列
	public ArrayList m_pPlineList;			//线状要素队列
	public ArrayList m_pRegionList;		//面状要素队列
	
	//用户自定义数据队列
	public ArrayList m_pUsrPointList;			//自定义点状要素队列
	public ArrayList m_pUsrPlineList;			//自定义线状要素队列
	public ArrayList m_pUsrRegionList;			//自定义面状要素队列
	
	public DataSet()
	{
		m_pPointList = new ArrayList(10);
		m_pPlineList = new ArrayList(10);
		m_pRegionList = new ArrayList(10);
		
		m_pUsrPointList = new ArrayList(3);
		m_pUsrPlineList = new ArrayList(3);
		m_pUsrRegionList = new ArrayList(3);
	}
}
