/*
 * Keeps route polylines and marker points for a map overlay and paints them onto a Canvas. Map
 * coordinates become screen pixels through M3DEngine.lonlatToPixel, which packs x into the high 16
 * bits and y into the low 16 bits of one int. Public synchronized methods add, move and remove
 * lines in usrplineOrgList and points in usrpointList, each found by its own id. The draw override
 * paints the point markers and records where each landed, so getTouchableBounds can hit-test it.
 * The line painters work in layers for each selection state: a white halo, a darker border, then
 * the coloured line, with a translucent mask between unselected and selected routes.
 */
package com.evleria.m3d;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.ViewConfiguration;

import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapEnvelope;
import com.evleria.maplet.Overlay;
import com.evleria.maplet.mapex.MapPointEx;

import java.util.ArrayList;
import java.util.List;

public class DrivePlineOverlay extends Overlay {

	/**
	 * 路径被选中
	 */
	public static int DRIVELINE_SELECT = 1;
	/**
	 * 路径没有被选中
	 */
	public static int DRIVELINE_UNSELECT = 0;
	/**
	 * 两点之间的最小该被弯折的距离
	 */
	private static int MAXPOINTDIS = 20;
	/**
	 * 路径一共的显示线宽
	 */
	private static int LINEWIDTH = 16;
	/**
	 * 红色路径颜色
	 */
	private static int REDROUTECOLOR=Color.argb(255, 255, 0, 0);
	/**
	 * 灰色路径颜色
	 */
	private static int GRAYNOROUTECOLOR=Color.argb(255, 181, 178, 181);
	/**
	 * 裁切时,线段在裁切窗口左侧
	 */
	private static int CLIP_LEFT = 1;
	/**
	 * 裁切时,线段在裁切窗口右侧
	 */
	private static int CLIP_RIGHT = 2;
	/**
	 * 裁切时,线段在裁切窗口底部
	 */
	private static int CLIP_BOTTOM = 4;
	/**
	 * 裁切时,线段在裁切窗口顶部
	 */
	private static int CLIP_TOP = 8;

	/**
	 * Lines as added through addDrivePline, in insertion order; the label, route envelope and
	 * start point all read this list.
	 */
	private List<DrivePline> usrplineOrgList = null;
	/**
	 * List the stroke painters iterate; a painter's joining logic relies on neighbouring entries
	 * being in route order.
	 */
	private List<DrivePline> usrplineList = null;
	private List<DrivePoint> usrpointList = null;
	private Context m_Context = null;
	private M3DSurface surface = null;

	/**
	 * When this equals 2, drawPoints hides points whose bShowInDrv is false.
	 */
	private int m_iMapMode=1;

	/**
	 * Coordinates of the last point added with "start" in its description; 0 on either axis is
	 * treated as not set by getStartPoint.
	 */
	private int startlon=0,startlat=0;
	public DrivePlineOverlay(Context context, M3DSurface surface) {
		super();
		usrplineOrgList = new ArrayList<DrivePline>();
		// Both fields refer to the same list object after construction, so lines added here are
		// what the painters walk.
		usrplineList = usrplineOrgList;
		usrpointList = new ArrayList<DrivePoint>();
		m_Context = context;
		this.surface = surface;
	}
	public void setMapMode(int mapmode) {
		this.m_iMapMode = mapmode;
	}
	/**
	 * Builds a marker from the given map position and drawable resource, appends it to
	 * usrpointList and returns objid, which updatePointXY and removeObj later match against.
	 */
	public synchronized int addDrivePoint(int x, int y, short z, int id,
			String disc, int modid, int objid) {
		DrivePoint up = new DrivePoint();
		up.m_ID = id;
		up.m_pName = disc;
		up.id = objid;
		up.m_pLonLatx = x;
		up.m_pLonLaty = y;
		up.z = z;
		up.icon = m_Context.getResources().getDrawable(modid);
		if (up.icon != null) {
			// Anchors the icon by its bottom centre: a 40×60 icon gets bounds (-20,-60,20,0), so
			// after drawPoints translates to the point the tip sits on the map position.
			up.icon.setBounds(-up.icon.getIntrinsicWidth() / 2, -up.icon
					.getIntrinsicHeight(), up.icon.getIntrinsicWidth() / 2, 0);
		}
		// A start marker records the route start for getStartPoint and is hidden when the map mode
		// is 2.
		if(up.m_pName.contains("start")){
			this.startlon=x;
			this.startlat=y;
			up.bShowInDrv=false;
		}
		usrpointList.add(up);
		return objid;
	}

	/**
	 * Moves the first point whose objid equals nID; returns nID when one is found and -1
	 * otherwise.
	 */
	public synchronized int updatePointXY(int nID, int ilon, int ilat, short z) {
		for (DrivePoint p : usrpointList) {
			if (p.id == nID) {
				p.m_pLonLatx = ilon;
				p.m_pLonLaty = ilat;
				p.z = z;
				return nID;
			}
		}
		return -1;
	}

