package com.evleria.m3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evleria.maplet.MapEnvelope;

import java.util.ArrayList;
import java.util.List;

/**
 * A road-name label laid along a road line of the map.
 * <p>
 * The road comes in pieces (addLonLats); buildLonLat joins the pieces whose ends touch into one
 * line. buildLabelCoordinate finds a straight on-screen stretch of that line as long as the text
 * and free of other labels, takes one box per character in the shared list and keeps the stretch
 * as lon/lat, so onDraw can draw the text texture along it after the map moves. A label keeps
 * its last stretch while that is still on screen, so it does not jump between updates.
 */
public class M3DPlineLabel {
	/** Label level from the record; lower levels are placed first. */
	public int confType;

	private Bitmap texBitmap;
	private String text;
	private short textLength;
	private short textHeight;

	private int[] lon = null;
	private int[] lat = null;
	private int lonlatcnt = 0;
	private MapEnvelope env = new MapEnvelope();	// envelope of the joined line

	private Paint paint;
	private boolean toDraw = false;
	private int labelslon = 0;
	private int labelslat = 0;
	private int labelelon = 0;
	private int labelelat = 0;
	private List<LonLat> lonlatList = new ArrayList<LonLat>();
	private int buildsize;
	private List<LabelRect> rectList = new ArrayList<LabelRect>();	// one box per character
	private int remainCnt;

