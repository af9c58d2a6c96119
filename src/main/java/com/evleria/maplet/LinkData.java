/*
 * Holds one road link's polyline, decoded from a binary record, together with a per-point height
 * array built at load time. The constructor reads the coordinates, kind, property, name and three
 * height bytes, then calls buildZ. buildZ densifies the line and fills heights so that the x, y
 * and z arrays have equal length, which the cut methods and index lookups rely on. The static
 * helpers compare two links' endpoints to pick a connection direction or an end index. The cut
 * methods trim the polyline at a projected point or at an index, replacing all three arrays
 * together.
 */
package com.evleria.maplet;

import com.evleria.tools.ByteBuffer;
import com.evleria.traffic.route.GisToolSet;
import com.evleria.tools.MathToolSet;

import java.util.ArrayList;
import java.util.List;

public class LinkData extends PathObj{
	public  final static int VN_ROAD_DIRECTION_1 = 1;//同向连接方向
	public  final static int VN_ROAD_DIRECTION_2 = 2;//反向连接方向
	public  final static int VN_ROAD_DIRECTION_3 = 3;//原方向向后连接
	public  final static int VN_ROAD_DIRECTION_4 = 4;//反方向向前连接
	
    public short m_iKind;
    public short m_iProperty;
    public String m_pName;
    public int[] m_pLonLatx;
    public int[] m_pLonLaty;
    public short[] m_pLonLatz;
    
    /**
     * These are the last three bytes of the record, and each is multiplied by 240 to give a
     * height: m_VL for the middle of the link, m_VL0 for its start and m_VL1 for its end.
     */
    byte m_VL;
    byte m_VL0;
    byte m_VL1;
    
    /**
     * Record layout, in order: a short point count n, then n pairs of int x and int y, a byte
     * kind, a byte property, a byte name length, the name only when that length is non-zero, and
     * the three height bytes.
     */
    public LinkData(int mapid, char linkid, byte[] data) {
        m_iMapID = mapid;
        m_iObjID = linkid;
        ByteBuffer buf = ByteBuffer.wrap(data);
        
        int coorlength = (int)buf.getShort();
        m_pLonLatx = new int[coorlength];
        m_pLonLaty = new int[coorlength];
        for (int i = 0; i < coorlength; i++) {
        	m_pLonLatx[i] = buf.getInt();
        	m_pLonLaty[i] = buf.getInt();
        }
        m_iKind = (short)buf.get();
        m_iProperty =(short)buf.get();
        int iNameLength = (int)buf.get();
        if( iNameLength!=0)
        	m_pName = buf.getUNIString(iNameLength);
        m_VL = buf.get();
    	m_VL0 = buf.get();
    	m_VL1 = buf.get();
    	
    	buildZ();
    }
    
