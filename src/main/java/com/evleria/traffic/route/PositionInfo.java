/*
 * Matches each GPS fix onto a navigation route polyline and keeps the matching state between
 * fixes. PositionInfoBind resumes scanning from the previously bound segment and point, projects
 * the fix onto each edge, and records the closest projection within m_iBindDis. It also sets
 * m_nBindStatus, bWrongWay and the distance-to-end states. detRouteDir and computeDistance decide
 * how far back-tracking along a sharp turn may go, and isBindOK reports whether the last pass
 * found a match. PositionInfoReset must run before a new route so the next bind starts at segment
 * 0.
 */
package com.evleria.traffic.route;

import com.evleria.maplet.MapCoordinate;
import com.evleria.traffic.service.MainInfo;

public class PositionInfo
{
	/**
	 * Recomputed at the end of each completed bind pass, and true only while the extended
	 * first-bind threshold is active and no edge came that close.
	 */
	public boolean 	bWrongWay;
	/**
	 * Five-slot histories of GPS and bind points; computeDistance sums hops across all slots,
	 * getBindstate reads slot 0, and PositionInfoReset replaces every slot.
	 */
	public MapCoordinate[] 	m_GpsCoordinate = null;
	public MapCoordinate[] 	m_PreBindCoordinate = null;
	public  int				m_nPointID			;//自车位置在路线上的第几个点
	short 			m_nRID;				//自车位置的路段序号
	int				m_nLength;			//自车位置在路线上的距离
	short			m_nRIDNext;
	RouteInfo		m_poRoute;
	/**
	 * Codes set in this class: 0 after reset, 33 while binding, 16 same segment, 20 later segment,
	 * 32 no match, 24 arrived, 25 jumped two or more segments, 26 within 100 m of the end.
	 */
	byte 			m_nBindStatus;
	short			m_nRIDPre;	
	short			m_high;	
	public  MapCoordinate 	m_currCoordinate = new MapCoordinate();	//GPS
	public  MapCoordinate		m_bindCoordinate = new MapCoordinate();	//绑定点坐标
	public  int 			m_nCurRouteId;		//当前路段ID,从0开始
	boolean 		m_bPaused;			//GPS是否暂停
	short 			m_curAngle;
	short 			m_nextAngle;
	short 		    m_angle; 			//拐向角度

	int 			m_pathDistanceNavi; //路径上的距离
	int[] 			m_pathPoint;
	int 			m_ipathindex; 
	
	public short 			getRID()
	{
		return m_nRID;
	}
	MapCoordinate siveBindCoordinate = null;
	MapCoordinate siveGPSCoordinate  = null;
	private final static int MAXTYPE = 5;
	int bindDistance = 0;
	int[] gpsDistance = null;
	int[] gpsBindDistance = null;
	/**
	 * m_iBindDis，可绑定的最大距离
	 */
	int 			m_iBindDis;
	
	/**
	 * m_iBindDisEx，判断偏航的绑定距离
	 */
	public int m_iBindDisEx;
	
	/** 是否为首次绑定 */
	public boolean bFirstBind;
	