	/**
	 * Copies the coordinate arrays into a new DrivePline, stores it in usrplineOrgList and returns
	 * objid.
	 */
	public synchronized int addDrivePline(int[] x, int[] y, short[] z, String disc,
                                          int type, boolean cos, int colorm, int mw, int colorb, int bw,
                                          int state, int objid, int mapid, int linkid) {
		int iRes = -1;

		// Gray lets a segment continue its predecessor's colour: adding objid 7 in gray after a
		// red objid 6 stores it as red, so drawMain* can still merge them into one path.
		if (colorm == this.GRAYNOROUTECOLOR) {
			for(DrivePline pl:usrplineOrgList){
				if((pl.objid == objid-1)){
					colorm=pl.iColor;
					break;
				}
			}
		}
		DrivePline pl = new DrivePline(x, y, z, objid, colorm, "北三环", mw, state,
				mapid, linkid);
		if (pl != null) {
			// Must run here because drawLabel reads the per-character rectangles this fills.
			pl.buildLonLat();
			usrplineOrgList.add(pl);
			iRes = objid;
		}
		return iRes;
	}

	/**
	 * Removes the first line and the first point whose id equals objid; both may go in one call,
	 * and true means at least one was removed. The break right after each remove ends the
	 * iteration over the list just changed.
	 */
	public synchronized boolean removeObj(int objid) {
		boolean bRes = false;
		for (DrivePline pl : usrplineOrgList) {
			if ((pl != null) && (pl.objid == objid)) {
				usrplineOrgList.remove(pl);
				bRes = true;
				break;
			}
		}
		for (DrivePoint pl : usrpointList) {
			if ((pl != null) && (pl.id == objid)) {
				usrpointList.remove(pl);
				bRes = true;
				break;
			}
		}
		return bRes;
	}

	/**
	 * Empties both lists by taking the head element as many times as the list held items at the
	 * start.
	 */
	public synchronized void removeAll() {
		int listSize = usrplineOrgList.size();
		int i;
		for (i = 0; i < listSize; i++) {
			DrivePline pl = usrplineOrgList.get(0);
			if (pl != null) {
				usrplineOrgList.remove(pl);
			}
		}
		listSize = usrpointList.size();
		for (i = 0; i < listSize; i++) {
			DrivePoint pl = usrpointList.get(0);
			if (pl != null) {
				usrpointList.remove(pl);
			}
		}
	}

