/*
 * Plain data holder for one guidance arrow: where it starts on the route, plus its control points
 * and their heights.
 */
package com.evleria.traffic.route;

import com.evleria.maplet.MapCoordinate;

public class Arrow
{
    public int mIndex; //箭头的起始点在路径中的索引 
    public int mRouteIndex; //箭头的起始点在路段中的索引码 
    public int[] mHigh; //箭头的高度
    public MapCoordinate[] mLonLat;// 箭头控制点的数组
}
