/*
 * Keeps user-placed map icons in a local list and passes polylines and drive points to M3DEngine
 * and the surface's DrivePlineOverlay. Every add method takes its id from one shared counter.
 * onDraw projects each point to screen pixels and records where its icon landed.
 * getPointAtLocation hit-tests against those recorded spots, so a touch finds only points drawn in
 * the latest pass. Position updates look in the local list first and then fall back to the
 * overlay, while removals are always sent to the overlay and the engine. The public methods that
 * touch the list all synchronize on the instance.
 */
package com.evleria.m3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ViewConfiguration;

import com.evleria.maplet.MapEnvelope;
import com.evleria.maplet.MapObj;
import com.evleria.maplet.mapex.MapPointEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class M3DUsrIcon {

	private Context m_Context = null;
	private M3DSurface surface = null;
	/**
	 * Last id handed out; every add method pre-increments it, so ids start at 1 and points, drive
	 * points and polylines share one sequence.
	 */
	private int objID = 0;
	/**
	 * Holds only points from the two addPoint overloads; drive points and polylines are held by
	 * the overlay or the engine.
	 */
	private List<UsrPoint> usrPointList = new ArrayList<UsrPoint>();

	public  M3DUsrIcon(Context context, M3DSurface surface , M3DIcons iconMgr){
		m_Context = context;
		this.surface = surface;
	}

	/**
	 * Map point plus its own local id (separate from m_ID), height, icon and the pixel where
	 * onDraw last drew it.
	 */
	private static class UsrPoint extends MapPointEx
	{
		int z;
		int id;
		Drawable icon;

		private int hasBeenDrawX = 0;
		private int hasBeenDrawY = 0;
		private boolean hasBeenDrawn = false;
		private Rect touchableBound = new Rect();

		/**
		 * Touch box side is four times the platform touch slop, fixed once when the class loads.
		 */
		private static final int MINIMUM_TOUCH_DIAMETER = 4*ViewConfiguration.getTouchSlop();

		/**
		 * Square centred on the last drawn pixel; e.g. with side 32 around (100,200) it gives left
		 * 84, top 184, right 116, bottom 216. The same Rect is reused on each call, so callers
		 * must not keep it.
		 */
		public Rect getTouchableBounds() {
			int w = MINIMUM_TOUCH_DIAMETER;
			int l = hasBeenDrawX-w/2;
			int h = MINIMUM_TOUCH_DIAMETER;
			int t = hasBeenDrawY-h/2;
			touchableBound.set(l, t, l+w, t+h);
			return touchableBound;
		}

		public boolean drawn() {return hasBeenDrawn;}
		public int drawnX() { return hasBeenDrawX;}
		public int drawnY() { return hasBeenDrawY;}
	}

	/**
	 * The drawable is stored as given and its bounds are left as they are, so the caller sets its
	 * anchor. Returns the new local id, not the map point id.
	 */
	public synchronized int addPoint(int x, int y, short z , int id, String disc,Drawable drawable) {
		objID++;
		UsrPoint up = new UsrPoint();
		up.m_ID = id;//为地图点标识
		up.m_pName = disc;
		up.id = objID;
		up.m_pLonLatx = x;
		up.m_pLonLaty = y;
		up.z = z;
		up.icon = drawable;
		usrPointList.add(up);
		return objID;
	}
	public synchronized int addPoint(int x, int y, short z , int id, String disc, int modid) {
		objID++;
		UsrPoint up = new UsrPoint();
		up.m_ID = id;//为地图点标识
		up.m_pName = disc;
		up.id = objID;
		up.m_pLonLatx = x;
		up.m_pLonLaty = y;
		up.z = z;
		up.icon = m_Context.getResources().getDrawable(modid);
		if (up.icon != null) {
			// These bounds put the icon's bottom centre at the origin, so after onDraw translates
			// to the projected pixel the icon sits above the point; e.g. a 32x48 icon gets
			// (-16,-48,16,0).
			up.icon.setBounds(-up.icon.getIntrinsicWidth() / 2, -up.icon.getIntrinsicHeight(), up.icon.getIntrinsicWidth() / 2, 0);
		}
		usrPointList.add(up);
		return objID;
	}

	/**
	 * Drive points take an id from the shared counter but are stored only in the overlay; without
	 * an overlay the id is still consumed and returned.
	 */
	public synchronized int addDrivePoint(int x, int y, short z , int id, String disc, int modid) {
		objID++;
		int added_id = objID;
		DrivePlineOverlay pDriveObj = surface.getDrivePlineOverlay();
		if( pDriveObj != null ) pDriveObj.addDrivePoint(x,y,z,id,disc,modid,objID);
		return added_id;
	}

	/**
	 * Returns nID on a local match, otherwise the overlay's result, which lets drive point ids be
	 * moved here too; -1 if neither is available.
	 */
	public synchronized int updatePointXY(int nID, int ilon, int ilat, short z) {
		int  nRes = -1;
		Iterator<M3DUsrIcon.UsrPoint> iterPoint = usrPointList.iterator();
		while (iterPoint.hasNext()) {
			M3DUsrIcon.UsrPoint point = iterPoint.next();
			if (point.id != nID) continue;

			point.m_pLonLatx = ilon;
			point.m_pLonLaty = ilat;
			point.z = z;
			nRes = nID;
			break;
		}
		if( nRes == -1 )
		{
			DrivePlineOverlay pDriveObj = surface.getDrivePlineOverlay();
			if( pDriveObj != null ) nRes = pDriveObj.updatePointXY(nID,ilon,ilat,z);
		}
		return nRes;
	}

	/**
	 * Searches only local points, so drive point ids give -1; the new icon gets the same
	 * bottom-centre anchoring as addPoint.
	 */
	public synchronized int updatePointIcon(int nID, int newtype){
		Iterator<M3DUsrIcon.UsrPoint> iterPoint = usrPointList.iterator();
		while (iterPoint.hasNext()) {
			M3DUsrIcon.UsrPoint point = iterPoint.next();
			if (point.id != nID) continue;

			point.icon = m_Context.getResources().getDrawable(newtype);
			if(point.icon!=null){
				point.icon.setBounds(-point.icon.getIntrinsicWidth()/2, -point.icon.getIntrinsicHeight(),
						point.icon.getIntrinsicWidth()/2, 0);
			}

			return nID;
		}

		return -1;
	}
	public synchronized int updatePointIcon(int nID, Drawable drawable){
		Iterator<M3DUsrIcon.UsrPoint> iterPoint = usrPointList.iterator();
		while (iterPoint.hasNext()) {
			M3DUsrIcon.UsrPoint point = iterPoint.next();
			if (point.id != nID) continue;

			point.icon = drawable;

			return nID;
		}

		return -1;
	}

	/**
	 * The polyline lives only in the engine, never in the local list; cos becomes engine flag 1 or
	 * 0, and the last two arguments are 0.
	 */
	public synchronized int addPline(int[] x, int[] y, short[] z ,String disc,int type, boolean cos, int colorm, int mw,int colorb, int bw){
		objID++;
		if(cos){
			M3DEngine.addPline(x, y, z, disc,type, objID, 1, colorm, mw, colorb, bw, 0, 0);
		}else{
			M3DEngine.addPline(x, y, z, disc, type, objID, 0, colorm, mw, colorb, bw, 0, 0);
		}
		return objID;
	}

	/**
	 * The engine receives state where addPline passes type, while the overlay receives both values
	 * along with the same id.
	 */
	public synchronized int addDrivePline(int[] x, int[] y, short[] z ,String disc,int type, boolean cos, int colorm, int mw,int colorb, int bw,int state, int mapid, int linkid){
		objID++;
		if(cos){
			M3DEngine.addPline(x, y, z, disc,state, objID, 1, colorm, mw, colorb, bw, mapid, linkid);
		}else{
			M3DEngine.addPline(x, y, z, disc,state, objID, 0, colorm, mw, colorb, bw, mapid, linkid);
		}

		DrivePlineOverlay pdriveObj = surface.getDrivePlineOverlay();
		if(pdriveObj!=null) pdriveObj.addDrivePline(x, y, z, disc, type, cos, colorm, mw, colorb, bw, state, objID, mapid, linkid);
		M3DEngine.invalidateTilesLayer(0);
		return objID;
	}

	public synchronized void removeAllObjs()
	{
		DrivePlineOverlay driveobj = surface.getDrivePlineOverlay();
		if( driveobj != null )  driveobj.removeAll();
		M3DEngine.removeAllObjs();
		usrPointList.clear();
		M3DEngine.invalidateTilesLayer(0);
	}

	/**
	 * The id is sent to the overlay and the engine whatever it is, because the id space is shared;
	 * the return value reflects only the local list.
	 */
	public synchronized boolean removeObj(int id) {
		DrivePlineOverlay driveobj = surface.getDrivePlineOverlay();
		if( driveobj != null ) driveobj.removeObj(id);
		M3DEngine.removeObj(id);

		// An index loop lets remove(i) run and return at once without an iterator.
		for(int i=0; i<usrPointList.size(); i++) {
			M3DUsrIcon.UsrPoint point = usrPointList.get(i);
			if ((point.id == id) ){
				usrPointList.remove(i);
				return true;
			}
		}
		return false;
	}

	public synchronized void onDraw(Canvas canvas) {
		int h = surface.getHeight();
		int w = surface.getWidth();

		// Top row for drawing: the low 16 bits of glToPixel(0, 2h, 0), sign-extended through short
		// and clamped at 0; points above it are skipped.
		int miny = Math.max(0, (short)(M3DEngine.glToPixel(0, h*2, 0) & 0xFFFF));

		for(int i=0; i<usrPointList.size(); i++) {
			UsrPoint point = usrPointList.get(i);

			if ((point==null) || (point.icon==null)) continue;
			// Reset before the visibility check, so a point that leaves the screen cannot be hit
			// with stale coordinates.
			point.hasBeenDrawn = false;

			// The result packs x in the high 16 bits and y in the low 16; e.g. 0x006400C8 gives x
			// 100, y 200.
			int sxy = M3DEngine.lonlatToPixel(point.m_pLonLatx, point.m_pLonLaty, point.z);
			short x = (short)(sxy>>16);
			short y = (short)(sxy&0xFFFF);

			if (y<miny || y>h || x<0 || x>w) continue;

			// save and restore keep the translate from carrying over to the next icon.
			canvas.save();
			canvas.translate(x, y);
			point.icon.draw(canvas);
			canvas.restore();
			
			point.hasBeenDrawn = true;
			point.hasBeenDrawX = x;
			point.hasBeenDrawY = y;
		}
	}

	/**
	 * Search box spans 80 units per zoom step in lon and 64 in lat on each side; e.g. zoom 10
	 * gives ±800 and ±640. It is built outside the lock. Unnamed points are left out, and the list
	 * holds the stored objects themselves.
	 */
	public List<MapPointEx> getPointList(int lon, int lat) {
		MapEnvelope mapenv = new MapEnvelope();
		int zoom = M3DEngine.getZoomValue();
		mapenv.m_iStartLon = lon-zoom*16*5;
		mapenv.m_iEndLon   = lon+zoom*16*5;
		mapenv.m_iStartLat = lat-zoom*16*4;
		mapenv.m_iEndLat   = lat+zoom*16*4;

		List<MapPointEx> res = new ArrayList<MapPointEx>();

		synchronized (this) {
			for (MapPointEx pl : usrPointList) {
				if ((pl.m_pName!=null) && (mapenv.include(pl.m_pLonLatx, pl.m_pLonLaty))) res.add(pl);
	        }
		}
		return res;
	}

	/**
	 * Among drawn points whose touch box holds (x,y), returns the one nearest its drawn pixel by
	 * squared distance, or null; a tie keeps the earlier point because the comparison is strict.
	 */
	public MapPointEx getPointAtLocation(int x, int y) {
		UsrPoint res = null;
		int closestDistanceSquared = Integer.MAX_VALUE;

		synchronized (this) {
			for (UsrPoint pl : usrPointList) {
		        if (!pl.drawn() || !pl.getTouchableBounds().contains(x, y)) continue;
		        int dx = x-pl.drawnX();
		        int dy = y-pl.drawnY();
		        int distanceSquared = dx*dx+dy*dy;

				if (distanceSquared < closestDistanceSquared) {
					closestDistanceSquared = distanceSquared;
					res = pl;
				}
			}
		}

		return res;
	}

	/**
	 * Appends each local point inside env to res without clearing it; unlike getPointList, unnamed
	 * points are included.
	 */
	public synchronized void getData(MapEnvelope env, int zoom, int type, List<MapObj> res) {
		for (UsrPoint point: usrPointList) {
			if (env.include(point.m_pLonLatx, point.m_pLonLaty)) res.add(point);
		}
	}

}