	/**
	 * Paints every line in the given state as a darker border pass followed by the line's own
	 * colour at LINEWIDTH. Consecutive same-coloured lines whose ends meet within MAXPOINTDIS are
	 * merged into one path, so the emboss filter and butt caps do not show seams between them.
	 */
	private synchronized void drawMainDrive(Canvas canvas, HelloMap mapView, boolean shadow,
                                            long when, int iState) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		if (mapView.getZoom() >= 6) {
			paint.setStrokeWidth(LINEWIDTH);
		} else {
			paint.setStrokeWidth(LINEWIDTH);
		}
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 1 }, 1,
				6, 3.5f));

		for (int i = 0; i < usrplineList.size(); i++) {
			DrivePline pl = usrplineList.get(i);
			int j;
			if ((pl != null) && (pl.state == iState)) {
				Path path = new Path();
				Path pathboard = new Path();

				// Unpacks the signed 16-bit halves: xy 0x0010FFFE gives x 16 and y -2.
				int xy = M3DEngine.lonlatToPixel(pl.lon[0], pl.lat[0], 0);
				int x = (short) (xy >> 16), y = (short) (xy & 0xFFFF);
				path.moveTo(x, y);
				pathboard.moveTo(x, y);

				for (j = 1; j < pl.curIndex; j++) {
					xy = M3DEngine.lonlatToPixel(pl.lon[j], pl.lat[j], 0);
					x = (short) (xy >> 16);
					y = (short) (xy & 0xFFFF);
					path.lineTo(x, y);
					pathboard.lineTo(x, y);

				}
				int lastx = x, lasty = y;
				// Appends following lines while they share this line's colour and start within
				// MAXPOINTDIS of the last point drawn.
				while (i < usrplineList.size() - 1) {
					DrivePline plnext = usrplineList.get(i + 1);
					if ((plnext == null) || (pl.iColor != plnext.iColor)) {
						break;
					}
					xy = M3DEngine.lonlatToPixel(plnext.lon[0],
							plnext.lat[0], 0);
					x = (short) (xy >> 16);
					y = (short) (xy & 0xFFFF);
					if (Math.abs(x - lastx) + Math.abs(y - lasty) >= MAXPOINTDIS) {
						break;
					}

					// Advances the outer index so a merged line is not painted again as a separate
					// path.
					i++;
					for (j = 0; j < plnext.curIndex; j++) {
						xy = M3DEngine.lonlatToPixel(plnext.lon[j], plnext.lat[j],
								0);
						x = (short) (xy >> 16);
						y = (short) (xy & 0xFFFF);
						path.lineTo(x, y);
						pathboard.lineTo(x, y);
						lastx = x;
						lasty = y;
					}
				}
				// Even when the next line was not merged (for example because its colour differs),
				// a nearby start point is drawn to, closing the visible gap between the two.
				if (i < usrplineList.size() - 1) {
					DrivePline plnext = usrplineList.get(i + 1);
					if (plnext != null) {
						xy = M3DEngine.lonlatToPixel(plnext.lon[0],
								plnext.lat[0], 0);
						x = (short) (xy >> 16);
						y = (short) (xy & 0xFFFF);
						if (Math.abs(x - lastx) + Math.abs(y - lasty) < MAXPOINTDIS) {
							path.lineTo(x, y);
							pathboard.lineTo(x, y);
						}
					}
				}
				// Darkens the border to 60% brightness: pure red (255,0,0) becomes about
				// (153,0,0).
				float[] hsv=new float[3];
				Color.colorToHSV(pl.iColor, hsv);
				hsv[2]*=0.6;
				paint.setColor(Color.HSVToColor(hsv));
				// Border is 4 px wider than the line, leaving 2 px of dark edge on each side once
				// the line is drawn over it.
				paint.setStrokeWidth(LINEWIDTH + 4);

				canvas.drawPath(pathboard, paint);
				paint.setColor(pl.iColor);
				paint.setStrokeWidth(LINEWIDTH);
				canvas.drawPath(path, paint);
			}
		}
	}

	/**
	 * Paints a blurred white halo under all lines of the given state, chaining them into one path
	 * and starting a new one where a line begins MAXPOINTDIS or more from the previous line's end.
	 * Returns true when any line of that state was traced.
	 */
	private synchronized boolean drawBoardDrive(Canvas canvas, HelloMap mapView, boolean shadow,
                                                long when, int iState) {
		boolean bDrawn = false;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(LINEWIDTH + 6);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(Color.argb(255, 255, 255, 255));
		paint.setMaskFilter(new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
		// A far-off sentinel, so the first matching line always starts with moveTo.
		int lastx = -10000, lasty = -10000;
		Path path = new Path();

		for (int i = 0; i < usrplineList.size(); i++) {
			DrivePline pl = usrplineList.get(i);
			if ((pl != null) && (pl.state == iState)) {
				int j;
				int xy = M3DEngine.lonlatToPixel(pl.lon[0], pl.lat[0], 0);
				int x = (short) (xy >> 16), y = (short) (xy & 0xFFFF);
				// A break in the route flushes the chained path so far and starts a new subpath
				// instead of drawing a connecting stroke across the gap.
				if (Math.abs(x - lastx) + Math.abs(y - lasty) >= MAXPOINTDIS) {
					if (path != null && !path.isEmpty()) {
						canvas.drawPath(path, paint);
						path = new Path();
					}
					path.moveTo(x, y);
					j = 1;
				} else
					j = 0;
				for (; j < pl.curIndex; j++) {
					xy = M3DEngine.lonlatToPixel(pl.lon[j], pl.lat[j], 0);
					x = (short) (xy >> 16);
					y = (short) (xy & 0xFFFF);
					path.lineTo(x, y);

				}
				lastx = x;
				lasty = y;

			}
		}
		// After any matching line the current path is never empty, so this draws the last chain
		// and reports that something was painted.
		if (path != null && !path.isEmpty()) {
			canvas.drawPath(path, paint);
			bDrawn = true;
		}
		return bDrawn;
	}

	/**
	 * Layers one frame in drive style: unselected halo and lines, a dimming mask only when an
	 * unselected halo was drawn, then selected halo and lines above the mask.
	 */
	private synchronized void drawPlineDrive(Canvas canvas, HelloMap mapView, boolean shadow,
                                             long when) {
		boolean drawed = drawBoardDrive(canvas, mapView, shadow, when,
				DRIVELINE_UNSELECT);
		this.drawMainDrive(canvas, mapView, shadow, when, DRIVELINE_UNSELECT);
		// Skipping the mask without unselected lines keeps the map undimmed when only a selected
		// route exists.
		if (drawed == true)
			this.drawMask(canvas, mapView, shadow, when);

		this.drawBoardDrive(canvas, mapView, shadow, when, DRIVELINE_SELECT);
		this.drawMainDrive(canvas, mapView, shadow, when, DRIVELINE_SELECT);
	}
	/**
	 * Same merging and border layering as drawMainDrive, but stroke widths come from each line's
	 * own width instead of LINEWIDTH.
	 */
	private synchronized void drawMainNormal (Canvas canvas, HelloMap mapView, boolean shadow,
                                              long when, int iState) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 1 }, 1,
				6, 3.5f));

		for (int i = 0; i < usrplineList.size(); i++) {
			DrivePline pl = usrplineList.get(i);
			int j;
			if ((pl != null) && (pl.state == iState)) {
				Path path = new Path();
				Path pathInBoard = new Path();

				int xy = M3DEngine.lonlatToPixel(pl.lon[0], pl.lat[0], 0);
				int x = (short) (xy >> 16), y = (short) (xy & 0xFFFF);

				path.moveTo(x, y);
				pathInBoard.moveTo(x, y);

				for (j = 1; j < pl.curIndex; j++) {
					xy = M3DEngine.lonlatToPixel(pl.lon[j], pl.lat[j], 0);
					x = (short) (xy >> 16);
					y = (short) (xy & 0xFFFF);

					path.lineTo(x, y);
					pathInBoard.lineTo(x, y);

				}
				int lastx = x, lasty = y;
				while (i < usrplineList.size() - 1) {
					DrivePline plnext = usrplineList.get(i + 1);
					if ((plnext == null) || (pl.iColor != plnext.iColor)) {
						break;
					}
					xy = M3DEngine.lonlatToPixel(plnext.lon[0],
							plnext.lat[0], 0);
					x = (short) (xy >> 16);
					y = (short) (xy & 0xFFFF);
					if (Math.abs(x - lastx) + Math.abs(y - lasty) >= MAXPOINTDIS) {
						break;
					}

					i++;
					for (j = 0; j < plnext.curIndex; j++) {
						xy = M3DEngine.lonlatToPixel(plnext.lon[j], plnext.lat[j],
								0);
						x = (short) (xy >> 16);
						y = (short) (xy & 0xFFFF);
						path.lineTo(x, y);
						pathInBoard.lineTo(x, y);
						lastx = x;
						lasty = y;

					}
				}
				if (i < usrplineList.size() - 1) {

					DrivePline plnext = usrplineList.get(i + 1);
					if (plnext != null) {
						xy = M3DEngine.lonlatToPixel(plnext.lon[0],
								plnext.lat[0], 0);
						x = (short) (xy >> 16);
						y = (short) (xy & 0xFFFF);
						if (Math.abs(x - lastx) + Math.abs(y - lasty) < MAXPOINTDIS) {
							path.lineTo(x, y);
							pathInBoard.lineTo(x, y);
						}
					}
				}
				float[] hsv=new float[3];
				Color.colorToHSV(pl.iColor, hsv);
				hsv[2]*=0.6;
				paint.setColor(Color.HSVToColor(hsv));
				// Border is 2 px wider than the line, a 1 px dark edge on each side.
				paint.setStrokeWidth(pl.width + 2);

				canvas.drawPath(pathInBoard, paint);
				paint.setColor(pl.iColor);
				paint.setStrokeWidth(pl.width);
				canvas.drawPath(path, paint);
			}
		}
	}
	/**
	 * Same chaining as drawBoardDrive with a lighter blur; the halo width follows the line widths
	 * stored on each DrivePline.
	 */
	private synchronized boolean drawBoardNormal (Canvas canvas, HelloMap mapView, boolean shadow,
                                                  long when, int iState) {
		boolean bDrawn=false;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setColor(Color.argb(255, 255, 255, 255));
		paint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
		int lastx = -10000, lasty = -10000;
		Path path = new Path();


		for (int i = 0; i < usrplineList.size(); i++) {
			DrivePline pl = usrplineList.get(i);
			if ((pl != null) && (pl.state == iState)) {
				// Set before a possible flush, so a flushed chain is stroked with the width of the
				// line that ended it.
				paint.setStrokeWidth(pl.width + 10);

				int j;
				int xy = M3DEngine.lonlatToPixel(pl.lon[0], pl.lat[0], 0);
				int x = (short) (xy >> 16), y = (short) (xy & 0xFFFF);
				if (Math.abs(x - lastx) + Math.abs(y - lasty) >= MAXPOINTDIS) {
					if (path != null && !path.isEmpty()) {
						canvas.drawPath(path, paint);
						path = new Path();
					}
					path.moveTo(x, y);
					j = 1;
				} else
					j = 0;
				for (; j < pl.curIndex; j++) {
					xy = M3DEngine.lonlatToPixel(pl.lon[j], pl.lat[j], 0);
					x = (short) (xy >> 16);
					y = (short) (xy & 0xFFFF);
					path.lineTo(x, y);

				}
				lastx = x;
				lasty = y;

			}
		}
		if (path != null && !path.isEmpty()) {
			bDrawn=true;
			canvas.drawPath(path, paint);
		}
		return bDrawn;
	}
	/**
	 * Normal-style counterpart of drawPlineDrive; here the mask is drawn whenever any line exists,
	 * whatever its state.
	 */
	private synchronized void drawPlineNormal (Canvas canvas, HelloMap mapView, boolean shadow,
                                               long when) {

		this.drawBoardNormal(canvas, mapView, shadow, when,
				DRIVELINE_UNSELECT);
		this.drawMainNormal(canvas, mapView, shadow, when,
				DRIVELINE_UNSELECT);
		if (usrplineOrgList.size() > 0)
			this.drawMask(canvas, mapView, shadow, when);

		this.drawBoardNormal(canvas, mapView, shadow, when,
				DRIVELINE_SELECT);
		this.drawMainNormal(canvas, mapView, shadow, when, DRIVELINE_SELECT);
	}
	/**
	 * Dims the whole view by filling it with dark gray.
	 */
	private synchronized void drawMask (Canvas canvas, HelloMap mapView, boolean shadow,
                                        long when) {
		Paint paint= new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		// Alpha 85 of 255 makes the fill about one third opaque.
		paint.setAlpha(85);
		canvas.drawRect(new RectF(0,0,mapView.getWidth(),mapView.getHeight()), paint);
	}
	/**
	 * Draws the character labels of red lines from usrplineOrgList.
	 */
	private synchronized void drawLabel (Canvas canvas, HelloMap mapView, boolean shadow,
                                         long when) {
		Paint paint= new Paint();
		paint.setStyle(Paint.Style.STROKE);
		for (int i=0;i<usrplineOrgList.size();i++){
			DrivePline pl=usrplineOrgList.get(i);
			if(pl!=null){
				if(pl.iColor==this.REDROUTECOLOR){
					pl.drawLabel(canvas);
				}
				// A same-coloured neighbour is skipped, so at most one of two adjacent lines gets
				// a label; a third line of that colour is examined again.
				if(i<usrplineOrgList.size()-1){
					DrivePline plnext=usrplineOrgList.get(i+1);
					if(plnext!=null&&pl.iColor==plnext.iColor){
						i++;
					}
				}
			}
		}
	}
	/**
	 * Draws each visible marker icon at its projected pixel position and records whether and where
	 * it was drawn.
	 */
	private synchronized void drawPoints (Canvas canvas, HelloMap mapView, boolean shadow,
                                          long when) {

		int wh =surface.getHeight();
		int ww =surface.getWidth();

		int sxy = M3DEngine.glToPixel(0, wh * 2, 0);
		// Upper screen limit: the y that glToPixel gives for GL point (0, twice the surface
		// height), never less than 0; markers above it are not drawn.
		int miny = Math.max(0, (short) (sxy & 0xFFFF));

		for (int i = 0; i < usrpointList.size(); i++) {
			DrivePoint p = usrpointList.get(i);
			// In map mode 2, points flagged not to show in drive mode are skipped, and so is any
			// point without an icon.
			if (p != null && p.icon != null
					&& (2 != this.m_iMapMode || p.bShowInDrv)) {
				// Cleared first so a point culled below reports not drawn and its stale position
				// is not used.
				p.hasBeenDrawn = false;

				sxy = M3DEngine.lonlatToPixel(p.m_pLonLatx, p.m_pLonLaty, p.z);
				short x = (short) (sxy >> 16);
				short y = (short) (sxy & 0xFFFF);
				// Culls against the surface size, with miny as the top edge.
				if (y < miny || y > wh || x < 0 || x > ww) {
					continue;
				}

				// Translating to the point lets the icon draw with the bounds set in
				// addDrivePoint.
				canvas.save();
				canvas.translate(x, y);
				p.icon.draw(canvas);
				canvas.restore();
				// Stored for getTouchableBounds, drawn() and drawnX/drawnY.
				p.hasBeenDrawn = true;
				p.hasBeenDrawX = x;
				p.hasBeenDrawY = y;	
			}
		}
	}
	/**
	 * Strokes a 2 px white rectangle inset 3 px from the view edges.
	 */
	private void drawScreenBoard(Canvas canvas, HelloMap mapView, boolean shadow,
                                 long when) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);

		paint.setARGB(255,255,255,255);
		float[] dashAry={5,5};
		DashPathEffect dashEffect = new DashPathEffect(dashAry,5.0f);


		int sizew = mapView.getWidth();
		int sizeh = mapView.getHeight();

		Path boardPath = new Path();

		boardPath.moveTo(3,3);
		boardPath.lineTo(sizew-3, 3);
		boardPath.lineTo(sizew-3, sizeh-3);
		boardPath.lineTo(3, sizeh-3);
		boardPath.lineTo(3,3);

		canvas.drawPath(boardPath, paint);

	}
	/**
	 * Draws the markers and always returns false.
	 */
	@Override
	public synchronized boolean draw(Canvas canvas, HelloMap mapView, boolean shadow,
                                     long when) {
		boolean bRes = false;

		this.drawPoints(canvas, mapView, shadow, when);

		return bRes;
	}



	/**
	 * Mutable segment in map coordinates that clipMapLine trims in place.
	 */
	private class MapLine {
		public int sx = 0;
		public int sy = 0;
		public int ex = 0;
		public int ey = 0;
		public MapLine() {
		}
	}

	/**
	 * One route line: point arrays, colour, width, state, and a text label laid out as one
	 * rectangle per character.
	 */
	private class DrivePline {
		int[] lon;
		int[] lat;
		short[] lz;
		/**
		 * Number of filled points; the arrays may have room for more.
		 */
		int curIndex = 0;
		int iColor;
		int objid;
		int textLength;
		int textHeight;
		int textColor_f;
		int textColor_b;
		String text;
		int width;
		int state;
		int mapid;
		int linkid;

		/**
		 * One rectangle per text character, filled by buildLonLat.
		 */
		List<LabelRect> rectList = new ArrayList<LabelRect>();

		/**
		 * Creates an empty line with room for length points, or 10 when length is zero or
		 * negative, and stores mw as the width unchanged.
		 */
		public DrivePline(int length, int objectid,
                          int color, String disc, int mw, int state, int mapid, int linkid) {
			textColor_b = Color.argb(255, 64, 64, 64);
			textColor_f = Color.argb(255, 255, 255, 255);
			textHeight = 0;
			width = 0;
			curIndex = 0;
			this.textHeight = 0;
			this.textLength = 0;
			if (length <= 0)
				length = 10;
			lon = new int[length];
			lat = new int[length];
			lz = new short[length];

			iColor = color;
			objid = objectid;
			text = new String(disc);
			width = mw;
			this.state = state;
			this.mapid = mapid;
			this.linkid = linkid;
			Paint paint = new Paint();
			paint.setStrokeWidth(6);
			paint.setAntiAlias(true);
			paint.setTextSize(32);
			// Text is measured at size 32: height is descent minus ascent, length is the measured
			// advance width.
			textHeight = (short) (paint.descent() - paint.ascent());
			textLength = (short) paint.measureText(text);
		}

		/**
		 * Copies the points and counts them all as filled; stored width is mw*3/2, so 10 becomes
		 * 15.
		 */
		public DrivePline(int[] x, int[] y, short[] z, int objectid,
                          int color, String disc, int mw, int state, int mapid, int linkid) {
			textColor_b = Color.argb(255, 64, 64, 64);
			textColor_f = Color.argb(255, 255, 255, 255);
			textHeight = 0;
			width = 0;
			curIndex = 0;
			this.textHeight = 0;
			this.textLength = 0;
			lon = new int[x.length];

			System.arraycopy(x, 0, lon, 0, x.length);
			lat = new int[y.length];
			System.arraycopy(y, 0, lat, 0, y.length);
			// z values are sized from the y array and left 0 when z is null.
			lz = new short[y.length];
			if (z != null)
				System.arraycopy(z, 0, lz, 0, z.length);
			curIndex = lon.length;
			iColor = color;
			objid = objectid;
			text = new String(disc);
			width = mw * 3 / 2;
			this.state = state;

			Paint paint = new Paint();
			paint.setStrokeWidth(6);
			paint.setAntiAlias(true);
			paint.setTextSize(32);
			textHeight = (short) (paint.descent() - paint.ascent());
			textLength = (short) paint.measureText(text);
		}

		/**
		 * Returns an empty line with the same attributes and room for as many points as this line
		 * holds.
		 */
		public DrivePline clonePline() {
			DrivePline newline = new DrivePline(lon.length, objid, iColor,
					text, width, state, mapid, linkid);
			return newline;
		}

		/**
		 * Writes at curIndex. The only callers here add to clones, whose capacity equals the
		 * source's point count; a clipped piece never holds more points than its source.
		 */
		public boolean addPoint(int x, int y, short z) {
			if (curIndex >= lon.length) {
				int[] tmplon = new int[curIndex * 2];
				System.arraycopy(lon, 0, tmplon, 0, lon.length);

				int[] tmplat = new int[curIndex * 2];
				System.arraycopy(lat, 0, tmplat, 0, lat.length);

				short[] tmpz = new short[curIndex * 2];

				if (lz != null) {
					System.arraycopy(lz, 0, tmpz, 0, lz.length);
				}
			}
			lon[curIndex] = x;
			lat[curIndex] = y;
			lz[curIndex] = z;
			curIndex++;
			return true;
		}
		/**
		 * Lays the label along the straight pixel line from the first to the last point, scaling
		 * the measured text length to that span.
		 */
		public void buildLonLat() {
			int xy = M3DEngine.lonlatToPixel(lon[0], lat[0], 0);
			int x = (short) (xy >> 16);
			int y = (short) (xy & 0xFFFF);
			int endx,endy;
			xy = M3DEngine.lonlatToPixel(lon[curIndex - 1],
					lat[curIndex - 1], 0);
			endx = (short) (xy >> 16);
			endy = (short) (xy & 0xFFFF);

			int tHeight=textHeight-4;
			// Average advance per character; with textLength 96 and three characters, step is 32.
			int step=textLength/text.length();
			int dx,dy;
			dx=endx-x;dy=endy-y;

			for (int i = 0; i < text.length(); i++) {
				LabelRect rect = new LabelRect();
				// With x 0, dx 200, textLength 96, step 32 and tHeight 30, the characters start at
				// x 32, 99 and 165.
				rect.minx=(short)((i*step+tHeight)*dx/textLength+x-tHeight);
				rect.miny=(short)((i*step+tHeight)*dy/textLength+y-tHeight);
				rect.maxx=(short)(rect.minx+tHeight);
				rect.maxy=(short)(rect.miny+tHeight);
				rectList.add(rect);

			}
		}
		/**
		 * Needs buildLonLat to have filled rectList for every character; draws each character
		 * twice at its rectangle's baseline.
		 */
		public void drawLabel(Canvas canvas) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			for (int i = 0; i < text.length(); i++) {
				LabelRect rect = rectList.get(i);
				paint.setColor(textColor_b);
				// Dark stroke pass first, so the white fill pass below sits inside it as an
				// outlined glyph.
				canvas.drawText(text, i, i + 1, rect.minx, rect.miny+textHeight-paint.descent(), paint);
			}
			paint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < text.length(); i++) {
				LabelRect rect = rectList.get(i);
				paint.setColor(textColor_f);
				canvas.drawText(text, i, i + 1, rect.minx, rect.miny+textHeight-paint.descent(), paint);
			}
		}
	}

	/**
	 * Marker point with its icon and the screen position where drawPoints last placed it.
	 */
	private static class DrivePoint extends MapPointEx {
		Drawable icon;
		private int hasBeenDrawX = 0;
		private int hasBeenDrawY = 0;

		private boolean hasBeenDrawn = false;

		int id;
		int z;

		private Rect touchableBound = new Rect();

		/**
		 * Hit target side: with a touch slop of 8 this is 32 px.
		 */
		private static final int MINIMUM_TOUCH_DIAMETER = ViewConfiguration
				.getTouchSlop() * 4;
		/**
		 * False for start points, which hides them in map mode 2.
		 */
		private boolean bShowInDrv = true;

		public Rect getTouchableBounds() {
			// Compute touch bounds anew to stay in sync with panning and
			// zooming.
			int touchW = MINIMUM_TOUCH_DIAMETER;
			// A point drawn at (100,200) with a 32 px target gets bounds (84,184,116,216).
			int touchL = hasBeenDrawX - touchW / 2;
			int touchH = MINIMUM_TOUCH_DIAMETER;
			int touchT = hasBeenDrawY - touchH / 2;
			touchableBound.set(touchL, touchT, touchL + touchW, touchT + touchH);
			return touchableBound;
		}

		public boolean drawn() {
			return hasBeenDrawn;
		}

		public int drawnX() {
			return hasBeenDrawX;
		}

		public int drawnY() {
			return hasBeenDrawY;
		}

	}

	private double toDouble(int x) {

		return (double) x;
	}

	/**
	 * Cohen–Sutherland clipping of pLine against env: returns false when the segment lies wholly
	 * outside, otherwise trims the outside ends onto the boundary and returns true.
	 */
	private boolean clipMapLine(MapLine pLine, MapEnvelope env) {
		int x, y, code1, code2, code;

		x = 0;
		y = 0;

		code1 = this.getClipPCode(env, pLine.sx, pLine.sy);
		code2 = this.getClipPCode(env, pLine.ex, pLine.ey);

		// Loops while an endpoint is outside; each pass moves one endpoint onto a boundary and
		// recomputes its code.
		while ((code1 | code2) > 0) {
			// Both ends beyond the same edge means no part can be inside.
			if ((code1 & code2) > 0) {
				return false;
			}
			// Clips the start first when it is outside, else the end.
			code = code1;
			if (code1 == 0) {
				code = code2;
			}
			// With env 0..100 on both axes, (-50,50)→(50,50) has start code LEFT; x becomes 0, y
			// stays 50, and the start moves to (0,50).
			if ((CLIP_LEFT & code) > 0) {
				x = env.m_iStartLon;
				y = (int) (pLine.sy + toDouble(x - pLine.sx)
						* toDouble(pLine.ey - pLine.sy)
						/ toDouble(pLine.ex - pLine.sx));

			} else if ((CLIP_RIGHT & code) > 0) {
				x = env.m_iEndLon;
				y = (int) (pLine.sy + toDouble(x - pLine.sx)
						* toDouble(pLine.ey - pLine.sy)
						/ toDouble(pLine.ex - pLine.sx));
			} else if ((CLIP_BOTTOM & code) > 0) {
				y = env.m_iStartLat;
				x = (int) (pLine.sx + toDouble(y - pLine.sy)
						* toDouble(pLine.ex - pLine.sx)
						/ toDouble(pLine.ey - pLine.sy));
			} else if ((CLIP_TOP & code) > 0) {
				y = env.m_iEndLat;
				x = (int) (pLine.sx + toDouble(y - pLine.sy)
						* toDouble(pLine.ex - pLine.sx)
						/ toDouble(pLine.ey - pLine.sy));
			}

			// Writes the intersection back to the endpoint that was outside.
			if (code == code1) {
				pLine.sx = x;
				pLine.sy = y;
				code1 = getClipPCode(env, x, y);
			} else {
				pLine.ex = x;
				pLine.ey = y;
				code2 = getClipPCode(env, x, y);
			}
		}

		return true;
	}

	/**
	 * Builds the outcode: point (150,-5) against env 0..100 gets RIGHT|BOTTOM, 6; inside gives 0.
	 */
	private int getClipPCode(MapEnvelope env, int x, int y) {
		int res = 0;

		if (x < env.m_iStartLon) {
			res |= CLIP_LEFT;
		} else if (x > env.m_iEndLon) {
			res |= CLIP_RIGHT;
		}

		if (y < env.m_iStartLat) {
			res |= CLIP_BOTTOM;
		} else if (y > env.m_iEndLat) {
			res |= CLIP_TOP;
		}

		return res;
	}

	/**
	 * Collects, for each non-null original line, the pieces clipSinglePline keeps inside the
	 * projection's current map envelope into usrplineList; always returns true.
	 */
	private synchronized boolean clipUsrPline(HelloMap mapView) {
		boolean bRes = true;
		if (usrplineList.size() > 0) {
			usrplineList.clear();
		}
		if (usrplineOrgList.size() > 0) {
			MapEnvelope env = surface.getController().getProjection().getMapEnvelope();
			for (DrivePline pl : usrplineOrgList) {
				if (pl != null) {
					ArrayList<DrivePline> cliplineList = clipSinglePline(pl,
							env);
					if (cliplineList.size() > 0)
						usrplineList.addAll(cliplineList);
				}
			}
		}
		return bRes;
	}

	/**
	 * Splits a line into runs of segments that touch env. The pieces hold the original points, not
	 * the clipped ones, so a piece reaches one point past the envelope. For points A and B inside,
	 * C and D outside and E inside, the result is [A,B,C] and [D,E].
	 */
	private ArrayList<DrivePline> clipSinglePline(DrivePline pl,
                                                  MapEnvelope env) {

		MapLine line = new MapLine();
		ArrayList<DrivePline> res = new ArrayList<DrivePline>();
		boolean lastPointIn = false;
		DrivePline curPline = null;

		if ((pl != null) && (env != null)) {
			for (int i = 1; i < pl.curIndex; i++) {
				line.sx = pl.lon[i - 1];
				line.sy = pl.lat[i - 1];
				line.ex = pl.lon[i];
				line.ey = pl.lat[i];
				// The segment is clipped on a scratch copy only to test it and to learn whether
				// its end lies inside.
				if (clipMapLine(line, env)) {
					if (lastPointIn == false) {
						curPline = pl.clonePline();
					}
					if (curPline == null)
						return res;
					// A new piece needs both endpoints; a continuing piece already holds the
					// start.
					if (lastPointIn == false) {
						curPline.addPoint(pl.lon[i - 1], pl.lat[i - 1],
								pl.lz[i - 1]);
						curPline.addPoint(pl.lon[i], pl.lat[i], pl.lz[i]);
					} else
						curPline.addPoint(pl.lon[i], pl.lat[i], pl.lz[i]);

					// The piece stays open only when the segment's end was not moved by clipping
					// and more segments follow; otherwise it is closed and stored.
					if (line.ex == pl.lon[i] && line.ey == pl.lat[i]
							&& (i != pl.curIndex - 1)) {
						lastPointIn = true;
					} else {
						lastPointIn = false;
						res.add(curPline);
						curPline = null;
					}

				}

			}
		}
		return res;
	}

	/**
	 * Returns null when no lines exist, else an envelope started at the first point of the first
	 * line and extended with ext2inc for every point include reports as outside.
	 */
	public MapEnvelope getRouteEnv(){
		if (usrplineOrgList.size()<=0)
			return null;
		DrivePline pls=usrplineOrgList.get(0);
		MapEnvelope env=new MapEnvelope(pls.lon[0], pls.lat[0]);
		for(DrivePline pl:usrplineOrgList){
			if(pl!=null){
				int linelength=pl.curIndex;
				for(int i=0;i<linelength;i++){
					if(!env.include(pl.lon[i],pl.lat[i])){
						env.ext2inc(pl.lon[i], pl.lat[i]);
					}
				}
			}
		}
		return env;
	}
	/**
	 * Writes the start into lonlat[0] and lonlat[1]; lonlat needs at least two slots.
	 */
	public boolean getStartPoint(int[] lonlat) {
		if (lonlat != null) {
			// A recorded start marker wins over the first route point.
			if(this.startlon!=0&&this.startlat!=0){

				lonlat[0] = this.startlon;
				lonlat[1] = this.startlat;				
				return true;
			}
			
	
			// Without a start marker or any line there is no start to report.
			if (this.usrplineOrgList.isEmpty())
				return false;
			DrivePline pl = this.usrplineOrgList.get(0);
			if (pl != null) {
				lonlat[0] = pl.lon[0];
				lonlat[1] = pl.lat[0];
			}
			return true;
		}
		return false;
	}

}