    /**
     * Fills m_pLonLatz once and returns at once if heights already exist.
     */
    private void buildZ() {
    	if(null!=m_pLonLatz)
    		return;
    	// Equal heights at start, middle and end give a flat link: every point gets m_VL*240 and
    	// the original points are kept.
    	if (m_VL == m_VL0 && m_VL == m_VL1) {
    		m_pLonLatz = new short[m_pLonLatx.length];
        	for (int i = 0; i < m_pLonLatx.length; i++) {
        		m_pLonLatz[i] = (short)(m_VL*6*40);
        	}
        	return;
    	}
    	
    	List<MapCoordinate> list = new ArrayList<MapCoordinate>();
    	list.add(new MapCoordinate(m_pLonLatx[0], m_pLonLaty[0]));
    	int totlength=0;
    	for (int xi=1;xi<m_pLonLatx.length;xi++) {
    		int dx = m_pLonLatx[xi]-m_pLonLatx[xi-1];
    		int dy = m_pLonLaty[xi]-m_pLonLaty[xi-1];
    		int length = (int)Math.sqrt((double)dx*dx+(double)dy*dy);
    		// Extra points are inserted every interstep units, which is at least 600 and otherwise
    		// one eighth of the segment, stopping one interstep short of the end. A 2000-unit
    		// segment gets points at 600 and 1200, a 1000-unit segment gets none, and an 8000-unit
    		// segment gets six, at 1000 through 6000.
    		int interstep = Math.max(600, length/8);
    		for (int k=interstep;k<length-interstep;k+=interstep) {
    			list.add(new MapCoordinate(m_pLonLatx[xi-1]+(int)((long)dx*k/length), m_pLonLaty[xi-1]+(int)((long)dy*k/length)));
    		}
    		list.add(new MapCoordinate(m_pLonLatx[xi], m_pLonLaty[xi]));
    		totlength += length;
    	}
    	// All points coincide, so there is no distance to spread a slope over, and the code falls
    	// back to the flat height of m_VL.
    	if (totlength==0) {  
    		m_pLonLatz = new short[m_pLonLatx.length];
        	for (int i = 0; i < m_pLonLatx.length; i++) {
        		m_pLonLatz[i] = (short)(m_VL*6*40);
        	}
        	return;
    	}
    	
    	short z = (short)(m_VL*240);
    	short z0 = (short)(m_VL0*240);
    	short z1 = (short)(m_VL1*240);
    	
    	m_pLonLatz = new short[list.size()];
    	int steplength=0;
    	// When the middle height matches one end, the whole link is a single sine-shaped ramp from
    	// z0 to z1, with the angle running from -90 at the start to 90 at the end.
    	if (m_VL==m_VL0 || m_VL==m_VL1) {
    		m_pLonLatz[0] = z0;
    		for (int i = 1; i < list.size(); i++) {
    			MapCoordinate coor = list.get(i);
    			MapCoordinate lastcoor = list.get(i-1);
    			// Distance is measured along the densified list, and the compound assignment
    			// truncates the running total to int.
    			steplength += Math.sqrt((double)(coor.x-lastcoor.x)*(coor.x-lastcoor.x)+(double)(coor.y-lastcoor.y)*(coor.y-lastcoor.y));
    			m_pLonLatz[i] = (short)((z1-z0)*(MathToolSet.getSinByDgr(steplength*180/totlength-90)+1024)/2048+z0);
			}
    	}  else {
    		// Otherwise the height ramps from z0 to z over the first third, stays at z over the
    		// middle third, and ramps from z to z1 over the last third, measured backward from the
    		// end. With totlength 3000, the angle steplength*540/totlength-90 reaches 90 at
    		// steplength 1000, where the first ramp meets the plateau.
    		m_pLonLatz[0] = z0;

    		for (int i = 1; i < list.size(); i++) {
    			MapCoordinate coor = list.get(i);
    			MapCoordinate lastcoor = list.get(i-1);
    			steplength +=  Math.sqrt((double)(coor.x-lastcoor.x)*(coor.x-lastcoor.x)+(double)(coor.y-lastcoor.y)*(coor.y-lastcoor.y));
    			if (steplength<totlength/3) {
    				m_pLonLatz[i] = (short)((z-z0)*(MathToolSet.getSinByDgr(steplength*540/totlength-90)+1024)/2048+z0);
    			} else if(steplength>totlength*2/3) {
    				m_pLonLatz[i] = (short)((z-z1)*(MathToolSet.getSinByDgr((totlength-steplength)*540/totlength-90)+1024)/2048+z1);
    			} else {
    				m_pLonLatz[i] = z;
    			}
			}
    	}
    	// The x and y arrays are replaced by the densified list so that they match the length of
    	// m_pLonLatz.
    	m_pLonLatx = new int[list.size()];
    	m_pLonLaty = new int[list.size()];
    	for (int i = 0; i < list.size(); i++) {
    		m_pLonLatx[i] = list.get(i).x;
    		m_pLonLaty[i] = list.get(i).y;
		}
    }
    
