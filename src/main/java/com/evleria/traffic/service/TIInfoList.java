/*
 * Holds one downloaded batch of traffic broadcast messages and decides which one to voice next.
 * load decodes a big-endian byte packet into TIInfo items, drops duplicates, fills msgList as the
 * play queue and allList with its index-aligned msgTypeList for display, and hands the route
 * sections to a NaviRouteInfo. peekMsgToProcess is then polled with the current time and position
 * and picks a message by priority: location-bound, navigation prompts, cron-timed, then the plain
 * queue, which it drains into msgReaded. checkCondition is polled alongside it and records an
 * update reason in mUpdateStatus, which init switches on after the next load. The queue-changing
 * methods synchronize on the instance, allList is also locked on its own, and parcelling carries
 * only msgList.
 */
package com.evleria.traffic.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.evleria.maplet.MapCoordinate;
import com.evleria.tools.ByteBuffer;
import com.evleria.tools.ByteOrder;
import com.evleria.traffic.route.GisToolSet;
import com.evleria.tools.MathToolSet;
import com.evleria.traffic.route.ATRoute;
import com.evleria.traffic.route.NaviInfo;
import com.evleria.traffic.route.NaviRouteInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.quartz.CronExpression;

public class TIInfoList implements Parcelable {
    /**
     * One decoded message, filled by load or by the Parcel constructor; playback state such as
     * mCron and mLastTime is built lazily in checkTime.
     */
    static class TIInfo {

        int mContentType;
        byte[] mInfo;
        String mMimeType;
        int mRank;
        int mTimeBefore;
        int mTimeAfter;
        boolean mHasLonLatInfo;
        int mLon;
        int mLat;
        String mText;
        String mTTSText;
        //交通信息项
        int mDist;
        int mSpeed;
        int mLocCode;
        int mRange;
        int mDir;
        int mEvtCode;
        int mStartPoint;
        int mEndPoint;
        boolean mHasTrafInfo;
        int mSubType;
        SpcCond mLocCond;
        boolean mHasTimeCondition;
        String mTimeCondition;
        /**
         * Built from mTimeCondition on the first checkTime call; it stays null while the
         * expression fails to parse, so each later call retries the parse.
         */
        CronExpression mCron = null;
        /**
         * Next scheduled fire time in epoch ms for timed messages other than the two clock types,
         * which use the shared static fields instead.
         */
        long mLastTime;
        int mVoice;

        public TIInfo() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a change on one side must
         * be mirrored on the other or every later field is misread.
         */
        public TIInfo(Parcel in) {
            // The explicit length written first sizes the array; checkCount rejects a negative
            // length or one larger than the bytes still unread, e.g. 40 when only 30 remain.
            int len = checkCount(in.readInt(), in.dataAvail(), 1);
            mInfo = new byte[len];
            // writeByteArray also stores its own length, which readByteArray checks against the
            // array allocated above.
            in.readByteArray(mInfo);
            mMimeType = in.readString();
            mContentType = in.readInt();
            mRank = in.readInt();
            mTimeBefore = in.readInt();
            mTimeAfter = in.readInt();
            mText = in.readString();
            mHasLonLatInfo = (in.readByte() == 1);
            if(mHasLonLatInfo)
            {
                mLon = in.readInt();
                mLat = in.readInt();
            }
            mHasTrafInfo = (in.readByte() == 1);
            if(mHasTrafInfo)
            {
                mSpeed = in.readInt();
                mLocCode = in.readInt();
                mRange = in.readInt();
                mDir = in.readInt();
                mEvtCode = in.readInt();
            }
            // A zero type byte means no location condition, matching the single zero byte
            // writeToParcel emits when mLocCond is null.
            int loccondtype = in.readByte();
            if(loccondtype != 0)
            {
                mLocCond = new SpcCond();
                mLocCond.mType = loccondtype;
                mLocCond.mDist = in.readInt();
                // Each coordinate pair costs two 4-byte ints, hence the item size of 8 when
                // bounding the count against the unread bytes.
                len = checkCount(in.readInt(), in.dataAvail(), 8);
                mLocCond.mLon = new int[len];
                mLocCond.mLat = new int[len];
                in.readIntArray(mLocCond.mLon);
                in.readIntArray(mLocCond.mLat);
            }
            mHasTimeCondition = (in.readByte() == 1);
            if(mHasTimeCondition)
            {
                mTimeCondition = in.readString();
            }
        }

        /**
         * Each optional block is preceded by a flag or type byte so the reader knows whether to
         * expect it; a null mInfo is written as an empty array, so the reader always gets a
         * payload.
         */
        public void writeToParcel(Parcel out, int flags) {
            byte[] info = (mInfo != null) ? mInfo : new byte[0];
            out.writeInt(info.length);
            out.writeByteArray(info);
            out.writeString(mMimeType);
            out.writeInt(mContentType);
            out.writeInt(mRank);
            out.writeInt(mTimeBefore);
            out.writeInt(mTimeAfter);
            out.writeString(mText);
            
            if(mHasLonLatInfo) {
                out.writeByte((byte)1);
                out.writeInt(mLon);
                out.writeInt(mLat);
            } else {
                out.writeByte((byte)0);
            }
            
            if(mHasTrafInfo) {
                out.writeByte((byte)1);
                out.writeInt(mSpeed);
                out.writeInt(mLocCode);
                out.writeInt(mRange);
                out.writeInt(mDir);
                out.writeInt(mEvtCode);
            } else {
                out.writeByte((byte)0);
            }
            
            if(mLocCond != null) {
                out.writeByte((byte)mLocCond.mType);
                out.writeInt(mLocCond.mDist);
                // The lon array's length also serves as the lat count, so both arrays must be the
                // same length.
                out.writeInt(mLocCond.mLon.length);
                out.writeIntArray(mLocCond.mLon);
                out.writeIntArray(mLocCond.mLat);
            } else {
                out.writeByte((byte)0);
            }
            
            if(mHasTimeCondition) {
                out.writeByte((byte)1);
                out.writeString(mTimeCondition);
            } else {
                out.writeByte((byte)0);
            }
        }
        
