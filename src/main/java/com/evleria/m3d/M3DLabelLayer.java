/*
 * Keeps the text labels of a 3D map surface: point labels, and line labels laid along polylines,
 * each keyed by its name. Render callbacks post a message to a Handler, which wakes a background
 * thread. That thread pulls a packed little-endian record stream from M3DEngine, parses it into
 * labels for the current map mode, places them against a shared list of occupied screen
 * rectangles, and asks the surface to redraw. onDraw paints whatever the maps hold; both threads
 * lock each map on the map itself. The thread exits when onRemoveFromSurface or finalize wakes it
 * with isRunning cleared.
 */
package com.evleria.m3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.evleria.maplet.MapEnvelope;
import com.evleria.maplet.mapex.MapPointEx;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class M3DLabelLayer implements M3DSurface.M3DLayer {
	/**
	 * Time of the last finished label parse, in milliseconds; onRender uses it to decide how soon
	 * to ask for the next parse.
	 */
	private long updateTime = 0;
	private M3DIcons iconMgr = null;
	private M3DSurface surface = null;

	/**
	 * -1 means no canvas has been seen yet; onDraw replaces it with the first canvas density, and
	 * font sizes scale by density / 240.
	 */
	private float density = -1;
	private float fontsizeScale = 1f;

	// 普通图以及卫星图路网名称图层
	private Map<String, M3DPointLabel> pointLabelList = new HashMap<String, M3DPointLabel>();
	private Map<String, M3DPlineLabel> plineLabelList = new HashMap<String, M3DPlineLabel>();

	// 实时路况路网名称图层
	private Map<String, RVPlineLabel> rvplineLabelList = new HashMap<String, RVPlineLabel>();

	/**
	 * Screen rectangles already taken by placed labels in the current parse; each parse clears it,
	 * then every placement call reads it and adds to it so that later labels avoid earlier ones.
	 */
	private List<LabelRect> curRectList = new ArrayList<LabelRect>();
	/**
	 * Created without a Looper argument, so messages run on the looper of the thread that builds
	 * this layer; each message only raises dataReq and wakes the worker.
	 */
	private Handler datahandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The flag is set before notify so that a wake-up arriving while the worker is not yet
			// waiting is still seen by its dataReq loop.
			dataReq = 1;
			synchronized (dataCond) {
				dataCond.notify();
			}
		}
	};

	private boolean isRunning = false;
	/**
	 * Pending-request flag: nonzero means the worker should run one parse, and the worker resets
	 * it to 0 before parsing.
	 */
	private int dataReq = 0;
	private Object dataCond = new Object();
	/**
	 * Worker loop: sleep until dataReq is set, clear it, stop if isRunning was cleared, otherwise
	 * parse for the current mode, stamp updateTime and request a redraw.
	 */
	private Thread labelDataThread = new Thread() {
		@Override
		public void run() {
			isRunning = true;
			while (isRunning) {
				// Looping on dataReq rather than waiting once guards against wake-ups that come
				// without a request.
				while (dataReq == 0) {
					synchronized (dataCond) {
						try {
							dataCond.wait();
						} catch (Exception e) {
						}
					}
				}
				dataReq = 0;
				// Stop requests set dataReq to 1 only to break the wait, so isRunning must be
				// checked again here before any parse.
				if (!isRunning)
					return;

				// Modes 1 and 3 take point and line labels from getLabelContext; mode 2 takes only
				// line labels from getDriveLabelContext; any other value parses nothing but still
				// stamps the time and redraws.
				switch (m_iMapMode) {
				case 1:
				case 3:
					getNormalLabel();
					break;
				case 2:
					getDrivingLabel();
					break;
				}
				updateTime = System.currentTimeMillis();
				surface.postInvalidate();
			}
		}

	};

	/**
	 * Zoom value the cached labels were built for; a parse at any other zoom throws away all
	 * cached labels first.
	 */
	private int labelCacheZoom;

	public M3DLabelLayer(Context context, M3DSurface surface, M3DIcons iconMgr) {

		this.surface = surface;
		this.iconMgr = iconMgr;
		// The worker starts here, so the Handler and its lock must already exist, which field
		// initialisers ensure.
		labelDataThread.start();
	}

	/**
	 * Clears isRunning and wakes the worker so it returns instead of waiting forever.
	 */
	public void finalize() {
		isRunning = false;
		dataReq = 1;
		synchronized (dataCond) {
			dataCond.notify();
		}
	}

	public void reset() {
		synchronized (pointLabelList) {
			for (M3DPointLabel pl : pointLabelList.values()) {
				pl.recycle();
			}
			pointLabelList.clear();
		}

		synchronized (plineLabelList) {
			for (M3DPlineLabel pl : plineLabelList.values()) {
				pl.recycle();
			}
			plineLabelList.clear();
		}
		synchronized (rvplineLabelList) {
			rvplineLabelList.clear();
		}
	}

	/**
	 * Returns the points of named labels near a location; the box spans zoom*160 each way in lon
	 * and zoom*128 in lat, e.g. zoom 10 gives lon-1600..lon+1600 and lat-1280..lat+1280.
	 */
	public List<MapPointEx> getPointList(int lon, int lat) {
		MapEnvelope mapenv = new MapEnvelope();
		int zoom = M3DEngine.getZoomValue();
		mapenv.m_iStartLon = lon - zoom * 32 * 5;
		mapenv.m_iEndLon = lon + zoom * 32 * 5;
		mapenv.m_iStartLat = lat - zoom * 32 * 4;
		mapenv.m_iEndLat = lat + zoom * 32 * 4;

		List<MapPointEx> res = new ArrayList<MapPointEx>();
		synchronized (pointLabelList) {
			// get drawn label
			for (M3DPointLabel pl : pointLabelList.values()) {
				if (null != pl.text && mapenv.include(pl.lon, pl.lat)) {
					res.add(pl.getPoint());
				}
			}
		}
		return res;
	}

	/**
	 * Among drawn labels whose touch bounds hold (x, y), picks the one whose drawn position is
	 * nearest by squared distance; e.g. a touch at (100,100) prefers a label at (103,104),
	 * distance 25, over one at (90,100), distance 100.
	 */
	public MapPointEx getPointAtLocation(int x, int y) {
		M3DPointLabel res = null;
		int closestDistanceSquared = Integer.MAX_VALUE;
		// get touched label
		synchronized (pointLabelList) {
			for (M3DPointLabel pl : pointLabelList.values()) {
				if (pl.drawn() && pl.getTouchableBounds().contains(x, y)) {
					final int dx = x - pl.drawnX();
					final int dy = y - pl.drawnY();
					int distanceSquared = dx * dx + dy * dy;
					if (distanceSquared < closestDistanceSquared) {
						closestDistanceSquared = distanceSquared;
						res = pl;
					}
				}
			}
		}
		// Null when no drawn label contains the touch point.
		return (null == res) ? null : res.getPoint();
	}

	public void onDraw(Canvas canvas) {
		if (-1 == density) {
			density = canvas.getDensity();
		}
		int ww = this.surface.getWidth();
		int wh = this.surface.getHeight();
		// point labels and line labels use different minimum screen Y
		int sxy = M3DEngine.glToPixel(0, 2 * wh, 0);
		// glToPixel packs its result into an int; the low 16 bits are read as a signed short, so a
		// result such as 0xFFF6 gives -10, which is clamped to 0.
		int minyp = Math.max(0, (short) (sxy & 0xffff));
		sxy = M3DEngine.glToPixel(0, wh, 0);
		int minyl = Math.max(0, (short) (sxy & 0xffff));

		// Mode 2 paints only line labels; any mode other than 1, 2 or 3 paints nothing.
		if (1 == m_iMapMode || 3 == m_iMapMode) {
			synchronized (pointLabelList) {
				for (M3DPointLabel label : pointLabelList.values()) {
					label.onDraw(canvas, ww, wh, minyp);
				}
			}
			synchronized (plineLabelList) {
				for (M3DPlineLabel label : plineLabelList.values()) {
					label.onDraw(canvas, ww, wh, minyl);
				}
			}

		} else if (2 == m_iMapMode) {
			// 该状态下暂不绘制点标记
			synchronized (plineLabelList) {
				for (M3DPlineLabel label : plineLabelList.values()) {
					label.onDraw(canvas, ww, wh, minyl);
				}
			}
		}

	}

	@Override
	public void beforeRender(GL10 gl) {

	}

	@Override
	public void onRender(GL10 gl, int ret) {
		// Only a return value of 0 schedules a parse; removing pending messages first keeps at
		// most one request queued, however often frames render.
		if (ret == 0) {
			datahandler.removeMessages(1);
			// Back-off by age of the last parse: over 1000 ms asks at once, 600 to 1000 ms waits
			// 100 ms, newer waits 300 ms, so parses start no more often than the delays allow
			// while frames keep coming.
			if (System.currentTimeMillis() - updateTime > 1000) {

				datahandler.sendEmptyMessage(1);

			} else if (System.currentTimeMillis() - updateTime > 600) {
				datahandler.sendEmptyMessageDelayed(1, 100);

			} else {
				datahandler.sendEmptyMessageDelayed(1, 300);
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		datahandler.sendEmptyMessageDelayed(1, 100);
	}

	@Override
	public void onRenderReady(GL10 gl) {
		datahandler.sendEmptyMessageDelayed(1, 100);
	}

	/**
	 * Returns the live list itself, which the worker clears and refills during each parse.
	 */
	public List<LabelRect> getContextRects() {
		return curRectList;
	}

	@Override
	public void onRemoveFromSurface() {
		datahandler.removeMessages(1);
		// Same shutdown as finalize, plus dropping any queued request.
		isRunning = false;
		dataReq = 1;
		synchronized (dataCond) {
			dataCond.notify();
		}
	}

	public void setLabelSizeScale(float scale) {
		// Zero and negative scales are ignored, leaving the previous scale.
		if (!(0 >= scale))
			fontsizeScale = scale;
	}

	private int m_iMapMode = 1;

	/**
	 * Clearing both maps makes the next parse rebuild every label with the new mode's sizes,
	 * colours and filters.
	 */
	public void setMapMode(int mapmode) {
		m_iMapMode = mapmode;
		synchronized (plineLabelList) {
			for (M3DPlineLabel pl : plineLabelList.values()) {
				pl.recycle();
			}
			plineLabelList.clear();
		}
		synchronized (pointLabelList) {
			for (M3DPointLabel pl : pointLabelList.values()) {
				pl.recycle();
			}
			pointLabelList.clear();
		}
	}

	public int getMapMode() {
		return m_iMapMode;
	}

	/**
	 * Parses one snapshot of normal-mode label data and places the labels; returns false when the
	 * engine has none, after emptying both maps and requesting a redraw.
	 */
	private synchronized boolean getNormalLabel() {
		int labeldatatype = 15;
		if (M3DEngine.getZoomValue() <= 500)
			labeldatatype |= 0xf0;

		byte[] data = M3DEngine.getLabelContext(labeldatatype);
		if (null != data) {
			curRectList.clear();
			int name_id = 0;
			String name = null;
			int len = 0;

			int point_x = 0;
			int point_y = 0;
			int fontsize = 0;
			M3DPointLabel t_PointLabel;
			int ww = this.surface.getWidth();
			int wh = this.surface.getHeight();
			int sxy = M3DEngine.glToPixel(0, 2 * wh, 0);
			int minyp = Math.max(0, (short) (sxy & 0xffff));
			sxy = M3DEngine.glToPixel(0, wh, 0);
			int minyl = Math.max(0, (short) (sxy & 0xffff));
			// 先清楚标识，在遍历数据时去掉
			ArrayList<String> pointKeysTobeDel;
			synchronized (pointLabelList) {
				// Every cached key starts marked for removal; keys found again in this snapshot
				// are unmarked, and whatever is left is recycled after parsing.
				pointKeysTobeDel = new ArrayList<String>(pointLabelList.keySet());
			}
			ArrayList<String> plineKeysTobeDel;
			synchronized (plineLabelList) {
				plineKeysTobeDel = new ArrayList<String>(plineLabelList.keySet());
			}
			// At the same zoom, cached labels are kept and line labels are reset before new points
			// are added; after a zoom change everything is recycled, so nothing stays marked for
			// removal.
			if (labelCacheZoom == M3DEngine.getZoomValue()) {
				synchronized (plineLabelList) {
					for (M3DPlineLabel label : plineLabelList.values()) {
						label.reset();
					}
				}
			} else {
				plineKeysTobeDel.clear();
				synchronized (plineLabelList) {
					for (M3DPlineLabel label : plineLabelList.values()) {
						label.recycle();
					}
					plineLabelList.clear();
				}
				pointKeysTobeDel.clear();
				synchronized (pointLabelList) {
					for (M3DPointLabel label : pointLabelList.values()) {
						label.recycle();
					}
					pointLabelList.clear();
				}
				labelCacheZoom = M3DEngine.getZoomValue();
			}
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			M3DPlineLabel label1 = null;
			// Record type 1 is a point label and type 0 a line label; other types add no label.
			while (buffer.hasRemaining()) {
				int type = buffer.get();
				if (1 == type) {
					name = null;
					name_id = 0;
					len = buffer.get();
					if (0 != len) {
						char[] namechars = new char[len];
						for (int k = 0; k < len; k++) {
							namechars[k] = buffer.getChar();
						}
						name = new String(namechars);
					}
					// A point record after its name holds 22 bytes: font size 1, x and y 4 each,
					// colour 3, icon id 2, conftype 2, id 2 and cv 4, so a nameless record skips
					// all 22.
					if (null == name || 0 == name.length()) {
						buffer.position(buffer.position() + 22);
						continue;
					}

					fontsize = buffer.get();
					if (3 == m_iMapMode)
						fontsize = fontsize * 4 / 3;
					if (0 >= fontsize) {
						// The font size byte is already read, so 21 bytes remain to skip.
						buffer.position(buffer.position() + 21);
						continue;
					}
					// Scales by density/240, never by less than 0.6, then by fontsizeScale, with
					// 12 as the floor; e.g. size 20 at density 480 and scale 1 gives 40, and at
					// density 120 gives 20*0.6 = 12.
					fontsize = Math.max(12, (int) ((fontsize * Math.max(0.6f, density / 240f)) * fontsizeScale));
					t_PointLabel = pointLabelList.get(name);
					if (t_PointLabel != null) {
						pointKeysTobeDel.remove(name);
						// A point label already cached under this name keeps its old position and
						// data; only the rest of its record is skipped.
						buffer.position(buffer.position() + 21);
						continue;
					}

					point_x = buffer.getInt();
					point_y = buffer.getInt();

					int r = buffer.get();
					// Bytes are signed in Java, so negative values are shifted back into 0..255,
					// e.g. -56 becomes 200.
					r = (r < 0) ? (r + 256) : r;
					int g = buffer.get();
					g = (g < 0) ? (g + 256) : g;
					int b = buffer.get();
					b = (b < 0) ? (b + 256) : b;

					name_id = buffer.getShort();
					short conftype = buffer.getShort();
					short id = buffer.getShort();
					int cv = buffer.getInt();

					if (3 == m_iMapMode) {
						if (conftype == 0x110 || conftype == 0x111 || conftype == 0x112 || conftype == 0x4334
								|| conftype == 0x4335 || conftype == 0x4338 || conftype == 0x4339) {
							// These conftype values are dropped in mode 3 only after the whole
							// record is read, so the buffer stays aligned on the next record.
							continue;
						}
					}

					t_PointLabel = new M3DPointLabel(name, conftype, cv, id, fontsize,
							iconMgr.getIcon(name_id), Color.rgb(r, g, b), 3 == m_iMapMode);
					t_PointLabel.setLonLat(point_x, point_y);
					synchronized (pointLabelList) {
						pointLabelList.put(name, t_PointLabel);
					}
				} else if (0 == type) {
					name = null;
					name_id = 0;
					len = buffer.get();
					if (0 != len) {
						char[] namechars = new char[len];
						for (int k = 0; k < len; k++) {
							namechars[k] = buffer.getChar();
						}
						name = new String(namechars);
					}
					if (null == name || 0 == name.length()) {
						// A line record after its name has 9 fixed bytes (font size, two colour
						// triples, a short level), then a point count and 8 bytes per lon/lat
						// pair.
						buffer.position(buffer.position() + 9);
						int pointcnt = buffer.getInt();
						buffer.position(buffer.position() + pointcnt * 8);
						continue;
					}
					fontsize = buffer.get();
					if (3 == m_iMapMode)
						fontsize = fontsize * 4 / 3;
					if (0 >= fontsize) {
						// The font size byte is already read, so 8 fixed bytes remain before the
						// point count.
						buffer.position(buffer.position() + 8);
						int pointcnt = buffer.getInt();
						buffer.position(buffer.position() + pointcnt * 8);
						continue;
					}
					fontsize = Math.max(12, (int) ((fontsize * Math.max(0.6f, density / 240f)) * fontsizeScale));
					int tr = buffer.get();
					tr = (tr < 0) ? (tr + 256) : tr;
					int tg = buffer.get();
					tg = (tg < 0) ? (tg + 256) : tg;
					int tb = buffer.get();
					tb = (tb < 0) ? (tb + 256) : tb;

					int r = buffer.get();
					r = (r < 0) ? (r + 256) : r;
					int g = buffer.get();
					g = (g < 0) ? (g + 256) : g;
					int b = buffer.get();
					b = (b < 0) ? (b + 256) : b;
					
					int confType = 2;// 线标签等级，用于控制那些标签处于优先显示位置
					confType = buffer.getShort();
					int pointcnt = buffer.getInt();
					int[] lon = new int[pointcnt];
					int[] lat = new int[pointcnt];
					for (int i = 0; i < pointcnt; i++) {
						lon[i] = buffer.getInt();
						lat[i] = buffer.getInt();
					}
					synchronized (plineLabelList) {
						// A name seen again, whether cached or repeated in this snapshot, appends
						// its points to the same label, so one road name yields one label over all
						// its segments.
						label1 = plineLabelList.get(name);
						if (null != label1) {
							label1.addLonLats(lon, lat);
							plineKeysTobeDel.remove(name);
						} else {
							// Mode 3 swaps which colour triple goes into the integer components
							// and which into the Color value.
							if (3 == m_iMapMode)
								label1 = new M3DPlineLabel(name, fontsize, tr, tg, tb, Color.rgb(r, g, b));
							else
								label1 = new M3DPlineLabel(name, fontsize, r, g, b, Color.rgb(tr, tg, tb));
							label1.addLonLats(lon, lat);
							plineLabelList.put(name, label1);
							label1.confType = confType;
						}
					}
				}
			}
			synchronized (pointLabelList) {
				for (String pn : pointKeysTobeDel) {
					M3DPointLabel pl = pointLabelList.remove(pn);
					if (null != pl)
						pl.recycle();
				}
			}
			// 线标签的显示与移除
			synchronized (plineLabelList) {
				for (String pn : plineKeysTobeDel) {
					M3DPlineLabel pl = plineLabelList.remove(pn);
					if (null != pl)
						pl.recycle();
				}
			}
			// First placement pass: the three named labels are taken out and placed before all
			// others, so their rectangles are claimed first; then sorted point labels register
			// their icons, and those with priority above 5 are placed.
			synchronized (pointLabelList) { // 注册位置关系
				M3DPointLabel liandao = pointLabelList.remove("钓鱼岛");
				if (null != liandao) {
					liandao.resetPos(ww, wh, minyp, curRectList);
				}
				M3DPointLabel chishi = pointLabelList.remove("赤尾屿");
				if (null != chishi) {
					chishi.resetPos(ww, wh, minyp, curRectList);
				}
				M3DPointLabel taibei = pointLabelList.remove("台北");
				if (null != taibei) {
					taibei.resetPos(ww, wh, minyp, curRectList);
				}
				List<M3DPointLabel> plList = new ArrayList<M3DPointLabel>(pointLabelList.values());
				Collections.sort(plList);
				for (int i = 0; i < plList.size(); i++) {
					M3DPointLabel pl = plList.get(i);
					pl.registIconPos(ww, wh, minyp, curRectList);
					if (pl.priority > 5) {
						pl.resetPos(ww, wh, minyp, curRectList);
					}
				}
				if (null != liandao) {
					pointLabelList.put("钓鱼岛", liandao);
				}
				if (null != chishi) {
					pointLabelList.put("赤尾屿", chishi);
				}
				if (null != taibei) {
					pointLabelList.put("台北", taibei);
				}
			}
			// Line labels are placed next, lowest confType first; subtracting two short values
			// cannot overflow. In mode 3 placement stops after five succeed.
			synchronized (plineLabelList) {
				List<M3DPlineLabel> plList = new ArrayList<M3DPlineLabel>(plineLabelList.values());
				Collections.sort(plList, new Comparator<M3DPlineLabel>() {

					@Override
					public int compare(M3DPlineLabel lhs, M3DPlineLabel rhs) {

						return lhs.confType - rhs.confType;
					}
				});
				int cnt = 0;
				for (int i = 0; i < plList.size(); i++) {
					M3DPlineLabel pl = plList.get(i);
					pl.buildLonLat();
					if (pl.buildLabelCoordinate(labelCacheZoom, ww, wh, minyl, curRectList)) {
						if (++cnt >= 5) {
							if (3 == m_iMapMode) {
								break;
							}
						}
					}
				}

			}
			// Last pass places point labels with priority 5 or less in the space left; the three
			// named labels are held out again because the first pass already placed them.
			synchronized (pointLabelList) { // 注册位置关系
				M3DPointLabel liandao = pointLabelList.remove("钓鱼岛");
				M3DPointLabel chishi = pointLabelList.remove("赤尾屿");
				M3DPointLabel taibei = pointLabelList.remove("台北");
				List<M3DPointLabel> plList = new ArrayList<M3DPointLabel>(pointLabelList.values());
				Collections.sort(plList);
				for (int i = 0; i < plList.size(); i++) {
					M3DPointLabel pl = plList.get(i);
					if (pl.priority <= 5) {
						pl.resetPos(ww, wh, minyp, curRectList);
					}
				}
				if (null != liandao) {
					pointLabelList.put("钓鱼岛", liandao);
				}
				if (null != chishi) {
					pointLabelList.put("赤尾屿", chishi);
				}
				if (null != taibei) {
					pointLabelList.put("台北", taibei);
				}
			}
			return true;
		}
		synchronized (pointLabelList) {
			for (M3DPointLabel pl : pointLabelList.values()) {
				pl.recycle();
			}
			pointLabelList.clear();
		}

		synchronized (plineLabelList) {
			for (M3DPlineLabel pl : plineLabelList.values()) {
				pl.recycle();
			}
			plineLabelList.clear();
		}
		surface.postInvalidate();
		return false;
	}

	/**
	 * Same parse and placement as the normal path but for line labels only: size is two thirds of
	 * the stored byte, colours are fixed, and at most five line labels are placed.
	 */
	private synchronized boolean getDrivingLabel() {
		int labeldatatype = 15;
		labeldatatype |= 0xf0;
		int fontsize = 0;
		byte[] data = M3DEngine.getDriveLabelContext(labeldatatype);
		if (null != data) {
			curRectList.clear();

			// 先清楚标识，在遍历数据时去掉
			ArrayList<String> plineKeysTobeDel;
			synchronized (plineLabelList) {
				plineKeysTobeDel = new ArrayList<String>(plineLabelList.keySet());
			}
			if (labelCacheZoom == M3DEngine.getZoomValue()) {
				synchronized (plineLabelList) {
					for (M3DPlineLabel label : plineLabelList.values()) {
						label.reset();
					}
				}
			} else {
				plineKeysTobeDel.clear();
				synchronized (plineLabelList) {
					for (M3DPlineLabel label : plineLabelList.values()) {
						label.recycle();
					}
					plineLabelList.clear();
				}
				labelCacheZoom = M3DEngine.getZoomValue();
			}
			ByteBuffer buffer = ByteBuffer.wrap(data);
			buffer.order(ByteOrder.LITTLE_ENDIAN);

			while (buffer.hasRemaining()) {
				int type = buffer.get();
				if (0 == type) {
					String name = null;
					int len = buffer.get();
					if (0 != len) {
						char[] namechars = new char[len];
						for (int k = 0; k < len; k++) {
							namechars[k] = buffer.getChar();
						}
						name = new String(namechars);
					}
					if (null == name || 0 == name.length()) {
						buffer.position(buffer.position() + 9);
						int pointcnt = buffer.getInt();
						buffer.position(buffer.position() + pointcnt * 8);
						continue;
					}
					// Integer arithmetic, e.g. a stored 20 becomes 13 and a stored 1 becomes 0,
					// which then skips the record.
					fontsize = buffer.get() * 2 / 3;
					if (0 >= fontsize) {
						buffer.position(buffer.position() + 8);
						int pointcnt = buffer.getInt();
						buffer.position(buffer.position() + pointcnt * 8);
						continue;
					}
					fontsize = Math.max(12, (int) ((fontsize * Math.max(0.6f, density / 240f)) * fontsizeScale));
					int tr = buffer.get();
					tr = (tr < 0) ? (tr + 256) : tr;
					int tg = buffer.get();
					tg = (tg < 0) ? (tg + 256) : tg;
					int tb = buffer.get();
					tb = (tb < 0) ? (tb + 256) : tb;

					int r = buffer.get();
					r = (r < 0) ? (r + 256) : r;
					int g = buffer.get();
					g = (g < 0) ? (g + 256) : g;
					int b = buffer.get();
					b = (b < 0) ? (b + 256) : b;

					int confType = 2;// 线标签等级，用于控制那些标签处于优先显示位置
					confType = buffer.getShort();
					int pointcnt = buffer.getInt();

					int[] lon = new int[pointcnt];
					int[] lat = new int[pointcnt];
					for (int i = 0; i < pointcnt; i++) {
						lon[i] = buffer.getInt();
						lat[i] = buffer.getInt();
					}
					synchronized (plineLabelList) {
						M3DPlineLabel label1 = plineLabelList.get(name);
						if (null != label1) {
							label1.addLonLats(lon, lat);
							plineKeysTobeDel.remove(name);
						} else {
							// Driving-mode labels ignore the record's colour bytes, which are read
							// only to keep the buffer aligned.
							label1 = new M3DPlineLabel(name, fontsize, 0x40, 0x40, 0x40, Color.rgb(0xff, 0xff,
									0xff));
							label1.addLonLats(lon, lat);
							plineLabelList.put(name, label1);
							label1.confType = confType;
						}
					}
				}
			}
			// 线标签的显示与移除
			synchronized (plineLabelList) {
				for (String pn : plineKeysTobeDel) {
					M3DPlineLabel pl = plineLabelList.remove(pn);
					if (null != pl)
						pl.recycle();
				}
			}
			int ww = this.surface.getWidth();
			int wh = this.surface.getHeight();

			int sxy = M3DEngine.glToPixel(0, 2 * wh, 0);
			int minyp = Math.max(0, (short) (sxy & 0xffff));
			sxy = M3DEngine.glToPixel(0, wh, 0);
			int minyl = Math.max(0, (short) (sxy & 0xffff));
			synchronized (plineLabelList) {
				List<M3DPlineLabel> plList = new ArrayList<M3DPlineLabel>(plineLabelList.values());
				Collections.sort(plList, new Comparator<M3DPlineLabel>() {

					@Override
					public int compare(M3DPlineLabel lhs, M3DPlineLabel rhs) {

						return lhs.confType - rhs.confType;
					}
				});
				int cnt = 0;
				for (int i = 0; i < plList.size(); i++) {
					M3DPlineLabel pl = plList.get(i);
					pl.buildLonLat();
					if (pl.buildLabelCoordinate(labelCacheZoom, ww, wh, minyl, curRectList)) {
						if (++cnt >= 5) {
							break;
						}
					}
				}

			}

			return true;
		}
		synchronized (plineLabelList) {
			for (M3DPlineLabel pl : plineLabelList.values()) {
				pl.recycle();
			}
			plineLabelList.clear();
		}
		surface.postInvalidate();
		return false;
	}
}
