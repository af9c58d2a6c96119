/*
 * Moves a map view from a start to an end position over a fixed duration, covering longitude,
 * latitude, zoom, north angle and 3D tilt angle. The constructor works out the start-to-end
 * difference once. startNow records the clock time. After that, each getInterpolation call fills
 * the caller's coordinate from the elapsed fraction, shaped by the Interpolator. It returns false
 * before startNow and once the duration has passed, and getEnd then supplies the final values.
 */
package com.evleria.maplet.mapex;

import android.view.animation.Interpolator;

/**
 * 地图动画
 */
public class MapAnimator 
{
	public static final int ANITYPE_FOCUS = 1;
	public static final int ANITYPE_ZOOM  = 2;
	public static final int ANITYPE_NANGLE = 4;
	public static final int ANITYPE_DANGLE = 8;
	public static final int ANITYPE_ALL = ANITYPE_FOCUS|ANITYPE_ZOOM|ANITYPE_NANGLE|ANITYPE_DANGLE;  
	
	static class MapAnimatCoordinate
	{
		float m_iLon;
		float m_iLat;
		float m_iZoom;
		float m_iNAngle;
		float m_i3DAngle;
		
		public MapAnimatCoordinate()
		{			
		}
		
		public MapAnimatCoordinate( float lon,float lat, float zoom, float nangle, float dangle )
		{
			m_iLon = lon;
			m_iLat = lat;
			m_iZoom = zoom;
			m_iNAngle = nangle;
			m_i3DAngle = dangle;
		}

		public MapAnimatCoordinate( MapAnimatCoordinate other )
		{
			m_iLon = other.m_iLon;
			m_iLat = other.m_iLat;
			m_iZoom = other.m_iZoom;
			m_iNAngle = other.m_iNAngle;
			m_i3DAngle = other.m_i3DAngle;
		}
	}
	
	MapAnimatCoordinate start;		//动画起始坐标
	MapAnimatCoordinate end;		//动画终止坐标				
	MapAnimatCoordinate delta;		//动画期间差
	
	boolean m_bFocusZoom;						//焦点移动缩放模式
	float 	m_fFocusZoom;						//焦点移动缩放系数
	
	long	m_iDuration;						//动画时间
	Interpolator m_Iter;						//动画推子
	boolean m_bStarted;							//已开始
	long	m_iStartTime;						//开始时间
	int	m_iAniType;								//动画类型			
	
	public MapAnimator( MapAnimatCoordinate startCoor, 
					    MapAnimatCoordinate endCoor, 
						long duration,
						Interpolator interpolator,
						int	animType,
						boolean bFocusZoom )
	{
		start = startCoor;
		end = endCoor;

		//delta = end - start
		float deltaangle = (endCoor.m_iNAngle - startCoor.m_iNAngle) % 360.0f;  
		if (  deltaangle > 180.0f )
		{
			deltaangle -= 360.0f;
		}
		else if (  deltaangle < -180.0f ) 
		{
			deltaangle += 360.0f;
		}
		
		delta = new MapAnimatCoordinate( endCoor.m_iLon - startCoor.m_iLon,
										 endCoor.m_iLat - startCoor.m_iLat,
										 endCoor.m_iZoom - startCoor.m_iZoom,
										 deltaangle,
										 endCoor.m_i3DAngle - startCoor.m_i3DAngle ); 
	
		//确定是否启用焦点移动缩放
		if( bFocusZoom && delta.m_iZoom == 0.0f )
		{
			m_bFocusZoom = true;
			m_fFocusZoom = (float)Math.sqrt( delta.m_iLon * delta.m_iLon + delta.m_iLat *  delta.m_iLat ) / 1000.0f;
		}
		
		m_iDuration = duration;
		m_bStarted = false;			
		m_Iter = interpolator;		
		m_iAniType = animType;
	}
	
	//开始动画
	public void startNow()
	{
		m_bStarted = true;		
		m_iStartTime = System.currentTimeMillis();		
	}
	
	//记录插值
	public boolean getInterpolation( MapAnimatCoordinate res )
	{
		boolean result = false;
		
		if( m_bStarted )
		{
			float iElipsTime = System.currentTimeMillis() -  m_iStartTime; 
			// Once time is up, res is left untouched and false is returned, so the caller must
			// take the final position from getEnd.
			if( iElipsTime >= m_iDuration )
			{
				m_bStarted = false;
			}
			else
			{
				//当前已进行动画的百分比			
				iElipsTime = iElipsTime / m_iDuration;
				iElipsTime = m_Iter.getInterpolation( iElipsTime );
				
				//动画插值				 
				res.m_iLon = start.m_iLon + delta.m_iLon * iElipsTime;
				res.m_iLat = start.m_iLat + delta.m_iLat * iElipsTime;
				res.m_iZoom = start.m_iZoom + delta.m_iZoom * iElipsTime;
				// The angle is not wrapped, so 350 plus a 20 turn ends at 370.
				res.m_iNAngle = start.m_iNAngle +  delta.m_iNAngle * iElipsTime;
				res.m_i3DAngle = start.m_i3DAngle + delta.m_i3DAngle * iElipsTime;
				
				//焦点移动缩放动画
				if( m_bFocusZoom )
				{
					//动画Zoom插值
					if( iElipsTime < 0.5 )
					{
						res.m_iZoom = start.m_iZoom + ( m_fFocusZoom ) * iElipsTime;
					}
					else
					{
						res.m_iZoom = start.m_iZoom + ( 1.0f - iElipsTime ) * m_fFocusZoom;
					}
				}
				
				result = true;
			}
		}
		
		return result;
	}
	
	public void getEnd( MapAnimatCoordinate coor )
	{
		coor.m_iLon		= end.m_iLon;
		coor.m_iLat		= end.m_iLat;
		coor.m_iZoom	= end.m_iZoom;
		coor.m_iNAngle	= end.m_iNAngle;
		coor.m_i3DAngle	= end.m_i3DAngle;
	}
}