    /**
     * Returns one of the VN_ROAD_DIRECTION codes for how data2 attaches to data1, and a null
     * argument yields VN_ROAD_DIRECTION_1. Exact endpoint matches are tested first, in code order,
     * so the first match wins.
     */
    public static int LinkDataGetConnDirection(LinkData data1, LinkData data2){
    	int pRes=VN_ROAD_DIRECTION_1;
        if(data1==null|| data2==null)
        	return pRes;
        int datalength1,datalength2;
        datalength1=data1.m_pLonLatx.length;
        datalength2=data2.m_pLonLatx.length;
        if (data1.m_pLonLatx[datalength1-1]==data2.m_pLonLatx[0]&&
            (data1.m_pLonLaty[datalength1-1]==data2.m_pLonLaty[0]))
            pRes=VN_ROAD_DIRECTION_1;
        else if (data1.m_pLonLatx[datalength1-1]==data2.m_pLonLatx[datalength2-1]&&
                 (data1.m_pLonLaty[datalength1-1]==data2.m_pLonLaty[datalength2-1]))
            pRes=VN_ROAD_DIRECTION_2;
        else if (data1.m_pLonLatx[0]==data2.m_pLonLatx[datalength2-1]&&
                 (data1.m_pLonLaty[0]==data2.m_pLonLaty[datalength2-1]))
            pRes=VN_ROAD_DIRECTION_3;
        else if (data1.m_pLonLatx[0]==data2.m_pLonLatx[0]&&
                 (data1.m_pLonLaty[0]==data2.m_pLonLaty[0]))
            pRes=VN_ROAD_DIRECTION_4;
        else {
            // 没有相连，计算方向connDirection 
            int[] m_iDis=new int[4];
            // 同向连接
            m_iDis[0]=Math.abs(data1.m_pLonLatx[datalength1-1]-data2.m_pLonLatx[0])+
                Math.abs(data1.m_pLonLaty[datalength1-1]-data2.m_pLonLaty[0]);
            m_iDis[1]=Math.abs(data1.m_pLonLatx[datalength1-1]-data2.m_pLonLatx[datalength2-1])+
                Math.abs(data1.m_pLonLaty[datalength1-1]-data2.m_pLonLaty[datalength2-1]);
            m_iDis[2]=Math.abs(data1.m_pLonLatx[0]-data2.m_pLonLatx[datalength2-1])+
                Math.abs(data1.m_pLonLaty[0]-data2.m_pLonLaty[datalength2-1]);
            m_iDis[3]=Math.abs(data1.m_pLonLatx[0]-data2.m_pLonLatx[0])+
                Math.abs(data1.m_pLonLaty[0]-data2.m_pLonLaty[0]);
            // The Manhattan distances of the four endpoint pairs follow the same order as the
            // codes, so the index of the smallest plus one is the code. Ties keep the earlier pair
            // because the comparison is strict, so distances {50, 20, 20, 90} give 2.
            int temp=m_iDis[0];
            int pos=0;
            for(int i=1;i<4;i++){
                if(temp>m_iDis[i]){
                    pos=i;
                    temp=m_iDis[i];
                }
            }
            pRes= pos+1;
        }
        return pRes;
    }
    
    /**
     * Keeps the part of the line from its start up to the point on the polyline nearest (pointx,
     * pointy). Each segment is tested with GisToolSet.GetPointLineDist, which writes the nearest
     * point into closestPoint, and the first segment with the smallest distance wins. Points
     * 0..index-1 are kept and the projected point is appended, carrying the height of the
     * segment's end point. With four points and the nearest point on segment 1-2, index is 2 and
     * the result is p0, p1 and the projection.
     */
    public void cutBegin(int pointx, int pointy) {
    	int[] closestPoint = new int[2];
    	MapCoordinate median = new MapCoordinate();
    	// A line with a single point skips the loop, so index stays 1 and the result is that point
    	// twice.
    	int index=1;
		double resDist = 1e100;
		median.x= m_pLonLatx[0];
		median.y= m_pLonLaty[0];
		short mediaz = m_pLonLatz[0];
    	for (int i=1;i<m_pLonLatx.length;i++) {
    		int startx = m_pLonLatx[i-1];
    		int starty = m_pLonLaty[i-1];
    		int endx = m_pLonLatx[i];
    		int endy = m_pLonLaty[i];
    		double dist = GisToolSet.GetPointLineDist(pointx, pointy, startx, starty, endx, endy, closestPoint);
    		if (dist<resDist) {
    			resDist = dist;
    			median.x = closestPoint[0];
    			median.y = closestPoint[1];
    			mediaz = m_pLonLatz[i];
    			index = i;
    		}
    	}
    	int[] reslon = new int[index+1];
    	int[] reslat = new int[index+1];
    	short[] resz = new short[index+1];
    	System.arraycopy(m_pLonLatx, 0, reslon, 0, index);
    	System.arraycopy(m_pLonLaty, 0, reslat, 0, index);
    	System.arraycopy(m_pLonLatz, 0, resz, 0, index);

    	reslon[index] = median.x;
    	reslat[index] = median.y;
    	resz[index] = mediaz;
    	
    	m_pLonLatx = reslon;
    	m_pLonLaty = reslat;
    	m_pLonLatz = resz;
    }
    