	/**
	 * The text texture is drawn once: a halo stroke in (br, bg, bb), then the text in textColor.
	 * It is 4 px larger than the text on each axis, for the stroke.
	 */
	public M3DPlineLabel(String text, int fontsize, int br, int bg, int bb, int textColor) {
		this.text = text;
		paint = new Paint();
		paint.setStrokeWidth(4.0f);
		paint.setTextSize(fontsize);
		textHeight = (short) (paint.descent() - paint.ascent());
		textLength = (short) paint.measureText(text);

		for (int i = 0; i < text.length(); ++i) {
			rectList.add(new LabelRect());
		}

		texBitmap = Bitmap.createBitmap(textLength + 4, textHeight + 4, Bitmap.Config.ARGB_4444);
		texBitmap.eraseColor(Color.argb(0, br, bg, bb));
		Canvas canvas = new Canvas(texBitmap);

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setARGB(255, br, bg, bb);
		canvas.drawText(text, 2, textHeight - paint.descent() + 2, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		canvas.drawText(text, 2, textHeight - paint.descent() + 2, paint);

		textHeight += 4;
		textLength += 4;
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	/**
	 * Called before each update at the same zoom. The joined line is dropped once the label has
	 * not been placed for three updates in a row; until then new pieces join the kept line.
	 */
	public void reset() {
		if (--remainCnt < 0) {
			toDraw = false;
			lonlatList.clear();
			lon = lat = null;
			lonlatcnt = 0;
			buildsize = 0;
			env = new MapEnvelope();
		}
	}

	public void recycle() {
		if (texBitmap != null) {
			texBitmap.recycle();
			texBitmap = null;
		}
		toDraw = false;
		lonlatList.clear();
	}

	/**
	 * A piece whose first and last points equal those of a kept piece is already there.
	 */
	public void addLonLats(int[] lon, int[] lat) {
		for (LonLat lonlat : lonlatList) {
			if (lonlat.lon[0] == lon[0] && lonlat.lat[0] == lat[0]
					&& lonlat.lon[lonlat.lon.length - 1] == lon[lon.length - 1]
					&& lonlat.lat[lonlat.lat.length - 1] == lat[lat.length - 1])
				return;
		}
		lonlatList.add(new LonLat(lon, lat));
	}

	/**
	 * Joins the pieces added since the last build to the line. Pieces from index buildsize on are
	 * new; joined ones keep only their two end points, for the duplicate test of addLonLats.
	 */
	public void buildLonLat() {
		if (lonlatList.size() <= buildsize)
			return;
		if (lonlatList.size() == 1) {
			LonLat lonlat = lonlatList.get(0);
			lon = lonlat.lon;
			lat = lonlat.lat;
			lonlatcnt = lonlat.lon.length;
			buildsize = 1;
			env = new MapEnvelope(lonlat.env);
			return;
		}
		int addcnt = 0;
		int i;
		for (i = buildsize; i < lonlatList.size(); ++i) {
			addcnt += lonlatList.get(i).lon.length;
		}
		int[] newlon = new int[lonlatcnt + addcnt];
		int[] newlat = new int[lonlatcnt + addcnt];
		if (lon != null) {
			System.arraycopy(lon, 0, newlon, 0, lonlatcnt);
			System.arraycopy(lat, 0, newlat, 0, lonlatcnt);
		} else {
			LonLat lonlat = lonlatList.get(buildsize);
			System.arraycopy(lonlat.lon, 0, newlon, 0, lonlat.lon.length);
			System.arraycopy(lonlat.lat, 0, newlat, 0, lonlat.lat.length);
			env = new MapEnvelope(lonlat.env);
			lonlatcnt = lonlat.lon.length;
			++buildsize;
		}
		lon = newlon;
		lat = newlat;

		// ends closer than this on both axes touch
		int dist = 1024;
		while (buildsize < lonlatList.size()) {
			LonLat lonlatm = null;
			// 1: start at start, prepend reversed; 2: start at end, append;
			// 3: end at start, prepend; 4: end at end, append reversed
			int minflag = 0;
			long minenv = 0;
			for (i = buildsize; i < lonlatList.size(); ++i) {
				LonLat lonlat = lonlatList.get(i);
				int last = lonlat.lon.length - 1;
				int flag = 0;
				if (Math.abs(lonlat.lon[0] - lon[0]) < dist && Math.abs(lonlat.lat[0] - lat[0]) < dist)
					flag = 1;
				else if (Math.abs(lonlat.lon[0] - lon[lonlatcnt - 1]) < dist && Math.abs(lonlat.lat[0] - lat[lonlatcnt - 1]) < dist)
					flag = 2;
				else if (Math.abs(lonlat.lon[last] - lon[0]) < dist && Math.abs(lonlat.lat[last] - lat[0]) < dist)
					flag = 3;
				else if (Math.abs(lonlat.lon[last] - lon[lonlatcnt - 1]) < dist && Math.abs(lonlat.lat[last] - lat[lonlatcnt - 1]) < dist)
					flag = 4;
				if (flag == 0)
					continue;
				// of the touching pieces, the one that grows the envelope most
				MapEnvelope env1 = new MapEnvelope(env);
				env1.ext2inc(lonlat.env);
				if (lonlatm == null || env1.area() - env.area() > minenv) {
					lonlatm = lonlat;
					minflag = flag;
					minenv = env1.area() - env.area();
				}
			}
			if (lonlatm == null)
				break;
			int cnt = lonlatm.lon.length;
			switch (minflag) {
			case 1:
				for (i = lonlatcnt - 1; i >= 0; --i) {
					lon[i + cnt] = lon[i];
					lat[i + cnt] = lat[i];
				}
				for (i = 0; i < cnt; ++i) {
					lon[i] = lonlatm.lon[cnt - i - 1];
					lat[i] = lonlatm.lat[cnt - i - 1];
				}
				break;
			case 2:
				System.arraycopy(lonlatm.lon, 0, lon, lonlatcnt, cnt);
				System.arraycopy(lonlatm.lat, 0, lat, lonlatcnt, cnt);
				break;
			case 3:
				for (i = lonlatcnt - 1; i >= 0; --i) {
					lon[i + cnt] = lon[i];
					lat[i + cnt] = lat[i];
				}
				System.arraycopy(lonlatm.lon, 0, lon, 0, cnt);
				System.arraycopy(lonlatm.lat, 0, lat, 0, cnt);
				break;
			case 4:
				for (i = 0; i < cnt; ++i) {
					lon[lonlatcnt + i] = lonlatm.lon[cnt - i - 1];
					lat[lonlatcnt + i] = lonlatm.lat[cnt - i - 1];
				}
				break;
			}
			lonlatList.remove(lonlatm);
			lonlatList.add(buildsize, lonlatm);
			lonlatm.toEnds();
			env.ext2inc(lonlatm.env);
			lonlatcnt += cnt;
			++buildsize;
		}
		// pieces touching neither end stay apart for good
		for (i = buildsize; i < lonlatList.size(); ++i) {
			lonlatList.get(i).toEnds();
		}
		buildsize = lonlatList.size();

		// keep the part between the extreme points of the envelope's longer side
		int startindex = 0;
		int endindex = 0;
		int dw = env.m_iEndLon - env.m_iStartLon;
		int dh = env.m_iEndLat - env.m_iStartLat;
		for (i = 0; i < lonlatcnt; ++i) {
			if (dw > dh ? lon[i] == env.m_iStartLon : lat[i] == env.m_iStartLat)
				startindex = i;
			else if (dw > dh ? lon[i] == env.m_iEndLon : lat[i] == env.m_iEndLat)
				endindex = i;
		}
		if (startindex > endindex) {
			int tmp = startindex;
			startindex = endindex;
			endindex = tmp;
		}
		lonlatcnt = endindex - startindex + 1;
		System.arraycopy(lon, startindex, lon, 0, lonlatcnt);
		System.arraycopy(lat, startindex, lat, 0, lonlatcnt);
	}

	/**
	 * Lays one box of side textHeight-4 per character along the label line. All boxes must be
	 * free; then they are added to curRectList.
	 */
	private boolean validatePosition(int labelstartx, int labelstarty, int labelendx, int labelendy,
			List<LabelRect> curRectList) {
		int miniStep = textHeight - 4;
		int step = textLength / rectList.size();
		int dx = labelendx - labelstartx, dy = labelendy - labelstarty;
		for (int k = 0; k < rectList.size(); ++k) {
			LabelRect rect = rectList.get(k);
			rect.minx = (short) ((k * step + miniStep / 2) * dx / textLength + labelstartx - miniStep / 2);
			rect.miny = (short) ((k * step + miniStep / 2) * dy / textLength + labelstarty - miniStep / 2);
			rect.maxx = (short) (rect.minx + miniStep);
			rect.maxy = (short) (rect.miny + miniStep);
			if (rect.intersect(curRectList))
				return false;
		}
		curRectList.addAll(rectList);
		return true;
	}

	private static int screenX(int xy) {
		return (short) (xy >> 16);
	}

	private static int screenY(int xy) {
		return (short) (xy & 0xffff);
	}

	/**
	 * Keeps the last stretch when both its ends are still in the window, it is at least 90% of
	 * the text long and its boxes are free.
	 */
	private boolean getLastPosition(int ww, int wh, int miny, List<LabelRect> curRectList) {
		if (!toDraw)
			return false;
		int xy = M3DEngine.lonlatToPixel(labelslon, labelslat, 0);
		int sx = screenX(xy);
		int sy = screenY(xy);
		if (sx < 0 || sx > ww || sy < miny || sy > wh)
			return false;
		xy = M3DEngine.lonlatToPixel(labelelon, labelelat, 0);
		int ex = screenX(xy);
		int ey = screenY(xy);
		if (ex < 0 || ex > ww || ey < miny || ey > wh)
			return false;

		float len = (float) Math.sqrt((sx - ex) * (sx - ex) + (sy - ey) * (sy - ey));
		if (len < textLength * 9 / 10)
			return false;
		int labelsx = (int) (sx + (ex - sx) * (len - textLength) / len / 2);
		int labelsy = (int) (sy + (ey - sy) * (len - textLength) / len / 2);
		int labelex = (int) (labelsx + (ex - sx) * textLength / len);
		int labeley = (int) (labelsy + (ey - sy) * textLength / len);
		if (!validatePosition(labelsx, labelsy, labelex, labeley, curRectList))
			return false;
		remainCnt = 2;
		return true;
	}

	/**
	 * True when the label has a place on screen for this update.
	 */
	public boolean buildLabelCoordinate(int zoom, int ww, int wh, int miny, List<LabelRect> curRectList) {
		if (getLastPosition(ww, wh, miny, curRectList))
			return true;
		toDraw = buildLabelCoordinatePointClip(ww, wh, miny, curRectList);
		return toDraw;
	}

	/**
	 * Walks the on-screen runs of the line. A segment, or a run of segments turning less than 10
	 * degrees, at least as long as the text takes the text centred on it.
	 */
	private boolean buildLabelCoordinatePointClip(int ww, int wh, int miny, List<LabelRect> curRectList) {
		int i = 0;
		float curlen = 0;
		float curangle = 0;
		int beginx = 0, beginy = 0;
		int xy = M3DEngine.lonlatToPixel(lon[0], lat[0], 0);
		int lastx = screenX(xy);
		int lasty = screenY(xy);
		while (lastx < 0 || lastx > ww || lasty < miny || lasty > wh) {
			if (++i >= lonlatcnt)
				return false;
			xy = M3DEngine.lonlatToPixel(lon[i], lat[i], 0);
			lastx = screenX(xy);
			lasty = screenY(xy);
		}
		for (++i; i < lonlatcnt; ++i) {
			xy = M3DEngine.lonlatToPixel(lon[i], lat[i], 0);
			int x = screenX(xy);
			int y = screenY(xy);
			while (x < 0 || x > ww || y < miny || y > wh) {
				// the run restarts at the next point back on screen
				if (++i >= lonlatcnt)
					return false;
				xy = M3DEngine.lonlatToPixel(lon[i], lat[i], 0);
				x = screenX(xy);
				y = screenY(xy);
				lastx = x;
				lasty = y;
				curlen = 0;
			}
			if (x == lastx && y == lasty)
				continue;
			float len = (float) Math.sqrt((x - lastx) * (x - lastx) + (y - lasty) * (y - lasty));
			if (len < 8)
				continue;
			float angle = (float) (Math.acos((x - lastx) / len) * 180 / Math.PI);
			if (y < lasty)
				angle = 360 - angle;
			if (len >= textLength && place(lastx, lasty, x, y, len, curRectList))
				return true;
			if (curlen > 1 && (Math.abs(angle - curangle) < 10 || Math.abs(angle - curangle) > 350)) {
				curlen += len;
				curangle = (curangle + angle) / 2;
				if (curlen >= textLength && place(beginx, beginy, x, y, curlen, curRectList))
					return true;
			} else {
				beginx = lastx;
				beginy = lasty;
				curlen = len;
				curangle = angle;
			}
			lastx = x;
			lasty = y;
		}
		return false;
	}

	/**
	 * Centres the text on the stretch (sx,sy)-(ex,ey) of length len and keeps it as lon/lat when
	 * its boxes are free.
	 */
	private boolean place(int sx, int sy, int ex, int ey, float len, List<LabelRect> curRectList) {
		int labelsx = (int) (sx + (ex - sx) * (len - textLength) / len / 2);
		int labelsy = (int) (sy + (ey - sy) * (len - textLength) / len / 2);
		int labelex = (int) (labelsx + (ex - sx) * textLength / len);
		int labeley = (int) (labelsy + (ey - sy) * textLength / len);
		if (!validatePosition(labelsx, labelsy, labelex, labeley, curRectList))
			return false;
		int[] pts = new int[2];
		M3DEngine.pixelToLonLat(labelsx, labelsy, pts);
		labelslon = pts[0];
		labelslat = pts[1];
		M3DEngine.pixelToLonLat(labelex, labeley, pts);
		labelelon = pts[0];
		labelelat = pts[1];
		remainCnt = 2;
		return true;
	}

	/**
	 * Draws the text texture centred on the kept stretch, turned along it and never upside
	 * down. Nothing is drawn when an end lies above miny.
	 */
	public void onDraw(Canvas canvas, int ww, int wh, int miny) {
		if (!toDraw || texBitmap == null)
			return;
		int xy = M3DEngine.lonlatToPixel(labelslon, labelslat, 0);
		int sx = screenX(xy);
		int sy = screenY(xy);
		xy = M3DEngine.lonlatToPixel(labelelon, labelelat, 0);
		int ex = screenX(xy);
		int ey = screenY(xy);
		if (sy < miny || ey < miny)
			return;
		float len = (float) Math.sqrt((sx - ex) * (sx - ex) + (sy - ey) * (sy - ey));
		if (len < textLength / 2)
			return;
		float angle = (float) (Math.acos((ex - sx) / len) * 180 / Math.PI);
		if (ey < sy)
			angle = 360 - angle;
		if (angle > 90 && angle <= 270)
			angle += 180;
		canvas.save();
		canvas.translate((sx + ex) / 2, (sy + ey) / 2);
		canvas.rotate(angle);
		canvas.drawBitmap(texBitmap, -textLength / 2, -textHeight / 2, paint);
		canvas.restore();
	}

	private static class LonLat {
		int[] lon;
		int[] lat;
		MapEnvelope env;

		LonLat(int[] lon, int[] lat) {
			this.lon = lon;
			this.lat = lat;
			env = new MapEnvelope();
			for (int i = 0; i < lon.length; ++i) {
				env.ext2inc(lon[i], lat[i]);
			}
		}

		/**
		 * Keeps only the two end points; the envelope still covers the whole piece.
		 */
		void toEnds() {
			lon = new int[] { lon[0], lon[lon.length - 1] };
			lat = new int[] { lat[0], lat[lat.length - 1] };
		}
	}
}
