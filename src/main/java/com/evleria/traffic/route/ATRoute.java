/*
 * Holds one planned route: its summary totals, the start and end coordinates, per-segment id
 * arrays, and two lists that the add methods fill, one of links with their event codes and one of
 * turn records.
 */
package com.evleria.traffic.route;

import com.evleria.maplet.MapCoordinate;

import java.util.ArrayList;
import java.util.List;

public class ATRoute {
	public int trafficLight;	//红绿灯个数
	public String route;
	public int distLength;	//总长度
	public int timeLength;	//总时长
	
	public int startx;
	public int starty;
	public int endx;
	public int endy;
	
	
	public int[] linkid;	//路段标识符数组
	public int[] mapid;		//地图标识符数组
	public MapCoordinate[] pos; //坐标点
	
	public List<EvtLinks> links = new ArrayList<EvtLinks>();//线路数据
	public List<RouteInfo> routeList = new ArrayList<RouteInfo>(); //转向数据
	
	public  void   addEvtLink(EvtLinks evtLink)  //添加link路径点
	{
		links.add(evtLink);
	}
	
	/**
	 * Clean sets both lists to null and does not recreate them, so calling addEvtLink or
	 * addRouteInfo afterwards throws NullPointerException.
	 */
	public void clean()   
    {
        if (this.links != null) {
            this.links.clear();
            this.links=null;
        }
        if (this.routeList != null) {
            this.routeList.clear();
            this.routeList=null;
        }
    }
	 
	public void addRouteInfo(RouteInfo routeInfo ) //添加转向信息
    {
		 routeList.add(routeInfo);
    }

}