    /**
     * Keeps the projected point followed by points index to the end, so the result starts at the
     * point nearest (pointx, pointy). With four points and index 2, the new arrays hold the
     * projection, p2 and p3.
     */
    public void cutEnd(int pointx, int pointy) {
    	int[] closestPoint = new int[2];
    	MapCoordinate median = new MapCoordinate();
    	int index=1;
		double resDist = 1e100;
		median.x= m_pLonLatx[0];
		median.y= m_pLonLaty[0];
		short mediaz = m_pLonLatz[0];
    	for (int i=1;i<m_pLonLatx.length;i++) {
    		int startx = m_pLonLatx[i-1];
    		int starty = m_pLonLaty[i-1];
    		int endx = m_pLonLatx[i];
    		int endy = m_pLonLaty[i];
    		double dist = GisToolSet.GetPointLineDist(pointx, pointy, startx, starty, endx, endy, closestPoint);
    		if (dist<resDist) {
    			resDist = dist;
    			median.x = closestPoint[0];
    			median.y = closestPoint[1];
    			mediaz = m_pLonLatz[i];
    			index = i;
    		}
    	}
    	
    	int[] reslon = new int[m_pLonLatx.length-index+1];
    	int[] reslat = new int[m_pLonLatx.length-index+1];
    	short[] resz = new short[m_pLonLatx.length-index+1];
    	reslon[0] = median.x;
    	reslat[0] = median.y;
    	resz[0] = mediaz;
    	System.arraycopy(m_pLonLatx, index, reslon, 1, m_pLonLatx.length-index);
    	System.arraycopy(m_pLonLaty, index, reslat, 1, m_pLonLatx.length-index);
    	System.arraycopy(m_pLonLatz, index, resz, 1, m_pLonLatx.length-index);
    	m_pLonLatx = reslon;
    	m_pLonLaty = reslat;
    	m_pLonLatz = resz;
    }
    
    /**
     * Chooses which end of obj1, index 0 or the last index, meets obj2. The nearness tests compare
     * signed coordinate differences with 100000, so a negative difference of any size passes. If
     * obj1's end passes against either end of obj2 and its start also passes, the end whose
     * squared distance to the nearer end of obj2 is smaller wins, with ties going to the last
     * index. If only the end passes, the result is the last index; otherwise it is 0.
     */
    public static int LinkDataGetConntIndex(LinkData obj1, LinkData obj2) {
		int obj1length = obj1.m_pLonLatx.length;
		int obj2length = obj2.m_pLonLatx.length;
		// These are squared distances in float: dist01 is obj1's start against obj2's end, and the
		// other names follow the same pattern.
		float dist00 = (float)(obj1.m_pLonLaty[0]-obj2.m_pLonLaty[0])*(obj1.m_pLonLaty[0]-obj2.m_pLonLaty[0])+
						(float)(obj1.m_pLonLatx[0]-obj2.m_pLonLatx[0])*(obj1.m_pLonLatx[0]-obj2.m_pLonLatx[0]);
		float dist01 = (float)(obj1.m_pLonLaty[0]-obj2.m_pLonLaty[obj2length-1])*(obj1.m_pLonLaty[0]-obj2.m_pLonLaty[obj2length-1])+
						(float)(obj1.m_pLonLatx[0]-obj2.m_pLonLatx[obj2length-1])*(obj1.m_pLonLatx[0]-obj2.m_pLonLatx[obj2length-1]);
		float dist10 = (float)(obj1.m_pLonLaty[obj1length-1]-obj2.m_pLonLaty[0])*(obj1.m_pLonLaty[obj1length-1]-obj2.m_pLonLaty[0])+
						(float)(obj1.m_pLonLatx[obj1length-1]-obj2.m_pLonLatx[0])*(obj1.m_pLonLatx[obj1length-1]-obj2.m_pLonLatx[0]);
		float dist11 = (float)(obj1.m_pLonLaty[obj1length-1]-obj2.m_pLonLaty[obj2length-1])*(obj1.m_pLonLaty[obj1length-1]-obj2.m_pLonLaty[obj2length-1])+
						(float)(obj1.m_pLonLatx[obj1length-1]-obj2.m_pLonLatx[obj2length-1])*(obj1.m_pLonLatx[obj1length-1]-obj2.m_pLonLatx[obj2length-1]);
		float dist0 = dist00;
		float dist1 = dist10;
		int i =  0 ;
		if ((obj1.m_pLonLaty[obj1length-1]-obj2.m_pLonLaty[0]<=100000&&
				obj1.m_pLonLatx[obj1length-1]-obj2.m_pLonLatx[0]<=100000) ||
				( obj1.m_pLonLaty[obj1length-1]-obj2.m_pLonLaty[obj2length-1]<=100000&&
				obj1.m_pLonLatx[obj1length-1]-obj2.m_pLonLatx[obj2length-1]<=100000)){
			if ((obj1.m_pLonLaty[0]-obj2.m_pLonLaty[0]<=100000&&
					obj1.m_pLonLatx[0]-obj2.m_pLonLatx[0]<=100000) ||
					(obj1.m_pLonLaty[0]-obj2.m_pLonLaty[obj2length-1]<=100000&&
					obj1.m_pLonLatx[0]-obj2.m_pLonLatx[obj2length-1]<=100000)){
				if(dist01 < dist0)
					dist0 = dist01;
				if(dist11 < dist1)
					dist1 = dist11;
				if (dist0 < dist1)
					i = 0;
				else
					i = obj1length - 1;
			}
			else {
			    i = obj1length-1;
			}
		}
		else {
		    i =  0 ;
		}

		return i;
	}
    
