/*
 * Geometry helpers on integer map coordinates. They compute cheap approximate distances for screen
 * checks, the point-to-segment distance with its foot point, the summed length of a polyline, and
 * compass bearings with the angle between two lines. All methods are static and share no state.
 * The MapCoordinate overloads and the raw-int overloads compute the same results.
 */
package com.evleria.traffic.route;

import com.evleria.maplet.MapCoordinate;

public class GisToolSet {

	// 近似距离取法 用于屏幕判断 不用于精确取值 以降低运算复杂度
	public static int GetLonLatDist(MapCoordinate coor1, MapCoordinate coor2) {

		// Taking the larger axis plus half the smaller approximates the Euclidean length without a
		// square root: dlon 10 and dlat 4 give 12, against an exact value of about 10.8.
		int dlon = Math.abs(coor1.x - coor2.x) / 37;
		int dlat = Math.abs(coor1.y - coor2.y) / 33;

		return dlon > dlat ? (dlon + dlat / 2) : (dlat + dlon / 2);
	}

	// 近似距离取法 用于屏幕判断 不用于精确取值 以降低运算复杂度
	public static int GetLonLatDist(int X1, int Y1, int X2, int Y2) {

		int dlon = Math.abs(X1 - X2) / 37;
		int dlat = Math.abs(Y1 - Y2) / 33;

		return dlon > dlat ? (dlon + dlat / 2) : (dlat + dlon / 2);
	}

	// 计算点到线段的最短距离 以及点在线段上的垂足
	// px,py为点坐标 sx,sy,ex,ey为线段起点及终点坐标
	public static double GetPointLineDist(int px, int py, int sx, int sy,
			int ex, int ey, MapCoordinate res) {
		double r, s;

		if (sx == ex && sy == ey) {
			res.x = sx;
			res.y = sy;
			return Math.sqrt((double) (px - sx) * (px - sx) + (double) (py - sy) * (py - sy));
		}

		// r is where the point projects along the segment, with 0 at the start and 1 at the end;
		// values outside that range clamp the foot to the nearer endpoint.
		r = ((double) (px - sx) * (ex - sx) + (double) (py - sy) * (ey - sy))
				/ ((double) (ex - sx) * (ex - sx) + (double) (ey - sy) * (ey - sy));
		if (r <= 0) {
			res.x = sx;
			res.y = sy;
			return Math.sqrt((double) (px - sx) * (px - sx) + (double) (py - sy) * (py - sy));
		} else if (r >= 1) {
			res.x = ex;
			res.y = ey;
			return Math.sqrt((double) (px - ex) * (px - ex) + (double) (py - ey) * (py - ey));
		}

		res.x = (int) ((ex - sx) * r) + sx;
		res.y = (int) ((ey - sy) * r) + sy;

		// The perpendicular distance is the cross product divided by the segment length; the
		// earlier branches guarantee that length is non-zero.
		s = Math.sqrt(((double) (sy - py) * (ex - sx) - (double) (sx - px) * (ey - sy))
				* ((double) (sy - py) * (ex - sx) - (double) (sx - px) * (ey - sy))
				/ ((double) (ex - sx) * (ex - sx) + (double) (ey - sy) * (ey - sy)));

		return s;

	}

	// 同上, 垂足写入 res[0], res[1]
	public static double GetPointLineDist(int px, int py, int sx, int sy,
			int ex, int ey, int[] res) {
		MapCoordinate foot = new MapCoordinate();
		double dist = GetPointLineDist(px, py, sx, sy, ex, ey, foot);
		res[0] = foot.x;
		res[1] = foot.y;
		return dist;
	}

	// / <summary>
	// / 获取路径从起点索引到终点索引的距离 使用的是近似算法
	// / </summary>
	// / <param name="StartPos">起点索引</param>
	// / <param name="EndPos">终点索引</param>
	// / <returns>返回近似距离</returns>
	public static int GetPointDistance(MapCoordinate[] pCoordinates, int StartPos,
			int EndPos) {
		int nRes = 0;
		if (pCoordinates != null) {

			// This reads index i+1, so EndPos must be no greater than length minus 1; when
			// StartPos is at least EndPos the result is 0.
			for (int i = StartPos; i < EndPos; i++) {
				nRes += GetLonLatDist(pCoordinates[i], pCoordinates[i + 1]);
			}

			return nRes;
		}

		return 0;
	}

public static double getAngleToNorth(double x, double y){
	
	    double res = 0;   
	    double len = Math.sqrt(x*x + y*y);
	    if(len!=0) {
	        // acos gives 0 to 180 degrees counterclockwise from the x axis, and y < 0 mirrors it.
	        // Then 90 - res turns this into a clockwise bearing from north. For example (0,1)
	        // gives 90 and then 0, while (1,0) gives 0 and then 90. A zero vector returns 0.
	        res = Math.acos(x/len)*180/Math.PI;
	        // res is acos result , so if y is < 0 , then the angleToNorth is 360 - res
	        if( y < 0 ){
	            res = 360 - res;
	        }
	        // make 90 degree to north is 0 angle to north
	        res = 90-res;
	        res += 360;
	        res %= 360;
	    }
	    return res;	 
}

// 计算直线与正北的夹角 0~360 顺时针计算 点1为中心点，点2在顺时针方向 以度为单位
	public static double GetLineAngle(MapCoordinate pos1, MapCoordinate pos2){
		// The integer division truncates toward zero before the conversion to double, so an x
		// offset of 4 becomes 0.
		return getAngleToNorth((pos2.x - pos1.x) / 5, (pos2.y - pos1.y) / 4);
	}
	
	
	public static double GetLineAngle(int nX1, int nY1, int nX2, int nY2)
	{
		return getAngleToNorth((nX2 - nX1) / 5, (nY2 - nY1) / 4);
	}

	// 计算两条直线的夹角，即Pos3->Pos4与Pos2->Pos1方向角之差 任一点为空时返回180
	public static double Get2LineAgle(MapCoordinate Pos1, MapCoordinate Pos2,
			MapCoordinate Pos3, MapCoordinate Pos4) {
		double iAngle = 180;

		if (Pos1 == null || Pos2 == null || Pos3 == null || Pos4 == null)
			return iAngle;

		double iAngle1 = GetLineAngle(Pos3, Pos4);
		double iAngle2 = GetLineAngle(Pos2, Pos1);

		// Both bearings lie in [0,360), so adding 360 keeps the value positive before the modulo:
		// 30 minus 350 gives 40.
		iAngle = (iAngle1 - iAngle2 + 360) % 360;

		if (iAngle < 0)
			iAngle += 360;

		return iAngle;
	}

}