        /**
         * Returns true at most once per scheduled occurrence: a fire counts only when curTime is
         * past the stored time by less than a grace window, and firing moves the stored time to
         * the next occurrence after curTime.
         */
        public boolean checkTime(long curTime)
        {
            boolean res = false;
            if(mHasTimeCondition)
            {
                if (mCron == null)
                {
                    try
                    {
                        // The first occurrence is taken from the wall clock rather than curTime,
                        // so curTime must be epoch milliseconds for the comparisons below to line
                        // up.
                        mCron = new CronExpression(mTimeCondition);
                        long nextTime = mCron.getNextValidTimeAfter(new Date()).getTime();
                        // Clock and clock-weather messages keep their schedule in static fields
                        // shared by every TIInfo of that type, so several such messages advance
                        // one common schedule.
                        if(mContentType == TIInfoList.CONT_TYPE_CLOCK) {
                            mLastClockTime = nextTime;
                        } else if(mContentType == TIInfoList.CONT_TYPE_CLOCK_WEATHER) {
                            mLastWeatherTime = nextTime;
                        } else {
                            mLastTime = nextTime;
                        }
                    }
                    catch(Exception e)
                    {
                        // A parse failure is only logged; mCron stays null and checkTime returns
                        // false.
                        e.printStackTrace();
                    }
                }
                if(mCron != null)
                {
                    if(mContentType == TIInfoList.CONT_TYPE_CLOCK) {
                        // Example with the 60 s window: scheduled 08:00:00 and curTime 08:00:30
                        // fires and advances to the next cron time; curTime 08:01:30 is 90 s late,
                        // returns false and leaves the stored time unchanged.
                        if(curTime > mLastClockTime && (curTime - mLastClockTime < 60 * 1000)) {
                            mLastClockTime = mCron.getNextValidTimeAfter
                            (new java.util.Date(curTime)).getTime();
                            res = true;
                        }
                    }
                    else if(mContentType == TIInfoList.CONT_TYPE_CLOCK_WEATHER) {
                        if(curTime > mLastWeatherTime && (curTime - mLastWeatherTime < 60 * 1000)) {
                            mLastWeatherTime = mCron.getNextValidTimeAfter
                            (new java.util.Date(curTime)).getTime();
                            res = true;
                        }
                    }
                    else
                    {
                        // Other timed messages get a 3-minute window instead of one minute.
                        if(curTime > mLastTime && (curTime - mLastTime < 3 * 60 * 1000))
                        {
                            mLastTime = mCron.getNextValidTimeAfter
                                    (new java.util.Date(curTime)).getTime();
                            res = true;
                        }
                    }
                }
            }
            return res;
        }


