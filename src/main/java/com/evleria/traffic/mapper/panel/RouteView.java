/*
 * Draws a fixed 720×1130 traffic panel for the current route play list. reloadRoute fetches the
 * standard and recommended routes from the traffic service and fits a padded lon/lat envelope
 * around them. It turns each route link into a screen Path coloured by its event state, and reads
 * road polylines and names from M3DEngine into background paths and labels. buildBGBitmap
 * rasterizes the background roads and labels into m_BGBitmap, and rebuilds it again whenever
 * onTrafInfoStatChanged reports new traffic status. onDraw copies that bitmap, overlays the route
 * with moving arrow dashes, the start and end icons and the device position turned by the
 * orientation sensor, then asks to be drawn again 500 ms later. open starts the location and
 * sensor updates and stop removes them.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.evleria.m3d.LabelRect;
import com.evleria.m3d.M3DEngine;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.MapEnvelope;
import com.evleria.maplet.mapex.ScrCoordinate;
import com.evleria.maplet.trafinfo.CityConnector;
import com.evleria.tools.ByteBuffer;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.route.ATRoute;
import com.evleria.traffic.route.EvtLinks;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIInfoList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to CityConnector for traffic status changes, which recolour the background, and to
 * location updates, which move the position icon.
 */
public class RouteView extends View implements CityConnector.TrafInfoStatListener, LocationListener {
	private Paint m_Paint = new Paint();
	/**
	 * Offsets added to projected route points; both are zero, so the projection starts at the
	 * bitmap's top-left corner.
	 */
	private final static int m_BaseX = 0;
	private final static int m_BaseY = 0;
	
	/**
	 * Size of the background bitmap and of the projection target; all screen coordinates use these
	 * constants, not the View's measured size.
	 */
	private final static int m_Width = 720;
	private final static int m_Height = 1130;
	
	/**
	 * After reloadRoute this holds the padded, re-centred bounds shared by the route projection,
	 * lonlatToPixel and pixelToLonLat.
	 */
	private MapEnvelope m_RouteEnv = new MapEnvelope(); 
	/**
	 * Set in onLocationChanged; stays null until the first fix, which keeps the location icon
	 * hidden.
	 */
	private MapCoordinate      mMyLocation;
	
	/**
	 * One projected polyline and its stroke colour; background road entries also carry the road
	 * class from the map data and a stroke width.
	 */
	static private class RouteSegment {
		Path m_Path;
		int m_ifColor;
		int m_iConfType;
		
		int m_iMapID;
		int m_iLinkID;
		
		int m_iWidth;
	};
	
	/**
	 * Icon bounds are set around the origin, so translating the canvas to (x, y) places the icon's
	 * anchor on that point.
	 */
	static private class RouteEnds {
		Drawable icon;
		int x;
		int y;
	};		
	
	private RouteEnds m_Start = new RouteEnds();
	private RouteEnds m_End = new RouteEnds();
	private RouteEnds m_MyLoc = new RouteEnds();
	
	/**
	 * Background roads are painted into m_BGBitmap by buildBGBitmap rather than drawn in each
	 * onDraw.
	 */
	private List<RouteSegment> m_BGList = new ArrayList<RouteSegment>();
	/**
	 * Keyed by the cleaned road name, so every polyline sharing a name adds its points to one
	 * label.
	 */
	private Map<String, RVPlineLabel> m_NewLabelSet = new HashMap<String, RVPlineLabel>();
	
	/**
	 * Shared by every buildLabelCoordinate call in one reload and cleared at the start of the
	 * next.
	 */
	private List<LabelRect> m_NewRectList = new ArrayList<LabelRect>(); 
	/**
	 * Route segments split by state: R holds code 3, Y code 2 and G everything else; each list
	 * gets its own dash speed in onDraw.
	 */
	private List<RouteSegment> m_PathListR = new ArrayList<RouteView.RouteSegment>();
	private List<RouteSegment> m_PathListG = new ArrayList<RouteView.RouteSegment>();
	private List<RouteSegment> m_PathListY = new ArrayList<RouteView.RouteSegment>();


	/**
	 * RGB_565 carries no alpha, so the erased bitmap is opaque black behind the roads.
	 */
	private Bitmap m_BGBitmap;
	private CityConnector server = null;
	
	private ApplicationEx  m_Application;
	private SensorManager mSensorManager;
	/**
	 * Azimuth in degrees from the orientation sensor, used to rotate the location icon.
	 */
	private float         m_fOrentation;