	/** 纠错连线的终点 */
	public int m_UrlLon;
	/**
	 * Used only on the first bind, and only when both it and m_UrlLon are nonzero.
	 */
	public int m_UrlLat;
	/**
	 * The arrays are allocated before PositionInfoReset because reset writes into every slot;
	 * m_iBindDis and bFirstBind are set afterwards because reset leaves them unset.
	 */
	public PositionInfo()
	{
		siveBindCoordinate = new MapCoordinate();
		siveGPSCoordinate = new MapCoordinate();
		m_GpsCoordinate = new MapCoordinate[MAXTYPE];
		m_PreBindCoordinate = new MapCoordinate[MAXTYPE];
		gpsBindDistance = new int[MAXTYPE];
		for(int i=0;i<MAXTYPE;i++)
		{
			m_GpsCoordinate[i] = new MapCoordinate();
			m_PreBindCoordinate[i] = new MapCoordinate();
		}
		PositionInfoReset();
		m_nCurRouteId		= 0;
		m_pathDistanceNavi  = 0;
		m_pathPoint			= new int[3];
		m_ipathindex		= 0;
		m_iBindDis			= 120;
		bWrongWay = false;
		bFirstBind= true;
		m_UrlLon  = 0;
		m_UrlLat  = 0;
	}
	public void PositionInfoBind(NaviRouteInfo naviRouteInfo, MapCoordinate gps)
	{
		int nCount = naviRouteInfo.getRouteInfoList().size();
		MapCoordinate[] pCoordinate = naviRouteInfo.m_pCoordinates;
		int pCount = naviRouteInfo.m_nPointsNum;
		int nDisMin = 256;
		//真实偏航距离
		int nRealDisMin = -1;
		// Any recorded match overwrites this with 16 or 20, so 33 survives only when nothing
		// matched and is then replaced by 32.
		m_nBindStatus = 33;
		// PositionInfoReset leaves -1 here; clamping makes the scan start at segment 0.
		if (this.m_nRID < 0) {
			this.m_nRID = (short)0;
		}
		int nCountT = -1;
		int nDisTemp;
		int nOldPid = this.m_nPointID;
		int nOldRid = this.m_nRID;
		MapCoordinate newCoor = new MapCoordinate();
		MapCoordinate preCoor = new MapCoordinate();
		// Copied before the loop because the loop overwrites m_bindCoordinate when it finds a
		// closer match.
		preCoor.x = this.m_bindCoordinate.x;
		preCoor.y = this.m_bindCoordinate.y;
		this.m_currCoordinate.x = gps.x;
		this.m_currCoordinate.y = gps.y;
		// 设定绑定点
		int angle = 0;
		boolean bindPose = false;
		boolean back = false;
		int distance = 0;

		// detRouteDir reads the point before pointID, so it only runs once the previous match is
		// past the route's first few points.
		if (nOldPid>2 && nOldPid<pCount-1) {
			angle = this.detRouteDir(pCoordinate, nOldPid, preCoor, pCount,100);
			bindPose = this.computeDistance();
		}
		// A heading change between 60 and 300 degrees within 100 m ahead counts as a turn-back,
		// which caps how far past it the scan may go.
		if (60 < angle && angle < 300) {
			back = true;
		}
		//从RID开始
		for (int i = nOldRid; i < nCount; ++i)
		{
			RouteInfo poRoute =naviRouteInfo.getRouteInfoList().get(i);
			if (null == poRoute){ continue; }
			//从POINTID-1开始
			int nStart = poRoute.getStartPoint();
			int nStop = poRoute.getEndPoint();
			// Skips edges behind the previous match: with nOldPid 7, scanning starts at edge 6,
			// which runs from point 6 to point 7.
			if (nStart+1<nOldPid) {nStart = nOldPid - 1;}
			if (i+1>nCount) { --nStop; }
			//分段处理
			for (int m = nStart; m < nStop; ++m)
			{
				newCoor.x = 0;
				newCoor.y = 0;
				try{
					if (back && !bindPose) {
						// On the edge holding the previous bind point, the projection uses that
						// point as the start, so only the part ahead of it can match.
						if (m== nOldPid-1) {
							GisToolSet.GetPointLineDist(gps.x, gps.y, preCoor.x, preCoor.y, pCoordinate[m+1].x , pCoordinate[m+1].y, newCoor);
							distance = GisToolSet.GetLonLatDist(preCoor, pCoordinate[m+1]);
						}else {
							GisToolSet.GetPointLineDist(gps.x, gps.y, pCoordinate[m].x , pCoordinate[m].y, pCoordinate[m+1].x , pCoordinate[m+1].y, newCoor);
							distance += GisToolSet.GetLonLatDist(pCoordinate[m], pCoordinate[m+1]);
						}
					}else {
						if (m== nOldPid-1) {
							GisToolSet.GetPointLineDist(gps.x, gps.y, preCoor.x, preCoor.y, pCoordinate[m+1].x , pCoordinate[m+1].y, newCoor);
						}else {
							GisToolSet.GetPointLineDist(gps.x, gps.y, pCoordinate[m].x , pCoordinate[m].y, pCoordinate[m+1].x , pCoordinate[m+1].y, newCoor);
						}
					}

				}catch (Exception e) {
					MainInfo.GetInstance().AddLog(e);
					return;
				}
				nDisTemp = GisToolSet.GetLonLatDist(gps, newCoor);
				
				getBindstate(gps, newCoor);		
				
				//首次绑定时根据纠错连线终点计算判断偏航的距离
				if(bFirstBind)
				{
					// Example: if the first projection lies 300 m from the correction end point,
					// the off-route threshold becomes 420 m; without an end point it stays 120 m.
					if(m_UrlLon !=0 && m_UrlLat != 0)
					{
						MapCoordinate firstCoor = new MapCoordinate(m_UrlLon, m_UrlLat);
						m_iBindDisEx = GisToolSet.GetLonLatDist(firstCoor, newCoor);
						m_iBindDisEx = m_iBindDisEx + 120;					
					}
					else
					{
						m_iBindDisEx = 120;
					}
					bFirstBind = false;
					MainInfo.GetInstance().AddLog("首次绑定距离: "+m_iBindDisEx+" "+ m_UrlLon+" "+m_UrlLat+" " + newCoor.x+ " "+newCoor.y);
				}
				if( -1 == nRealDisMin )
				{
					nRealDisMin = nDisTemp;
				}
				else if( nDisTemp < nRealDisMin )
				{
					nRealDisMin = nDisTemp;
				}
				// Once any edge comes within 120 m, the threshold drops back to 120, which turns
				// off wrong-way detection.
				if(nDisTemp<120)
				{
					m_iBindDisEx = 120;
				}
				//如果匹配点和GPS点的距离小于可绑定距离，则记录最近的绑定点
				if (m_iBindDis > nDisTemp){
					// A tie replaces the best match, so the later edge wins. The inner scan stops
					// once the distance rises again after a match under 16 m.
					if (nDisMin < nDisTemp){
						if(nDisMin < 16 || (distance>100 && back &&!bindPose)){break;	}
					}
					else
					{
						nDisMin = nDisTemp;
						nCountT = 0;
						this.m_bindCoordinate.x = newCoor.x;
						this.m_bindCoordinate.y = newCoor.y;
						this.m_nPointID = m+1;
						this.m_nRID = (short)(i);
						if(i==nCount-1)this.m_nRIDNext = (short)(i);
						else this.m_nRIDNext = (short)(i+1);
						this.m_poRoute = poRoute;
						this.m_nCurRouteId = i;
						if(nOldRid == i)
						{
							this.m_nBindStatus = 16;
							
						}else if(nOldRid<i)
						{
							this.m_nBindStatus = 20;
						}
					}
				}
			}
			// A match under 16 m ends the scan after the current segment, as does back-tracking
			// more than 100 m past a turn-back.
			if(nDisMin<16 && (16 == this.m_nBindStatus ||20 == this.m_nBindStatus)) break;	
			else if(distance>100 && back && !bindPose)break;
			// This counts segments since the last new best. It reads 1 after the matching segment,
			// so three more segments are scanned, or four when bindPose holds.
			if(nCountT>=0)
			{
				++nCountT;
				if(bindPose ?(nCountT>4):(nCountT>3))
				{
					break;	
				}
			}
		}
		//判断是否出现偏航
		if( (120 != m_iBindDisEx && nRealDisMin > m_iBindDisEx) /* 偏离的距离大于纠错连线的距离 */)
		{
			// Example: threshold 420 m and nearest edge 500 m away gives true; with the threshold
			// at 120 it is always false.
			bWrongWay = true;
		}
		else
		{
			bWrongWay = false;
		}

		// nDisMin still holds its starting value of 256, so no edge came within m_iBindDis.
		if (256 == nDisMin)
		{
			this.m_nBindStatus = 32;
		}else{
			// 设定到达终点状态
			int nNum = 3;
			int nDis = 50;
			// With 10 points, nNum is 3, so only point IDs 7 and up are checked against the 50 m
			// arrival radius. With 3 points, nNum becomes 2.
			if ( naviRouteInfo.m_nPointsNum <= nNum){
				nNum = naviRouteInfo.m_nPointsNum - 1;
			}
			if(this.m_nPointID>=naviRouteInfo.m_nPointsNum-nNum)
			{
				int nDisEnd = GisToolSet.GetLonLatDist(m_currCoordinate,
							pCoordinate[naviRouteInfo.m_nPointsNum-1]);
				if(nDis>nDisEnd)
				{
					this.m_nBindStatus = 24;
				}
			}
		}
		if (this.isBindOK()){
			// 计算距终点距离（暂用直线距离）
			int iDistance = GisToolSet.GetLonLatDist(pCoordinate[naviRouteInfo.m_nPointsNum-1], m_bindCoordinate);
			// Near the end the straight line can understate the rest of the trip, so the distance
			// is summed along the remaining route edges instead.
			if(naviRouteInfo.m_nDisLeft>=100 && iDistance<100){
				iDistance = GisToolSet.GetLonLatDist(m_bindCoordinate, pCoordinate[this.m_nPointID]);
				for (int j = this.m_nPointID; j < naviRouteInfo.m_nPointsNum-1; j++){
					iDistance += GisToolSet.GetLonLatDist(pCoordinate[j], pCoordinate[j+1]);
				}
			}
			if (0==m_high) ++m_high;
			// 偏航
			if (m_nRID - m_nRIDPre >= 2){
				this.m_nBindStatus = 25;
			}else{
				if (iDistance < 100){
					this.m_nBindStatus = 26;
				}
				// Arrival requires being on one of the last two segments as well as within 50 m.
				if(m_nRID>=nCount-2 && iDistance<50)
				{
					this.m_nBindStatus = 24;
				}
			}
		}
	}
	public void PositionInfoSetPause(boolean bPause)
	{
		m_bPaused = bPause;
	}
	/**
	 * Clears the match so the next bind restarts at segment 0, point 0, and skips the turn-back
	 * check.
	 */
	public void PositionInfoReset()
	{
		m_nBindStatus = 0;
		m_nRID		  = -1;
		m_nRIDPre	  = 0;
		m_high        = 0;
		m_poRoute	  = null;
		m_currCoordinate.x = -1;
		m_currCoordinate.y = -1;
		m_bindCoordinate.x = -1;
		m_bindCoordinate.y = -1;
		m_nLength = 0;
		m_nPointID= 0;
		m_nRIDNext= 0;
		m_bPaused = false;
		m_angle = 0;
		m_curAngle = 0;
		m_nextAngle = 0;
		
		m_ipathindex = 0;
		m_pathDistanceNavi = 0;
		m_pathPoint = new int[3];
		for(int i=0;i < MAXTYPE;i++){
			m_GpsCoordinate[i] = new MapCoordinate();
			m_PreBindCoordinate[i] = new MapCoordinate();
		}
	}
	