    /**
     * Drops the points before index and keeps index to the end; an index past the end is clamped
     * so that one point remains. With five points and index 2, the result is p2 to p4.
     */
    public void cutBegIndex(int index ) {
    	if (index>=m_pLonLatx.length) {
    	    index = m_pLonLatx.length - 1;
    	}
    	int[] reslon = new int[m_pLonLatx.length-index];
    	int[] reslat = new int[m_pLonLatx.length-index];
    	short[] resz = new short[m_pLonLatx.length-index];
    	
    	System.arraycopy(m_pLonLatx, index, reslon, 0, m_pLonLatx.length-index);
    	System.arraycopy(m_pLonLaty, index, reslat, 0, m_pLonLatx.length-index);
    	System.arraycopy(m_pLonLatz, index, resz, 0, m_pLonLatx.length-index);

    	
    	m_pLonLatx = reslon;
    	m_pLonLaty = reslat;
    	m_pLonLatz = resz;
    }
    
    /**
     * Keeps the first index points, and a zero or negative index keeps just the first point.
     */
    public void cutEndIndex(int index) {
    	if(index<=0) {
			index = 1;
    	}
    	int[] reslon = new int[index];
    	int[] reslat = new int[index];
    	short[] resz = new short[index];
    	System.arraycopy(m_pLonLatx, 0, reslon, 0, index);
    	System.arraycopy(m_pLonLaty, 0, reslat, 0, index);
    	System.arraycopy(m_pLonLatz, 0, resz, 0, index);
    	m_pLonLatx = reslon;
    	m_pLonLaty = reslat;
    	m_pLonLatz = resz;
    }

    /**
     * Returns the index of the vertex nearest (lon, lat) by squared distance, taking the first one
     * on ties. Because of the 1e9 starting threshold, 0 is returned when every vertex is at least
     * about 31623 units away.
     */
    public int getCloestIndex(int lon, int lat) {
		int res = 0;
		float dist = 1000000000;
		for (int i=0;i<m_pLonLatx.length;i++) {
			float tempdist = (float)(m_pLonLaty[i]-lat)*(m_pLonLaty[i]-lat)+(float)(m_pLonLatx[i]-lon)*(m_pLonLatx[i]-lon);
			if (tempdist<dist) {
				res = i;
				dist = tempdist;
			}
		}
		
		return res;
    }
}
