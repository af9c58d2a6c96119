/*
 * Holds the data for one route step: navigation text and info, a direction id, the turn point's
 * integer longitude and latitude, the distance to the next point, start and end point numbers, and
 * a sound list. RouteBookDlg reads the navigation text, the id (mapped to an icon through
 * NaviDirRes) and the distance.
 */
package com.evleria.traffic.route;

public class RouteInfo
{
    private String mNaviText;
    private String mNaviInfo;
    /**
     * resetRouteBook passes this id to NaviDirRes.getResID to pick the row icon.
     */
    private int mID;
    private int mLon;      //转向点经度
    private int mLat;      //转向点纬度
    /**
     * resetRouteBook reads this value from entry i+1 to label entry i.
     */
    private int mDist2NextPoint; //自身到下一转向点的距离(m)
    private int mStartPoint;//转向点起点编号
    private int mEndPoint;//转向点终点编号
    /**
     * Stored and returned by reference; setSoundList does not copy the array.
     */
    private int[] mSoundList;

    public String getNaviText()
    {
        return mNaviText;
    }

    public void setNaviText(String mNaviText)
    {
        this.mNaviText = mNaviText;
    }

    public String getNaviInfo()
    {
        return mNaviInfo;
    }

    public void setNaviInfo(String mNaviInfo)
    {
        this.mNaviInfo = mNaviInfo;
    }

    public int getID()
    {
        return mID;
    }

    public void setID(int mID)
    {
        this.mID = mID;
    }

    public int getLon()
    {
        return mLon;
    }

    public void setLon(int mLon)
    {
        this.mLon = mLon;
    }

    public int getLat()
    {
        return mLat;
    }

    public void setLat(int mLat)
    {
        this.mLat = mLat;
    }

    public int getDist2NextPoint()
    {
        return mDist2NextPoint;
    }

    public void setDist2NextPoint(int mDist2NextPoint)
    {
        this.mDist2NextPoint = mDist2NextPoint;
    }

	public int getStartPoint() {
		return mStartPoint;
	}

	public void setStartPoint(int m_nStartPoint) {
		this.mStartPoint = m_nStartPoint;
	}

	public int getEndPoint() {
		return mEndPoint;
	}

	public void setEndPoint(int m_nEndPoint) {
		this.mEndPoint = m_nEndPoint;
	}

	public int[] getSoundList() {
		return mSoundList;
	}

	public void setSoundList(int[] mSoundList) {
		this.mSoundList = mSoundList;
	}
    
}