	/**
	 * Returns true when the GPS point and the bind point have moved within 5 m of each other since
	 * slot 0, and their separation has changed by 5 m or less.
	 */
	public boolean getBindstate(MapCoordinate gpscoor, MapCoordinate newBindCoor){
		boolean state = false;
		if (m_GpsCoordinate[0] != null && m_PreBindCoordinate[0] != null) {
			int tempGpsDis = GisToolSet.GetLonLatDist(m_GpsCoordinate[0], gpscoor);
			int tempBindDis = GisToolSet.GetLonLatDist(m_PreBindCoordinate[0], newBindCoor);
			//当前GPS点与绑定点的距离
			int tempGpsBindDis = GisToolSet.GetLonLatDist(gpscoor, newBindCoor);
			//GPS点与绑定点的移动距离之差及偏离距离之差都在5米以内
			if((Math.abs(tempGpsDis - tempBindDis)<=5) && (Math.abs(gpsBindDistance[0] - tempGpsBindDis)<=5)){
				state = true;
			}
		}
		return state;
	}
	
	/**
	 * Walks forward from the bind point while less than Dis has been covered and returns the first
	 * heading change between consecutive edges that falls between 45 and 315 degrees, or 0. It
	 * also leaves the last edge headings in m_curAngle and m_nextAngle.
	 */
	public short detRouteDir(MapCoordinate[] RouteCoordinate, int pointID, MapCoordinate bindCoordinate, int count, int Dis){
		// 计算绑定点前方限定距离内路线的转向角度
		short anglez = 0;
		
		int  dis=GisToolSet.GetLonLatDist(bindCoordinate, RouteCoordinate[pointID]);
		// 判断正在行驶道路前后道路点的方向角
		for (int p = pointID; p < count - 2 && dis < Dis; p++)
		{
			dis += GisToolSet.GetLonLatDist(RouteCoordinate[p], RouteCoordinate[p + 1]);

			m_curAngle  = (short)GisToolSet.GetLineAngle(RouteCoordinate[p - 1], RouteCoordinate[p]); 
			m_nextAngle = (short)GisToolSet.GetLineAngle(RouteCoordinate[p], RouteCoordinate[p + 1]); 
			//角度差在45-315度之间时视为转向
			short temp = (short)(m_curAngle - m_nextAngle);
			// Example: previous edge heading 270 and next heading 90 gives 180, a reversal. A
			// previous heading of 10 and a next heading of 100 gives -90 and is ignored.
			if (temp>45 && temp<315) {
				anglez = temp;
				break;
			}
		}
		return anglez;
	}
	