        /**
         * True when the position satisfies mLocCond; navigation messages take part only when
         * mSubType is 0x1C, and messages without a condition never match.
         */
        public boolean checkSpace(int lon, int lat) {
            boolean res = false;
            if (mLocCond != null) {
                if((mContentType != TIInfoList.CONT_TYPE_NAVI)||(mSubType == 0x1C)){
                    switch (mLocCond.mType) {
                    case 1:
                    case 2:
                        // Point and line conditions share one test: the distance to the nearest
                        // bound point or segment must be strictly below mDist.
                        if (getBindDist(mLocCond, lon, lat) < mLocCond.mDist) {
                            res = true;
                        }
                        break;
                    case 3:
                        // Area conditions use the parity test in MapRegionIncPoint; any other type
                        // byte never matches.
                        if (MapRegionIncPoint(mLocCond.mLon, mLocCond.mLat,
                                lon, lat)) {
                            res = true;
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            return res;
        }
    }

    /**
     * Location condition: mType selects the BIND_TYPE_* test, mDist is the radius for point and
     * line tests, and mLon/mLat are parallel vertex arrays.
     */
    static class SpcCond {
        int mType;
        int mDist;
        int[] mLon;
        int[] mLat;
    }

    public static final int BIND_TYPE_POINT = 1;
    public static final int BIND_TYPE_LINE = 2;
    public static final int BIND_TYPE_AREA = 3;
    
    /**
     * Next fire times for clock and clock-weather messages, written by checkTime; being static,
     * they are shared by every list and message in the process.
     */
    static long mLastClockTime;
    static long mLastWeatherTime;

    public static final int CONT_TYPE_TITLE = 0;
    public static final int CONT_TYPE_EVENT = 1;
    public static final int CONT_TYPE_TRAFFIC = 2;
    public static final int CONT_TYPE_WEATHER = 3;
    public static final int CONT_TYPE_ANT = 4;
    public static final int CONT_TYPE_NAVI = 5;
    public static final int CONT_TYPE_CAMORER = 6;
    public static final int CONT_TYPE_END = 7;
    public static final int CONT_TYPE_CLOCK = 8;

    public static final int CONT_TYPE_DISTRICT = 9; //行政区信息
    public static final int CONT_TYPE_USERDATA = 10;
    public static final int CONT_TYPE_CLOCK_WEATHER = 11;
    public static final int CONT_TYPE_WEBSPIDER = 12;

    public static final int CONT_TYPE_TITLE_END = 13;
    public static final int CONT_TYPE_TITLE_STANDARDROUTE = 14;
    public static final int CONT_TYPE_TITLE_RECOMMENDROUTE = 15;
    public static final int CONT_TYPE_TITLE_START_STANDARDROUTE = 16;
    public static final int CONT_TYPE_TITLE_START_RECOMMENDROUTE = 17;
    public static final int CONT_TYPE_TRAFFIC_STANDARDROUTE = 18;
    public static final int CONT_TYPE_TRAFFIC_RECOMMENDROUTE = 19;

    public static final int CONT_TYPE_STANDARDDISTRICT = 20; //行政区信息
    public static final int CONT_TYPE_RECOMMENDDISTRICT = 21; //行政区信息
    public static final int CONT_TYPE_ANT_STANDARD = 22; //路线播报消息
    public static final int CONT_TYPE_ANT_RECOMMEND = 23; //路线播报消息

    public static final int CONT_TYPE_LOCATION = 0x00c8;
    public static final int CONT_TYPE_USERDATA_BASE = 0x0064;
    public static final int CONT_TYPE_USERDATA_EVENT = CONT_TYPE_USERDATA_BASE + 1;
    public static final int CONT_TYPE_USERDATA_POLICE = CONT_TYPE_USERDATA_BASE + 2;
    public static final int CONT_TYPE_USERDATA_TRAFFIC = CONT_TYPE_USERDATA_BASE + 3;
    public static final int CONT_TYPE_USERDATA_CONTROL = CONT_TYPE_USERDATA_BASE + 4;

    public static final int CHANNEL_SELECT_NONE = 0;
    public static final int CHANNEL_SELECT_STANDARD = 1;
    public static final int CHANNEL_SELECT_RECOMMEND = 2;

    private long mChannelID;
    /**
     * allList holds displayable messages in load order and msgTypeList holds each one's content
     * type at the same index, so the two are always added and removed together.
     */
    private List<TIInfo> allList = new ArrayList<TIInfo>();
    /**
     * msgList is the play queue consumed by peekMsgToProcess; msgReaded receives played plain
     * messages so the queue can be refilled when mbLoop is set.
     */
    private List<TIInfo> msgList = new ArrayList<TIInfo>();
    private List<TIInfo> msgReaded = new ArrayList<TIInfo>();
    private List<Integer> msgTypeList = new ArrayList<Integer>();
    private List<Integer> trafLinkList = null;
    private int mLon = 0;
    private int mLat = 0;
    private int mValidateTime = 0;
    private long mPlayEndTime = 0;
    private int mTrafIndex = 0;
    private boolean mDataLoaded = false;
    private boolean mbLoop = false;
    private boolean mbEnd = false;
    private int[] mIndexArray = new int[5];
    private long[] mIndexTime = new long[5];
    /**
     * Update reason mirrored into mUpdateStatus: 1 while no data is loaded, 3 when off route, 2
     * when the end message played more than mValidateTime ago; it starts at 1.
     */
    private int mUpdateStat = 1;
    private SpcCond mLocCond;
    private long mLastOffRouteTime = 0L;
    /**
     * Number of consecutive off-route requests, used to lengthen the wait before the next one in
     * checkCondition.
     */
    private int mOffRoadCount = 0;
    private int mRouteSelectedID = 0;
    private boolean mInWidget = false;
    private String mClockInfo = null;
    private DataUpdateStatus mUpdateStatus = new DataUpdateStatus();
    
    private List<String> weatherInfo = new ArrayList<String>();
    private List<String> shareInfo = new ArrayList<String>();
    
    private NaviRouteInfo mNaviRouteInfo = null;
    
    private int mUrlStartLon = 0, mUrlStartLat = 0;

    /**
     * Bounds an element count read from a packet or parcel: with 100 bytes available and 8-byte
     * items the largest accepted count is 12, and any negative count throws.
     */
    private static int checkCount(int count, int available, int itemSize)
    {
        if (count < 0 || count > available / itemSize)
        {
            throw new IllegalArgumentException("invalid element count: " + count);
        }
        return count;
    }

    /**
     * Returns -1 when there are no coordinates, which passes the strict mDist comparison in
     * checkSpace for any non-negative mDist.
     */
    private static int getBindDist(SpcCond mLoc, int lon, int lat)
    {
        if (mLoc == null || mLoc.mLon == null)
        {
            return -1;
        }
        else if (mLoc.mLon.length == 1)
        {
            // A single vertex is a point condition, measured directly.
            return GisToolSet.GetLonLatDist(lon, lat, mLoc.mLon[0], mLoc.mLat[0]);
        }
        int[] closestPoint = new int[2];
        double resDist = 1E100;
        int closeX = 0;
        int closeY = 0;
        // For a polyline, each segment k-1 to k is measured and the closest point on the nearest
        // segment is kept; the final distance is then recomputed from that point with
        // GetLonLatDist.
        for (int k = 1; k < mLoc.mLon.length; k++)
        {
            int startx = mLoc.mLon[k-1];
            int starty = mLoc.mLat[k-1];
            int endx = mLoc.mLon[k];
            int endy = mLoc.mLat[k];
            double dist = GisToolSet.GetPointLineDist(lon, lat, startx, starty,
                    endx, endy, closestPoint);
            if (dist < resDist)
            {
                resDist = dist;
                closeX = closestPoint[0];
                closeY = closestPoint[1];
            }
        }
        // With an empty array the loop does not run and the distance is measured to (0, 0).
        return GisToolSet.GetLonLatDist(lon, lat, closeX, closeY);
    }

    /**
     * Even-odd test: counts edges between consecutive listed vertices whose crossing of the
     * horizontal line through the point lies on one side of it, and reports inside for an odd
     * count. x must hold at least one vertex because xarray[0] is read first, and no closing edge
     * from the last vertex back to the first is tested.
     */
    private static boolean MapRegionIncPoint(int[] x, int[] y, int lon, int lat)
    {
        if (x == null || y == null) return false;
        int px = lon;
        int py = lat;
        int[] xarray = x;
        int[] yarray = y;
        int start = 1;
        int end = x.length;
        int i, j, k, count;
        int p1x, p1y;
        int p2x, p2y;
        i = 0;
        count = 0;
        p2x = xarray[i];
        p2y = yarray[i];
        for (k = start; k < end; k++)
        {
            p1x = xarray[i];
            p1y = yarray[i];
            j = i + 1;
            p2x = xarray[j];
            p2y = yarray[j];
            i = j;
            // An edge counts only if one end is strictly above py and the other at or below it, so
            // a vertex exactly on the line is treated as below: a path passing through it counts
            // once, one that only touches it counts zero or twice.
            if (p1y > py && p2y <= py || p2y > py && p1y <= py)
            {
                float x1 = p1x - px;
                float y1 = p1y - py;
                float x2 = p2x - px;
                float y2 = p2y - py;
                // Working relative to the test point, the sign from SignOfDet2x2 divided by the
                // edge's vertical span picks which side the crossing lies on, and only crossings
                // on the positive side are counted.
                if (MathToolSet.SignOfDet2x2(x1, y1, x2, y2)
                        / (double) (y2 - y1) > 0)
                {
                    count++;
                }
            }
        }
        // Example: a square listed with its first vertex repeated at the end gives one counted
        // crossing for an interior point, so the point is inside.
        return (count % 2 == 1);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		if(msgList == null) {
			out.writeInt(0);
		} else {
			int size = msgList.size();
			out.writeInt(size);
			for(int i = 0; i < msgList.size(); i++) {
				msgList.get(i).writeToParcel(out, flags);
			}
		}
	}
	
    public static final Parcelable.Creator<TIInfoList> CREATOR
            = new Parcelable.Creator<TIInfoList>() {
        public TIInfoList createFromParcel(Parcel in) {
            return new TIInfoList(in);
        }

        public TIInfoList[] newArray(int size) {
            return new TIInfoList[size];
        }
    };
    
    /**
     * A count of zero or less leaves msgList empty; a bad element count inside any item throws
     * IllegalArgumentException from checkCount partway through.
     */
    private TIInfoList(Parcel in) {
        int cnt = in.readInt();
        if(cnt > 0)
        {
            msgList.clear();
            for(int i = 0; i < cnt; i++)
            {
                msgList.add(new TIInfo(in));
            }
        }
	}
    public TIInfoList() {
    }

    /**
     * Replaces the whole message set from one packet: header, optional channel-level location
     * condition, messages, then the standard and recommend route sections, and finally init.
     * Fields are read strictly in this order, so any change in layout must be mirrored here.
     */
    public synchronized void load(byte buffer[], TIDataService mBinder) {
        if (buffer == null) {
            return;
        }
        // Marked loaded before decoding, so a buffer that throws partway still counts as loaded
        // for hasData and checkCondition.
        mDataLoaded = true;
        ByteBuffer myBuffer = ByteBuffer.wrap(buffer);
        myBuffer.order(ByteOrder.BIG_ENDIAN);
        // The version value is read only to advance past it.
        int version = myBuffer.getInt();
        mChannelID = myBuffer.getLong();
        mTrafIndex = myBuffer.getInt();
        // Clamped into 1..5: a packet value of 0 becomes 1 and 9 becomes 5.
        mTrafIndex = Math.max(1, Math.min(5, mTrafIndex));
        mValidateTime = myBuffer.getInt();
        // Resetting play-end and off-route state restarts the validity timer and the off-route
        // back-off for the new batch.
        mPlayEndTime = 0;
        mOffRoadCount = 0;
        mbEnd = false;
        weatherInfo.clear();
        shareInfo.clear();
        
        int spcCond = myBuffer.get();
        if (spcCond != 0) {
            mLocCond = new SpcCond();
            mLocCond.mType = spcCond;
            mLocCond.mDist = myBuffer.getInt();
            // Counts are bounded by the whole buffer length, not the bytes left, at 8 bytes per
            // coordinate pair.
            int len = checkCount(myBuffer.getInt(), buffer.length, 8);
            mLocCond.mLon = new int[len];
            mLocCond.mLat = new int[len];
            for (int coordIndex = 0; coordIndex < len; coordIndex++) {
                mLocCond.mLon[coordIndex] = myBuffer.getInt();
                mLocCond.mLat[coordIndex] = myBuffer.getInt();
            }
        }
        // A negative short count skips the message loop entirely.
        int msgCount = myBuffer.getShort();
        
        synchronized (allList) {allList.clear();}
        msgList.clear();
        msgTypeList.clear();
        List<String> upload = new ArrayList<String>();
        
        // Per-message layout: short type, byte time-before, byte time-after, short-length text,
        // lon/lat flag, location condition, time-condition flag and text, then a short-length
        // extension block.
        for (int msgIndex = 0; msgIndex < msgCount; msgIndex++) {
            TIInfo msg = new TIInfo();
            msg.mContentType = myBuffer.getShort();
            msg.mTimeBefore = myBuffer.get();
            msg.mTimeAfter = myBuffer.get();
            int len = myBuffer.getShort();
            msg.mText = myBuffer.getUNIString(len);
            // The spoken text starts as a copy of the display text; peekMsgToProcess may rewrite
            // it.
            msg.mTTSText = msg.mText;
            
            if(msg.mContentType == TIInfoList.CONT_TYPE_CLOCK_WEATHER) {
            	 weatherInfo.add(msg.mTTSText);
            }
            if(msg.mContentType == TIInfoList.CONT_TYPE_WEBSPIDER 
            		|| msg.mContentType == TIInfoList.CONT_TYPE_EVENT) {
           	 shareInfo.add(msg.mTTSText);
           }
            // The last clock message's text is appended to the spoken time in peekMsgToProcess.
            if(msg.mContentType == TIInfoList.CONT_TYPE_CLOCK)
                mClockInfo = msg.mText;

            msg.mHasLonLatInfo = myBuffer.get() == 1;
            if (msg.mHasLonLatInfo) {
                msg.mLon = myBuffer.getInt();
                msg.mLat = myBuffer.getInt();
            }
            int loccondtype = myBuffer.get();
            if (loccondtype != 0){
                msg.mLocCond = new SpcCond();
                msg.mLocCond.mType = loccondtype;
                msg.mLocCond.mDist = myBuffer.getShort();
                // The per-message vertex count is a single signed byte; a negative value is
                // rejected by checkCount.
                len = checkCount(myBuffer.get(), buffer.length, 8);
                msg.mLocCond.mLon = new int[len];
                msg.mLocCond.mLat = new int[len];
                for (int k = 0; k < len; k++) {
                    msg.mLocCond.mLon[k] = myBuffer.getInt();
                    msg.mLocCond.mLat[k] = myBuffer.getInt();
                }
            }
            msg.mHasTimeCondition = myBuffer.get() == 1;
            if (msg.mHasTimeCondition) {
                len = myBuffer.getShort();
                msg.mTimeCondition = myBuffer.getUNIString(len);
            }
            int expandLength = myBuffer.getShort();
            // Skipping the extension block by its stated length keeps the reader aligned with the
            // next message whatever the block contains.
            myBuffer.skip(expandLength);
            
            // Duplicates are dropped by text and content type joined as a string, e.g. text Jam
            // with type 2 gives key Jam2; the first copy wins.
            if (!upload.contains(msg.mText + msg.mContentType)) {
                upload.add(msg.mText + msg.mContentType);
                msgList.add(msg);
                // Navigation, clock, district, clock-weather, end and the two route-title types
                // are queued for playing but kept out of the displayable allList.
                if (msg.mContentType != CONT_TYPE_NAVI
                        && msg.mContentType != CONT_TYPE_CLOCK
                        && msg.mContentType != CONT_TYPE_DISTRICT 
                        && msg.mContentType != CONT_TYPE_CLOCK_WEATHER 
                        && msg.mContentType != CONT_TYPE_END
                        && msg.mContentType != CONT_TYPE_TITLE_RECOMMENDROUTE  //跳过
                        && msg.mContentType != CONT_TYPE_TITLE_STANDARDROUTE  //跳过
                        ) {
                    synchronized (allList) {allList.add(msg);}
                    msgTypeList.add(msg.mContentType);
                }
            }
        }
        // Update type 1 replaces any previous route info with a freshly parsed standard route; a
        // value above 1 leaves route info and flags as they were; zero or negative clears the
        // standard-route and route-colour flags but keeps the route info object.
        int updateType = myBuffer.get();
        if (updateType > 0) {
            if(updateType == 1)
            {
                if(mNaviRouteInfo != null)
            	{
                    mNaviRouteInfo.close();
                    mNaviRouteInfo = null;
            	}

                mNaviRouteInfo = new NaviRouteInfo();
                mNaviRouteInfo.parseStandardRoute(myBuffer, mBinder);
                mUpdateStatus.setStandardRoute(true);
            }
    	}
    	else
    	{
            mUpdateStatus.setStandardRoute(false);
            mUpdateStatus.setUpdateRouteColor(false);
    	}
        
        if(myBuffer.get() == 1 && mNaviRouteInfo != null)
        {
            // Needs mNaviRouteInfo to exist, so a recommend route is parsed only into the route
            // info built by this load or kept from an earlier one.
            mNaviRouteInfo.parseRecommendRoute(myBuffer, mBinder);
            mUpdateStatus.setRecommendRoute(true);
        }
        else
        {
            mUpdateStatus.setRecommendRoute(false);
        }
        if(mNaviRouteInfo != null && weatherInfo.size() > 0)
        	mNaviRouteInfo.setWeatherInfo(weatherInfo.get(0));   //只取第一个
        
        // The start point comes from setUrlStartPoint, so it must be set before load to reach this
        // batch's route info.
        if(mNaviRouteInfo != null)
        	mNaviRouteInfo.setUrlSatrtPoint(mUrlStartLon, mUrlStartLat);
        
        // init runs last because it reads the route flags set above.
        init();
   	}

    /**
     * Applies the update reason to the route selection: reasons 1 and 4 clear the selection,
     * reasons 2 and 3 prepare standard-route navigation without changing mRouteSelectedID. In a
     * widget the standard route is selected whenever one is present.
     */
    private void init()
    {
        switch(mUpdateStatus.getUpdateReason())
        {
            case 1:
            case 4:
                mRouteSelectedID = CHANNEL_SELECT_NONE;
                break;
            case 2:
            case 3:
                if(mUpdateStatus.hasStandardRoute())
                {
                    // hasStandardRoute is set only when load parsed update type 1, which also
                    // created mNaviRouteInfo, and NaviRouteInfoFree clears both together; this
                    // call relies on that pairing.
                    mNaviRouteInfo.initNaviInfo(CHANNEL_SELECT_STANDARD);
                }
                break;
            default:
                break;
        }
        if(mInWidget)
        {
        	//小部件，强制选择第一条
            if(mUpdateStatus.hasStandardRoute())
            {
                mRouteSelectedID = CHANNEL_SELECT_STANDARD;
                mNaviRouteInfo.initNaviInfo(CHANNEL_SELECT_STANDARD);
            }
        }
    }
    
    /**
     * Picks the next message to voice in priority order: a location-bound message (only with a GPS
     * position), a navigation camera prompt, the one-time end-of-route prompt, the first timed
     * message due now, then the first plain queued message; returns null when nothing qualifies.
     */
    public synchronized TIInfo peekMsgToProcess(long curTime, int lon,
            int lat, boolean isCurPosGPS) {
        Iterator<TIInfo> iterator = msgList.iterator();
        TIInfo info = null;
        while(iterator.hasNext()) {
            info = iterator.next();
            // Without a GPS position this loop returns nothing, though checkSpace is still
            // evaluated for every message.
            if (info.checkSpace(lon, lat)) {
                if(isCurPosGPS)
                    return info;
            }
        }
        
        //查询当前位置是否有拍照信息
        if(mNaviRouteInfo != null && isCurPosGPS){
            String strNaviText = mNaviRouteInfo.VNaviGetNaviText();
            if(strNaviText != null){    //前方有拍照
                TIInfo naviinfo = new TIInfo();
                String MaxSpeed;
                // The camera text is reworded: everything after the five-character limit marker is
                // kept as the limit, e.g. a navigation text ending in that marker followed by 60
                // yields 60 as MaxSpeed.
                int speedCamPos = strNaviText.indexOf("测速区限速");
                int speedCamPosEx = strNaviText.indexOf("测速区无限速值");
                if(speedCamPos != -1){
                    MaxSpeed = strNaviText.substring(speedCamPos+5);
                    strNaviText = "前方限速拍照，限速"+MaxSpeed;
                }else if(speedCamPosEx != -1){
                    strNaviText = "前方限速拍照";
                }
                naviinfo.mTTSText = strNaviText;
                naviinfo.mText = strNaviText;
                naviinfo.mContentType = CONT_TYPE_NAVI;
                return naviinfo;
            }

            //导航结束时的提示语
            if(mNaviRouteInfo != null && mNaviRouteInfo.getEndVoice() && !mNaviRouteInfo.getEndVoiceEx()
                    && strNaviText == null){
                // Issued once per route: setEndVoiceEx marks the end prompt as given so later
                // polls skip this branch.
                TIInfo naviinfo = new TIInfo();
                naviinfo.mContentType = CONT_TYPE_END;
                strNaviText = "";
                naviinfo.mTTSText = strNaviText;
                naviinfo.mText = strNaviText;
                mNaviRouteInfo.setEndVoiceEx(true);
                mNaviRouteInfo.setEndTime(System.currentTimeMillis());
                return naviinfo;
            }
        }

        // checkTime advances schedules as a side effect, so once an earlier message fires, later
        // ones are not checked in this call.
        for (int i = 0; i < msgList.size(); i++) {
            info = msgList.get(i);
            if (!info.checkTime(curTime)) {
                continue;
            }

            // A clock message is spoken as the current local time, zero-padded so 8:05 becomes
            // 08:05, followed by the last clock text from load.
            if(info.mContentType == CONT_TYPE_CLOCK){
                Calendar c = Calendar.getInstance();
                int h = c.get(Calendar.HOUR_OF_DAY);
                int m = c.get(Calendar.MINUTE);
                String clock = "北京时间" + String.format("%02d:%02d", h, m);
                if(mClockInfo != null && mClockInfo.length() > 0)
                    clock += "，" + mClockInfo;
                info.mTTSText = clock;
                info.mText = clock;
            }
            return info;
        }
        
        // Plain messages have neither a location nor a time condition; each is played once in list
        // order.
        for (int i = 0; i < msgList.size(); i++) {
            info = msgList.get(i);
            if (info.mLocCond != null || info.mHasTimeCondition)
                continue;
            // The position is recorded before the route check, so getTrafLonLat() reflects the
            // last message examined even if it was skipped.
            mLon = info.mLon;
            mLat = info.mLat;
            // While no route is chosen on a channel id above 10000, only the two route-title
            // messages may play; the rest stay queued until initRoute selects a route.
            if(mRouteSelectedID == CHANNEL_SELECT_NONE && mChannelID > 10000
                    &&(info.mContentType != CONT_TYPE_TITLE_STANDARDROUTE) && (info.mContentType != CONT_TYPE_TITLE_RECOMMENDROUTE) )
            {
                continue;
            }
            // Removing while indexing is harmless here because the method returns right after.
            msgList.remove(info);
            msgReaded.add(info);
            // In loop mode an emptied queue is refilled from the played list, so playback cycles.
            if (mbLoop && msgList.isEmpty() && !msgReaded.isEmpty()) {
                msgList.addAll(msgReaded);
                msgReaded.clear();
            }
            // Arrival text becomes a closing message with weather when getDisLeft() is below 300,
            // which also marks the end prompt pending; otherwise it is silenced by an empty spoken
            // text.
            if(mNaviRouteInfo != null && info.mTTSText.indexOf("您已到达目的地")!= -1){
            	if(mNaviRouteInfo.getDisLeft()<300){
            		info.mTTSText = "您已到达目的地附近，接下来为您带来"
            			+ mNaviRouteInfo.getWeatherInfo() +"，感谢使用示例导航";
            		mNaviRouteInfo.setEndVoice(true);
            	}else{
            		info.mTTSText = "";
            	}
            }

            // Playing the end message starts the validity timer that checkCondition compares with
            // mValidateTime.
            if (info.mContentType == CONT_TYPE_END) {
                mPlayEndTime = SystemClock.uptimeMillis();
                mbEnd = true;
                info.mTTSText = "";
            }
            return info;
        }
        return null;
    }
    
    public synchronized int size()
    {
        if(allList != null)
            return allList.size();
        else
            return 0;
    }
    
    /**
     * Returns null for an index at or past the end; a negative index still throws from the list.
     */
    public synchronized String get(int index)
    {
        synchronized (allList)
        {
            if(index >= allList.size())
                return null;
            else
                return allList.get(index).mText;
        }
    }
    /**
     * No bounds check here: the index must be valid for allList.
     */
    public synchronized int[] getTrafLonLat(int index)
    {
        int[] lonLat = null;
        synchronized (allList)
        {
            lonLat = new int[2];
            lonLat[0] = allList.get(index).mLon;
            lonLat[1] = allList.get(index).mLat;
        }
        return lonLat;
    }
    /**
     * Returns the live list, index-aligned with allList, not a copy.
     */
    public synchronized List<Integer> getTrafTypeList(){
    	return msgTypeList;
    }
    public synchronized List<Integer> getTrafLinkList(){
    	return trafLinkList;
    }
    public synchronized int getTrafIndex()
    {
        return mTrafIndex;
    }
 
   
    public  synchronized int getUpdateStat() {
        return mUpdateStat;
    }
    /**
     * Also copies the reason into mUpdateStatus, which init reads after the next load.
     */
    public synchronized void settUpdateStat(int stat) {
        mUpdateStat = stat;
        mUpdateStatus.setUpdateReason(mUpdateStat);
    }
    public synchronized int[] getTrafIndexArray() {
        return mIndexArray;
    }
    //获取路况信息更新的时间
    public  synchronized long[]  getTrafIndexTime() {
        return mIndexTime;
    }
    
    public boolean hasData()
    {
        return mDataLoaded;
    }
    
    public synchronized int[] getTrafLonLat() {
        return new int[] { mLon, mLat };
    }
    
    /**
     * Returns false when the caller should stop playing and refresh; each false path records why
     * in mUpdateStat.
     */
    public synchronized boolean checkCondition(long curTime, int lon, int lat,
            boolean isGPS, TIDataService mBinder) {
        if (!mDataLoaded) { // 数据没有加载，需要请求
            mUpdateStat = 1;
            mUpdateStatus.setUpdateReason(mUpdateStat);
            return false;
        } 
        else if (mNaviRouteInfo != null && mNaviRouteInfo.offRoad()
                && System.currentTimeMillis() - mLastOffRouteTime > (mOffRoadCount + 1) * 30 * 1000)
        {
            // Off-route requests back off linearly at (count + 1) × 30 s, so after two requests
            // the third waits until more than 90000 ms have passed since the last one.
            mUpdateStat = 3;
            mUpdateStatus.setUpdateReason(mUpdateStat);
            mLastOffRouteTime = System.currentTimeMillis();
            mOffRoadCount++;
            
            if(mBinder != null)
                MainInfo.GetInstance().NaviRequest(mBinder);
            return false;
        }
        else 
        {
            // Any poll that is not off route resets the back-off.
            mOffRoadCount = 0;
            // mValidateTime is compared with an uptime difference in milliseconds, so a value of
            // 60000 keeps an ended batch valid for one minute.
            if(mbEnd && SystemClock.uptimeMillis() - mPlayEndTime > mValidateTime)
            {
                mbEnd = false;
                mUpdateStat = 2;
                mUpdateStatus.setUpdateReason(mUpdateStat);
                return false;
            }
        }
        return true;
    }

    public int getValidateTime() {
        return mValidateTime;
    }
    public long getPlayEndTime()
    {
        return mPlayEndTime;
    }
    
    public NaviRouteInfo getNaviRouteInfo() {
        return mNaviRouteInfo;
    }
    
    public int getCarAngle()
    {
        return (mNaviRouteInfo == null ? -1 : mNaviRouteInfo.getCarAngle());
    }
    
    public void setCurPos(TIDataService mBinder, int curPosLon, int curPosLat) 
    {
        if(mNaviRouteInfo != null)
            mNaviRouteInfo.setCurPos(mBinder, curPosLon, curPosLat);
    }
    
    public MapCoordinate getBindPos()
    {
        return (mNaviRouteInfo == null ? null : mNaviRouteInfo.getBindPos());
    }
    public NaviInfo getNaviInfo()
    {
        return (mNaviRouteInfo == null ? null : mNaviRouteInfo.getNaviInfo());
    }
    /**
     * Clearing the standard-route flag along with the route info keeps init from using a null
     * route.
     */
    public synchronized void NaviRouteInfoFree()
    {
    	if(mNaviRouteInfo != null)
    	{
            mNaviRouteInfo.close();
            mNaviRouteInfo = null;
        }
        mUpdateStatus.setStandardRoute(false);
    }
    
    public ATRoute getStandardRoute()
    {
        return (mNaviRouteInfo == null ? null : mNaviRouteInfo.getStandardRoute());
    }
    
    public ATRoute getRecommenddRoute()
    {
        return (mNaviRouteInfo == null ? null : mNaviRouteInfo.getRecommendRoute());
    }
    
    /**
     * Commits a route choice by pruning messages that belong to the other route plus the
     * start-title types, then initializes navigation for the chosen one; both loops run backwards
     * so removing by index never skips an element.
     */
    public synchronized void initRoute(int id)
    {
        if(mNaviRouteInfo == null || msgList == null)
            return;
        for(int i = msgList.size() - 1; i >= 0; i--)
        {
            TIInfo info = msgList.get(i);
            if(id == CHANNEL_SELECT_STANDARD)
            {
                if(info.mContentType == CONT_TYPE_TITLE_START_RECOMMENDROUTE	   //界面消息去掉
                		|| info.mContentType == CONT_TYPE_TRAFFIC_RECOMMENDROUTE   //交通信息去掉不播报
                		|| info.mContentType == CONT_TYPE_TITLE_RECOMMENDROUTE   //跳过
                		|| info.mContentType == CONT_TYPE_TITLE_START_STANDARDROUTE
                        || info.mContentType == CONT_TYPE_ANT_RECOMMEND)
                    msgList.remove(i);
            }
            else
            {
                if(info.mContentType == CONT_TYPE_TITLE_START_STANDARDROUTE
                	|| info.mContentType == CONT_TYPE_TRAFFIC_STANDARDROUTE
                	|| info.mContentType == CONT_TYPE_TITLE_STANDARDROUTE   //跳过
                	|| info.mContentType == CONT_TYPE_TITLE_START_RECOMMENDROUTE
                    || info.mContentType == CONT_TYPE_ANT_STANDARD)
                    msgList.remove(i);
            }
        }
        
        // allList and msgTypeList are pruned at the same index to stay aligned; the route-title
        // types need no test here because load never adds them to allList.
        for(int i = allList.size() - 1; i >= 0; i--)
        {
            TIInfo info = allList.get(i);
            if(id == CHANNEL_SELECT_STANDARD)
            {
                if(info.mContentType == CONT_TYPE_TITLE_START_RECOMMENDROUTE
                		|| info.mContentType == CONT_TYPE_TRAFFIC_RECOMMENDROUTE
                        || info.mContentType == CONT_TYPE_TITLE_START_STANDARDROUTE
                        || info.mContentType == CONT_TYPE_ANT_RECOMMEND)
                {
                    allList.remove(i);
                    msgTypeList.remove(i);
                }
            }
            else
            {
                if(info.mContentType == CONT_TYPE_TITLE_START_STANDARDROUTE
                		|| info.mContentType == CONT_TYPE_TRAFFIC_STANDARDROUTE
                		|| info.mContentType == CONT_TYPE_TITLE_START_RECOMMENDROUTE
                		|| info.mContentType == CONT_TYPE_ANT_STANDARD)
                {
                    allList.remove(i);
                    msgTypeList.remove(i);
                }
            }
        }
        
        mRouteSelectedID = id;
    	mNaviRouteInfo.initNaviInfo(mRouteSelectedID);
    }
    
    public int getSelectRoute()
    {
        return mRouteSelectedID; 
    }
    
    /**
     * Read by init on the next load; setting it alone does not change the current selection.
     */
    public void setInWidget(boolean inWidget)
    {
        mInWidget = inWidget;
    }
    
    public DataUpdateStatus getUpdateStatus()
    {
        return mUpdateStatus;
    }
    
    /**
     * Live list, cleared and refilled on every load.
     */
    public List<String> getWeatherInfo() {
    	return weatherInfo;
    }
    
    public List<String> getShareInfo() {
    	return shareInfo;
    }
    /**
     * Overwrites the timer started when the end message plays; checkCondition compares it with
     * uptime.
     */
    public void setEndTime(long time){
    	mPlayEndTime = time;
    }
    
    public void setUrlStartPoint(int lon, int lat) {
    	mUrlStartLon = lon;
    	mUrlStartLat = lat;
    }
}