	public RouteView (Context context, ApplicationEx app) {
		super(context);
		
		server = new CityConnector(this);
		server.setCityNum(110000);
		m_BGBitmap =  Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.RGB_565);
		m_Paint.setAntiAlias(true);
		
		m_Application = app;
		m_Start.icon =  context.getResources().getDrawable(R.drawable.start);
		m_End.icon   =  context.getResources().getDrawable(R.drawable.destination);
		m_MyLoc.icon =  context.getResources().getDrawable(R.drawable.da_ic_my_location);
		// Start and end icons span -w/2..w/2 and -h..0, so their bottom centre sits on the point;
		// the location icon is centred instead, so it rotates about its middle.
		m_Start.icon.setBounds(-m_Start.icon.getIntrinsicWidth()/2, -m_Start.icon.getIntrinsicHeight(),
				m_Start.icon.getIntrinsicWidth()/2, 0);
		m_End.icon.setBounds(-m_End.icon.getIntrinsicWidth()/2, -m_End.icon.getIntrinsicHeight(),
				m_End.icon.getIntrinsicWidth()/2, 0);
		m_MyLoc.icon.setBounds(-m_MyLoc.icon.getIntrinsicWidth()/2, -m_MyLoc.icon.getIntrinsicHeight()/2,
				m_MyLoc.icon.getIntrinsicWidth()/2, m_MyLoc.icon.getIntrinsicHeight()/2);
		
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Pair with stop, which removes both registrations.
	 */
	public void open () {
		m_Application.requestLocationUpdates(this);
		
		mSensorManager.registerListener(mListener, 
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), 
                SensorManager.SENSOR_DELAY_UI);
	}

	public void stop() {
		m_Application.removeUpdates(this);
		mSensorManager.unregisterListener(mListener);
	}
	
	
	/**
	 * Returns early, keeping the previous drawing, when the service or play list is missing; a
	 * RemoteException is printed and treated as no play list.
	 */
	public void reloadRoute() {
		ITIService mTrafficService = MainInfo.GetInstance().getTrafficService();
		if (mTrafficService == null)
			return;
		
		TIInfoList mPlayList = null;
		try {
			mPlayList = mTrafficService.getPlayList();
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}	
		
		if (mPlayList == null)
			return;
		
		// Clearing happens only after a play list is obtained, so a failed fetch leaves the old
		// state intact.
		m_BGList.clear();
		m_PathListR.clear();
		m_PathListG.clear();
		m_PathListY.clear();
		
		m_NewLabelSet.clear();
		m_NewRectList.clear();
		// A fresh envelope lets ext2inc grow it from this reload's route points only.
		m_RouteEnv = new MapEnvelope();
		
		
		ATRoute standardRoute = mPlayList.getStandardRoute();
		ATRoute  recommendRoute = mPlayList.getRecommenddRoute();
		
		if (standardRoute != null) {
			for(EvtLinks evtlink : standardRoute.links) {
				for(int i=0; i<evtlink.x.length; i++) {
					m_RouteEnv.ext2inc(evtlink.x[i], evtlink.y[i]);
				}
			}
		}
		
		if (recommendRoute != null) {
			for(EvtLinks evtlink : recommendRoute.links) {
				for(int i=0; i<evtlink.x.length; i++) {
					m_RouteEnv.ext2inc(evtlink.x[i], evtlink.y[i]);
				}
			}
		}
	
		int dlon = m_RouteEnv.m_iEndLon - m_RouteEnv.m_iStartLon;
		int dlat = m_RouteEnv.m_iEndLat - m_RouteEnv.m_iStartLat;
		int cenlon = (m_RouteEnv.m_iEndLon + m_RouteEnv.m_iStartLon)/2;
		int cenlat = (m_RouteEnv.m_iEndLat + m_RouteEnv.m_iStartLat)/2;;
		// Enforces a minimum span of 200000 on the larger axis, then at least a 3:5 ratio between
		// axes, then 10% padding; spans of 100000×50000 become 200000×50000, then 200000×120000,
		// then 220000×132000.
		if (Math.max(dlon, dlat) < 200000) {
			if (dlon > dlat)
				dlon = 200000;
			else 
				dlat = 200000;
		}
		
		if (dlat < dlon*3/5)
			dlat = dlon*3/5;
		if (dlon < dlat*3/5)
			dlon = dlat*3/5;
		
		dlon = dlon*11/10;
		dlat = dlat*11/10;
		
		// The padded spans are re-centred on the original centre, so the route stays in the middle
		// of the bitmap.
		m_RouteEnv.m_iEndLon = dlon/2 + cenlon;
		m_RouteEnv.m_iEndLat = dlat/2 + cenlat;
		m_RouteEnv.m_iStartLon = cenlon - dlon/2;
		m_RouteEnv.m_iStartLat =  cenlat - dlat/2;
		
		float basex = m_BaseX;
		float basey = m_BaseY;
		
		float width = m_Width;
		float height = m_Height;
		
		if (standardRoute != null) {
			for(EvtLinks evtlink : standardRoute.links) {
				RouteSegment rs = new RouteSegment();
				rs.m_Path = new Path();
				// x grows with longitude from the left edge and y grows southward from the top
				// (north up); a point at the centre longitude maps to x = 360.
				rs.m_Path.moveTo((evtlink.x[0] - m_RouteEnv.m_iStartLon)*width/dlon + basex, 
						(m_RouteEnv.m_iEndLat - evtlink.y[0])*height/dlat + basey);
				
				for(int i=1; i<evtlink.x.length; i++) {
					rs.m_Path.lineTo((evtlink.x[i] - m_RouteEnv.m_iStartLon)*width/dlon + basex, 
							(m_RouteEnv.m_iEndLat - evtlink.y[i])*height/dlat + basey);
				}
				
				// The state code chooses both the stroke colour and the bucket, and so the dash
				// speed.
				int statCode = getStatCode(evtlink.evtCode);
				rs.m_ifColor = getStatColor(statCode);
				if (3 == statCode) {
					m_PathListR.add(rs);
				} else if (2 == statCode) {
					m_PathListY.add(rs);
				} else {
					m_PathListG.add(rs);
				}
			}
			
			// Only the standard route sets the start and end markers.
			m_Start.x = (int)((standardRoute.startx - m_RouteEnv.m_iStartLon)*width/dlon + basex);
			m_Start.y = (int)((m_RouteEnv.m_iEndLat - standardRoute.starty)*height/dlat + basey);
			
			m_End.x =  (int)((standardRoute.endx - m_RouteEnv.m_iStartLon)*width/dlon + basex);
			m_End.y =  (int)((m_RouteEnv.m_iEndLat - standardRoute.endy)*height/dlat + basey);
			
		}
		
		
		// Recommended-route links go into the same buckets and share their styles; their ends are
		// not marked.
		if (recommendRoute != null) {
			for(EvtLinks evtlink : recommendRoute.links) {
				RouteSegment rs = new RouteSegment();
				rs.m_Path = new Path();
				
				rs.m_Path.moveTo((evtlink.x[0] - m_RouteEnv.m_iStartLon)*width/dlon + basex, 
						(m_RouteEnv.m_iEndLat - evtlink.y[0])*height/dlat + basey);
				
				for(int i=1; i<evtlink.x.length; i++) {
					rs.m_Path.lineTo((evtlink.x[i] - m_RouteEnv.m_iStartLon)*width/dlon + basex, 
							(m_RouteEnv.m_iEndLat - evtlink.y[i])*height/dlat + basey);
				}
				
				int statCode = getStatCode(evtlink.evtCode);
				rs.m_ifColor = getStatColor(statCode);
				if (3 == statCode) {
					m_PathListR.add(rs);
				} else if (2 == statCode) {
					m_PathListY.add(rs);
				} else {
					m_PathListG.add(rs);
				}
			}
		}
		
		if (dlon <= 0 || dlat <= 0)
			return;
		
		// Float division, e.g. 220000 / 1130 / 2 ≈ 97.3; the same value drives the class filter
		// below and, cast to int and capped at 149, the engine request.
		float zoom =  Math.max(dlon, dlat)/Math.max(width, height)/2;

		
		byte[] data = M3DEngine.getDataFull(m_RouteEnv.m_iStartLon, m_RouteEnv.m_iStartLat, 
				m_RouteEnv.m_iEndLon, m_RouteEnv.m_iEndLat, 
				Math.min(149, (int)zoom), 240);
		if (data == null)
			return;
		
		// Layout as read here: 4 skipped bytes, an int polyline count, then per polyline a short
		// kind, a short point count, that many int lon/lat pairs, a byte name length and two bytes
		// per name character.
		ByteBuffer myBuffer = ByteBuffer.wrap(data);
		myBuffer.skip(4);
		int plinecnt = myBuffer.getInt();
		for(int i=0; i<plinecnt; i++) {
			boolean filte = false;
			
			RouteSegment rs = new RouteSegment();
			rs.m_Path = new Path();
			
			int kind = myBuffer.getShort();
			// kind packs class and type, e.g. 712 gives class 7 and type 12.
			rs.m_iConfType = kind/100;
			int type = kind%100;
			
			// Above zoom 100 only classes 1, 2 and 7 are kept; above 25 classes 1–3, 7 and 8;
			// otherwise every class passes; types 9 and 10 are always dropped.
			if (zoom > 100) {
				if (rs.m_iConfType > 7 || (rs.m_iConfType < 7 && rs.m_iConfType > 2) || rs.m_iConfType <= 0)
					filte = true;
			} else if (zoom > 25) {
				if (rs.m_iConfType > 8 || (rs.m_iConfType < 7 && rs.m_iConfType > 3) || rs.m_iConfType <= 0)
					filte = true;
			}
			
			if (type == 9 || type == 10)
				filte = true;
			
			if (!filte) {
				// Classes 7 and ≤2 are drawn 15 px wide and get the larger label font; all others
				// are 7 px wide.
				if (7 == rs.m_iConfType || rs.m_iConfType <= 2) {
					rs.m_iWidth = 15;
				} else {
					rs.m_iWidth = 7;
				}
				
				int coorlength = myBuffer.getShort();
				int lon[] = null;
				int lat[] = null;
				ScrCoordinate[] coorArray = null;
				if (coorlength > 0) {
					lon = new int[coorlength];
					lat = new int[coorlength];
					coorArray= new ScrCoordinate[coorlength];
					for(int k=0; k<coorlength; k++)
						coorArray[k] = new ScrCoordinate();
					
				}
				for(int k=0; k<coorlength; k++) 	{
					lon[k] = myBuffer.getInt();
					lat[k]  = myBuffer.getInt();
					// Same projection as the route but without the base offset, truncated to
					// short.
					coorArray[k].x = (short)((lon[k] - m_RouteEnv.m_iStartLon)*width/dlon);
					coorArray[k].y =  (short)((m_RouteEnv.m_iEndLat - lat[k])*height/dlat);
					if (k == 0)
						rs.m_Path.moveTo(coorArray[k].x, coorArray[k].y);
					else
						rs.m_Path.lineTo(coorArray[k].x, coorArray[k].y);
				}
				
				int namelength = myBuffer.get();
				if (namelength > 0) {
					// Full-width and ASCII digits and the letters S, X, G are stripped, so names
					// differing only in those characters share one label; names with the three
					// listed suffixes get no label.
					String name = myBuffer.getUNIString(namelength).replaceAll("[１２３４５６７８９０ＳＸＧ1234567890SXG]", "");
					if(!name.endsWith("辅路") && !name.endsWith("入口") && !name.endsWith("出口")) {
						RVPlineLabel pllabel = m_NewLabelSet.get(name);
						if (pllabel == null) {
							int fontsize;
							if (7 == rs.m_iConfType || rs.m_iConfType <= 2) {
								fontsize = 48;
							} else {
								fontsize = 32;
							}
							pllabel = new RVPlineLabel(name, fontsize, 255, 255, 255, Color.argb(255, 128, 128, 128), this);
							// The label keeps the index of the first polyline that used its name.
							pllabel.m_iIndex = i;
							m_NewLabelSet.put(name, pllabel);
						}
						
						pllabel.addLonLats(lon, lat);
					}
				}
				// Colour comes from the engine's traffic state for the segment's map and link IDs.
				rs.m_ifColor = getStatColorBG(M3DEngine.getTrafIDStat(rs.m_iMapID, rs.m_iLinkID));
				m_BGList.add(rs);
			} else {
				myBuffer.skip(myBuffer.getShort()*8);
				myBuffer.skip(myBuffer.get()*2);
			}
		}
		
		
		List<RVPlineLabel> newLabelSet = new ArrayList<RVPlineLabel>(m_NewLabelSet.values());
		// Sorts by descending first index, so labels from later polylines are built first and add
		// their rectangles to m_NewRectList earlier.
		Collections.sort(newLabelSet, new Comparator<RVPlineLabel>(){
			public int compare(RVPlineLabel lhs, RVPlineLabel rhs) {
				return rhs.m_iIndex - lhs.m_iIndex;
			}
			
		});
		for(int i=0; i<newLabelSet.size(); i++) {
			RVPlineLabel label = newLabelSet.get(i);
			label.buildLonLat();
			label.buildLabelCoordinate((int)zoom, m_Width, m_Height, 0, m_NewRectList);
		}
		
		
		// The bitmap is rebuilt last, after every label has its placement.
		buildBGBitmap();
	}
	
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		
		m_Paint.setStyle(Paint.Style.STROKE);
		
		canvas.drawBitmap(m_BGBitmap, 0, 0, null);
		
		// Each frame moves the dash phase: red by 0.2, yellow by 0.5 and green by 2 px, so green
		// arrows travel fastest.
		mPhaseR = (float)(mPhaseR - 0.2);
		m_Paint.setPathEffect(makeEffects(mPhaseR));
		for(int i=0; i<m_PathListR.size(); i++) {
			RouteSegment rs = m_PathListR.get(i);
			m_Paint.setColor(rs.m_ifColor);
			canvas.drawPath(rs.m_Path, m_Paint);
		}		
		
		mPhaseY -= 0.5f;
		m_Paint.setPathEffect(makeEffects(mPhaseY));
		for(int i=0; i<m_PathListY.size(); i++) {
			RouteSegment rs = m_PathListY.get(i);
			m_Paint.setColor(rs.m_ifColor);
			canvas.drawPath(rs.m_Path, m_Paint);
		}		
		
		mPhaseG -= 2f;
		m_Paint.setPathEffect(makeEffects(mPhaseG));
		for(int i=0; i<m_PathListG.size(); i++) {
			RouteSegment rs = m_PathListG.get(i);
			m_Paint.setColor(rs.m_ifColor);
			canvas.drawPath(rs.m_Path, m_Paint);
		}		
		
		// Markers are drawn only when all four coordinates are non-zero, so a marker landing
		// exactly on x = 0 or y = 0 hides both.
		if (m_Start.x != 0 && m_Start.y != 0 && m_End.x != 0 && m_End.y != 0) {
			canvas.save();
			canvas.translate(m_Start.x, m_Start.y);
			m_Start.icon.draw(canvas);
			canvas.restore();	
			
			canvas.save();
			canvas.translate(m_End.x, m_End.y);
			m_End.icon.draw(canvas);
			canvas.restore();	
		}
		
		if (mMyLocation != null) {
			int sxy  = lonlatToPixel(mMyLocation.x, mMyLocation.y, 0);
			// Unpacks lonlatToPixel's result: the high half is x and the low half read as a signed
			// short is y, e.g. (360 << 16) + 565 gives (360, 565).
			m_MyLoc.x   = (short)(sxy>>16);
			m_MyLoc.y   = (short)(0xffff&sxy);

			canvas.save();
			canvas.translate(m_MyLoc.x, m_MyLoc.y);
			canvas.rotate(m_fOrentation);
			m_MyLoc.icon.draw(canvas);
			canvas.restore();	
		}
		
		
		// Keeps the animation running by scheduling the next frame.
		postInvalidateDelayed(500);
	}
	
	
	// Maps an event code to a traffic state: 3 red, 2 yellow, 1 or 0 green.
	private int getStatCode(int evtCode) {

		if ((evtCode >= 101 && evtCode <= 106)
			||(evtCode >= 129 && evtCode <= 130)
			||(evtCode >= 70 && evtCode <= 76)
			|| evtCode == 122
			|| evtCode == 125
			|| evtCode == 136
			|| (evtCode >= 142 && evtCode<= 143) ) {
			return 3;
		}
		
		if ( (evtCode >= 108 && evtCode <= 113)
			||(evtCode >= 115 && evtCode <= 120)
			||(evtCode >= 131 && evtCode <= 135)
			||(evtCode >= 138 && evtCode <= 140)
			|| evtCode == 2) {
			return 2;
		}
		
		if (evtCode == 124 || evtCode == 137)
			return 1;
		
		return 0;
	}
	
	/**
	 * Indexes with stat-1: 1 gives the same green as 0, 2 yellow (255, 246, 0), 3 red (255, 0, 0).
	 */
	private int getStatColor(int stat) {
		int  colorr[] = {100, 255, 255};
		int  colorg[] = {238, 246, 0};
		int  colorb[] = {17, 0, 0};
		if (stat > 0)
			return Color.argb(255, colorr[stat-1], colorg[stat-1], colorb[stat-1]);
		
		return Color.argb(255, 100, 238, 17);
	}
	
	/**
	 * Darker palette for background roads: 0 and 1 give (50, 119, 9), 2 gives (127, 123, 0), 3
	 * gives (127, 0, 0).
	 */
	private int getStatColorBG(int stat) {
		int  colorr[] = {50, 127, 127};
		int  colorg[] = {119, 123, 0};
		int  colorb[] = {9, 0, 0};
		if (stat > 0)
			return Color.argb(255, colorr[stat-1], colorg[stat-1], colorb[stat-1]);
		
		return Color.argb(255, 50, 119, 9);
	}
	
	
	/**
	 * Dash phases advanced in onDraw, one per state bucket.
	 */
	private float mPhaseR = 0;
	private float mPhaseG = 0;
	private float mPhaseY = 0;

    /**
     * Arrowhead 12 px long and 12 px tall, pointing along +x.
     */
    private static Path makePathDash() {
        Path p = new Path();
        p.moveTo(4, 0);
        p.lineTo(0, -6);
        p.lineTo(4, -6);
        p.lineTo(12, 0);
        p.lineTo(4, 6);
        p.lineTo(0, 6);
        return p;
    }
	    
    private PathEffect makeEffects(float phase) {
        // The 12 px advance equals the arrow length, so arrows stamp end to end and turn with the
        // path; a new effect is built each call because the phase changes.
        PathEffect e3 = new PathDashPathEffect(makePathDash(), 12, phase, PathDashPathEffect.Style.ROTATE);
        return e3;
    }
	
	
	/**
	 * Recolours existing background roads from the engine's current state; postInvalidate can be
	 * called from any thread.
	 */
	public void onTrafInfoStatChanged(CityConnector connect, int flag) {
		for(int i=0; i<m_BGList.size(); i++) {
			RouteSegment rs = m_BGList.get(i);
			rs.m_ifColor = getStatColorBG(M3DEngine.getTrafIDStat(rs.m_iMapID, rs.m_iLinkID));
		}
		
		buildBGBitmap();
		postInvalidate();
	}
	
	
	/**
	 * Roads are drawn first with round caps and joins, then every label on top of them.
	 */
	private void buildBGBitmap() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		
		m_BGBitmap.eraseColor(0);
		Canvas canvas = new Canvas(m_BGBitmap);
		
		for(int i=0; i<m_BGList.size(); i++) {
			RouteSegment rs = m_BGList.get(i);
			paint.setColor(rs.m_ifColor);
			paint.setStrokeWidth(rs.m_iWidth);
			canvas.drawPath(rs.m_Path, paint);
		}
		
		paint = new Paint();
		paint.setStrokeWidth(4);
		paint.setAntiAlias(true);
		for(RVPlineLabel label : m_NewLabelSet.values()) {
			label.onDraw(canvas, m_Width, m_Height, 0);
		}		
	}
	
	
	
    // Returns the screen position packed as (x << 16) + y.
    public int lonlatToPixel(int lon, int lat, int z) {
    	// Same mapping as reloadRoute's float projection, done in integer arithmetic, so results
    	// truncate.
    	int sx = (lon-m_RouteEnv.m_iStartLon)*m_Width/(m_RouteEnv.m_iEndLon - m_RouteEnv.m_iStartLon) + m_BaseX;
    	int sy = (m_RouteEnv.m_iEndLat-lat)*m_Height/(m_RouteEnv.m_iEndLat - m_RouteEnv.m_iStartLat) + m_BaseY;
        return (sx<<16)+sy;
    }

    /**
     * Inverse of lonlatToPixel; the caller supplies an array of at least two elements, receiving
     * longitude then latitude.
     */
    public void pixelToLonLat(int sx, int sy, int lonlat[]) {
    	lonlat[0] = (m_RouteEnv.m_iEndLon - m_RouteEnv.m_iStartLon)*(sx+m_BaseX)/m_Width + m_RouteEnv.m_iStartLon;
    	lonlat[1] = m_RouteEnv.m_iEndLat - (m_RouteEnv.m_iEndLat - m_RouteEnv.m_iStartLat)*(sy+m_BaseY)/m_Height;
    }
    
	public void onLocationChanged(Location location){
		// Degrees × 3600 × 1000 gives thousandths of an arc-second, the integer unit then passed
		// to lonlatToPixel.
		mMyLocation = new MapCoordinate((int)(location.getLongitude()*3600*1000), (int)(location.getLatitude()*3600*1000));
		postInvalidate();
	}

	/**
	 * Empty callbacks required by LocationListener.
	 */
	public void onProviderDisabled(String provider){}
	public void onProviderEnabled(String provider){}
	public void onStatusChanged(String provider, int status, Bundle extras){}
	

	private SensorEventListener mListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // values[0] of the orientation sensor is the azimuth in degrees.
            m_fOrentation = event.values[0];
        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    
}