	/**
	 * Finds the point the given distance ahead along the route from bindCoordinate and projects
	 * the GPS point onto the stretch leading to it. Along the way it keeps the closest projection
	 * and moves m_nPointID to its edge. If the loop never runs, it returns an unset coordinate.
	 */
	public MapCoordinate ComputeBindPoint(MapCoordinate bindCoordinate,MapCoordinate gpsCoor, int distance, MapCoordinate[] RouteCoordinate, int pointID, int count)
	{
		int mindis;
		int pointCount;
		int Distance ;
		int n ;
		MapCoordinate CurBindPoint = new MapCoordinate();
		MapCoordinate CurPoint = new MapCoordinate(); 
		CurPoint.x = 0;
		CurPoint.y = 0;
		Distance = 0;
		mindis = 0;
		pointCount =pointID;
		MapCoordinate newCoor = new MapCoordinate();
		newCoor.x = 0;
		newCoor.y = 0;
		int dis;
		int tempdis;

		for(n= pointCount-1; n< count-1; n++)
		{
			if(n <pointCount)//第一段以绑定点为起点
			{
				Distance = GisToolSet.GetLonLatDist(bindCoordinate, RouteCoordinate[n+1]);
				if (Distance >= distance )
				{
					// Linear interpolation: 30 m ahead on a 120 m edge lands a quarter of the way
					// from the bind point toward the next route point.
					newCoor.x =bindCoordinate.x + (RouteCoordinate[n+1].x - bindCoordinate.x) *distance/GisToolSet.GetLonLatDist(bindCoordinate, RouteCoordinate[n+1]);
					newCoor.y =bindCoordinate.y + (RouteCoordinate[n+1].y - bindCoordinate.y) *distance/GisToolSet.GetLonLatDist(bindCoordinate, RouteCoordinate[n+1]);
					GisToolSet.GetPointLineDist(gpsCoor.x, gpsCoor.y, bindCoordinate.x, bindCoordinate.y, newCoor.x, newCoor.y, CurPoint);
					CurBindPoint.x = CurPoint.x;
					CurBindPoint.y = CurPoint.y;
					break;//在第一段中找到了
				}else{
					GisToolSet.GetPointLineDist(gpsCoor.x, gpsCoor.y, bindCoordinate.x,bindCoordinate.y, RouteCoordinate[n+1].x, RouteCoordinate[n+1].y,CurPoint);
					mindis = GisToolSet.GetLonLatDist(gpsCoor, CurPoint);
					CurBindPoint.x = CurPoint.x;
					CurBindPoint.y = CurPoint.y;
				}
			}else
			{
				// Remaining distance to cover, taken before this edge's length is added.
				dis = distance -Distance;
				Distance += GisToolSet.GetLonLatDist(RouteCoordinate[n], RouteCoordinate[n+1]);
				// 如果累加已经大于距离，则判断是那一段,点在那个线段上
				if (Distance >= distance  )
				{
					newCoor.x =RouteCoordinate[n].x + ( RouteCoordinate[n+1].x- RouteCoordinate[n].x)*dis/GisToolSet.GetLonLatDist(RouteCoordinate[n], RouteCoordinate[n+1]);
					newCoor.y =RouteCoordinate[n].y + ( RouteCoordinate[n+1].y -RouteCoordinate[n].y)*dis/GisToolSet.GetLonLatDist(RouteCoordinate[n], RouteCoordinate[n+1]);
					GisToolSet.GetPointLineDist(gpsCoor.x, gpsCoor.y, RouteCoordinate[n].x,RouteCoordinate[n].y, newCoor.x, newCoor.y, CurPoint);
					tempdis = GisToolSet.GetLonLatDist(gpsCoor, CurPoint);
					// The target edge ends the walk whether or not its projection beats the
					// closest one so far.
					if(tempdis < mindis)
					{
						m_nPointID = n+1;
						
						CurBindPoint.x = CurPoint.x;
						CurBindPoint.y = CurPoint.y;
					}
					break;
				}
				else{//如果CurPoint没在第一段，计算GPS点和该绑定点的距离，并记录下来
					GisToolSet.GetPointLineDist(gpsCoor.x, gpsCoor.y, RouteCoordinate[n].x,RouteCoordinate[n].y, RouteCoordinate[n+1].x, RouteCoordinate[n+1].y,CurPoint);
					tempdis = GisToolSet.GetLonLatDist(gpsCoor, CurPoint);
					if(tempdis < mindis)
					{
						mindis = tempdis;
						m_nPointID = n+1;
						CurBindPoint.x = CurPoint.x;
						CurBindPoint.y = CurPoint.y;
					}
				}
			}
		}	
		return CurBindPoint;
	}
	/**
	 * Only status 32 counts as unbound; every other code, including 33, returns true.
	 */
	public boolean isBindOK(){
		if (32 == this.m_nBindStatus){
			return false;
		}else{
			return true;
		}
	}
	//根据最近几个绑定点和GPS点的移动距离判断是否可记掉头动作
	public boolean computeDistance(){
		int b_PointDis = 0;
		int g_PointDis = 0;
		for(int i = 1; i<MAXTYPE; i++){
			// A slot counts when either its bind or GPS x exceeds 1, which skips slots that hold
			// no point.
			if(m_PreBindCoordinate[i].x > 1 || m_GpsCoordinate[i].x >1){
				b_PointDis += GisToolSet.GetLonLatDist(m_PreBindCoordinate[i-1], m_PreBindCoordinate[i]);
				g_PointDis += GisToolSet.GetLonLatDist(m_GpsCoordinate[i-1], m_GpsCoordinate[i]);
			}
		}
		// True only when the bind point moved at most 2 m while the GPS moved at least 15 m, for
		// example 0 m against 40 m.
		if(b_PointDis > 2 || g_PointDis<15) return false;
		return true;
	}
}
