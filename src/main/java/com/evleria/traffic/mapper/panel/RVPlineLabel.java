/*
 * Draws a text label along a map polyline. The constructor renders the outlined text once into a
 * bitmap. addLonLats collects polyline pieces and buildLonLat stitches them into one lon/lat point
 * array. Each frame, buildLabelCoordinate either keeps the last placement or searches the
 * projected line for a free, straight enough stretch, reserving per-character rects in a list
 * shared with other labels, and onDraw rotates the bitmap between the stored endpoints. reset
 * counts down remainCnt and clears the built line when placement was not renewed.
 */
package com.evleria.traffic.mapper.panel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evleria.m3d.LabelRect;
import com.evleria.maplet.MapEnvelope;

import java.util.ArrayList;
import java.util.List;

public class RVPlineLabel {

	private Bitmap texBitmap;
	private String text;
	private int m_iFontSize;
	/**
	 * After the constructor, textLength and textHeight include 4 pixels of padding, so they equal
	 * the bitmap's width and height.
	 */
	private short textLength;
	private short textHeight;
	
	/**
	 * Merged line built by buildLonLat; only the first lonlatcnt entries are valid, because
	 * trimming leaves spare slots at the end.
	 */
	private int[] lon = null;
	private int[] lat = null;
	private int lonlatcnt = 0;
	
	private MapEnvelope env = new MapEnvelope();	// envelope of the whole polywayline

	public int m_iIndex=0;
	private Paint paint;
	private boolean toDraw = false;
	/**
	 * Label endpoints are kept in lon/lat rather than pixels, so a placement survives panning and
	 * zooming and is re-projected every frame.
	 */
	private int labelslon=0;
	private int labelslat=0;
	private int labelelon=0;
	private int labelelat=0;
	private RouteView routeView;
	private List<LonLat> lonlatList = new ArrayList<LonLat>();
	/**
	 * Number of entries at the front of lonlatList that buildLonLat has already handled; later
	 * entries are pieces still to be merged.
	 */
	private int buildsize;
	/**
	 * One reusable square per character; validatePosition overwrites their coordinates on each
	 * call.
	 */
	private List<LabelRect> rectList = new ArrayList<LabelRect>();	// local rect list
	private int remainCnt;

	public RVPlineLabel(String text, int fontsize, int br, int bg, int bb, int textColor, RouteView routeView) {
		this.routeView = routeView;
		this.text = text;
		this.m_iFontSize = fontsize;
		paint = new Paint();
		paint.setStrokeWidth(4.0f);
		paint.setTextSize(fontsize);
		textHeight = (short) (paint.descent() - paint.ascent());
		textLength = (short) paint.measureText(text);
		
		for(int i=0; i<text.length(); ++i) {
			rectList.add(new LabelRect());
		}

		// The 2-pixel margin on each side leaves room for the 4-pixel outline stroke; the fully
		// transparent background still carries the outline colour.
		texBitmap = Bitmap.createBitmap(textLength+4, textHeight+4, Bitmap.Config.ARGB_4444);
		texBitmap.eraseColor(Color.argb(0, br, bg, bb));

		Canvas canvas = new Canvas(texBitmap);

		paint.setAntiAlias(true);
		// The stroke pass in the background colour is drawn first and the fill pass in textColor
		// goes on top, giving a halo; the baseline sits at textHeight - descent + 2 so the glyphs
		// fit inside the margin.
		paint.setStyle(Paint.Style.STROKE);
		paint.setARGB(255, br, bg, bb);
		canvas.drawText(text, 2, textHeight - paint.descent() + 2, paint);

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		canvas.drawText(text, 2, textHeight - paint.descent() + 2, paint);

		textHeight += 4;
		textLength += 4;		
		// A fresh Paint with bitmap filtering is used by onDraw, where the bitmap is drawn
		// rotated.
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	/**
	 * Drops the built line once the label has not been kept for a few calls.
	 */
	public void reset() {
		// Each successful placement sets remainCnt to 2, so after it the third reset without a new
		// placement clears the line; with the initial 0, the first reset clears at once.
		if(--remainCnt < 0) {
			for(LonLat lonlat : lonlatList) {
				lonlat.lat = null;
				lonlat.lon = null;
			}
			toDraw = false;
			lonlatList.clear();
			lon = lat = null;
			lonlatcnt = 0;
			buildsize = 0;
		}
	}
	public void recycle() {
		if (texBitmap!=null) {
			texBitmap.recycle();
			texBitmap = null;
		}
		for(LonLat lonlat : lonlatList) {
			lonlat.lat = null;
			lonlat.lon = null;
		}
		lonlatList.clear();
	}

	/**
	 * A piece counts as a duplicate when its first and last points match a stored piece. Stored
	 * pieces may already be shrunk to their two endpoints, which still compares correctly. The
	 * arrays are kept by reference and must be non-empty with equal lengths.
	 */
	public void addLonLats(int[] lon, int[] lat) {
		for(LonLat lonlat : lonlatList) {
			if(lonlat.lon[0] == lon[0] && lonlat.lat[0] == lat[0] && lonlat.lon[lonlat.lon.length-1] == lon[lon.length-1] && lonlat.lat[lonlat.lat.length-1] == lat[lat.length-1])
				return;
		}
		lonlatList.add(new LonLat(lon, lat));
	}
	public void buildLonLat() {
		if(lonlatList.size() <= buildsize)
			return;
		// A single piece is used directly as the line, without copying or trimming.
		if(lonlatList.size() == 1) {
			LonLat lonlat = lonlatList.get(0);
			lon = lonlat.lon;
			lat = lonlat.lat;
			lonlatcnt = lonlat.lon.length;
			buildsize = 1;
			env = new MapEnvelope(lonlat.env);
			return;
		}
		// The new arrays are sized for the old points plus every pending piece, which is enough
		// even if all of them join.
		int addcnt = 0;
		int i;
		for(i=buildsize; i<lonlatList.size(); ++i) {
			LonLat lonlat = lonlatList.get(i);
			addcnt += lonlat.lon.length;
		}
		int[] newlon = new int[lonlatcnt+addcnt];
		int[] newlat = new int[lonlatcnt+addcnt];
		if(lon != null) {
			for(i=0; i<lonlatcnt; ++i) {
				newlon[i] = lon[i];
				newlat[i] = lat[i];
			}
		} else {
			// use first lonlat as base line
			LonLat lonlat = lonlatList.get(buildsize);
			for(i=0; i<lonlat.lon.length; ++i) {
				newlon[i] = lonlat.lon[i];
				newlat[i] = lonlat.lat[i];
			}
			env = new MapEnvelope(lonlat.env);
			lonlatcnt = lonlat.lon.length;
			++buildsize;
		}
		lon = newlon;
		lat = newlat;

		// add more lonlat to the polylineway
		int dist = 1024;
		while(buildsize < lonlatList.size()) {
			LonLat lonlatm = null;
			int minflag = 0;
			long minenv = 0;
			// Each piece is checked in the order start-to-start (1, reversed and prepended),
			// start-to-end (2, appended), end-to-start (3, prepended) and end-to-end (4, reversed
			// and appended); only its first matching case counts. Among the candidates, the one
			// whose envelope grows env's area the most is kept, and ties keep the earlier piece.
			for(i=buildsize; i<lonlatList.size(); ++i) {
				LonLat lonlat = lonlatList.get(i);
				// find next line segment, for polywayline
				if(Math.abs(lonlat.lon[0] - lon[0]) < dist && Math.abs(lonlat.lat[0] - lat[0]) < dist) {
					MapEnvelope env1 = new MapEnvelope(env);
					env1.ext2inc(lonlat.env);
					if(lonlatm == null || env1.area() - env.area() > minenv) {
						lonlatm = lonlat;
						minflag = 1;
						minenv = env1.area() - env.area();
					}
				} else if(Math.abs(lonlat.lon[0] - lon[lonlatcnt - 1]) < dist && Math.abs(lonlat.lat[0] - lat[lonlatcnt - 1]) < dist) {
					MapEnvelope env1 = new MapEnvelope(env);
					env1.ext2inc(lonlat.env);
					if(lonlatm == null || env1.area() - env.area() > minenv) {
						lonlatm = lonlat;
						minflag = 2;
						minenv = env1.area() - env.area();
					}
				} else if(Math.abs(lonlat.lon[lonlat.lon.length - 1] - lon[0]) < dist && Math.abs(lonlat.lat[lonlat.lon.length - 1] - lat[0]) < dist) {
					MapEnvelope env1 = new MapEnvelope(env);
					env1.ext2inc(lonlat.env);
					if(lonlatm == null || env1.area() - env.area() > minenv) {
						lonlatm = lonlat;
						minflag = 3;
						minenv = env1.area() - env.area();
					}
				} else if(Math.abs(lonlat.lon[lonlat.lon.length - 1] - lon[lonlatcnt - 1]) < dist && Math.abs(lonlat.lat[lonlat.lon.length - 1] - lat[lonlatcnt - 1]) < dist) {
					MapEnvelope env1 = new MapEnvelope(env);
					env1.ext2inc(lonlat.env);
					if(lonlatm == null || env1.area() - env.area() > minenv) {
						lonlatm = lonlat;
						minflag = 4;
						minenv = env1.area() - env.area();
					}
				}
			}
			if(lonlatm == null)
				break;
			int cnt = lonlatm.lon.length;
			switch(minflag) {
			case 1:
				// Existing points are shifted right by cnt, walking backwards so nothing is
				// overwritten, before the piece fills the front. For example, line [A,B] plus
				// piece [A',X,Y] in case 1 becomes [Y,X,A',A,B]; the joint appears twice, and
				// placement later skips it as the same pixel.
				for(i=lonlatcnt-1; i>=0; --i) {
					lon[i+cnt] = lon[i];
					lat[i+cnt] = lat[i];
				}
				for(i=0; i<cnt; ++i) {
					lon[i] = lonlatm.lon[cnt-i-1];
					lat[i] = lonlatm.lat[cnt-i-1];
				}
				break;
			case 2:
				System.arraycopy(lonlatm.lon, 0, lon, lonlatcnt, cnt);
				System.arraycopy(lonlatm.lat, 0, lat, lonlatcnt, cnt);
				break;
			case 3:
				for(i=lonlatcnt-1; i>=0; --i) {
					lon[i+cnt] = lon[i];
					lat[i+cnt] = lat[i];
				}
				System.arraycopy(lonlatm.lon, 0, lon, 0, cnt);
				System.arraycopy(lonlatm.lat, 0, lat, 0, cnt);
				break;
			case 4:
				for(i=0; i<cnt; ++i) {
					lon[lonlatcnt+i] = lonlatm.lon[cnt-i-1];
					lat[lonlatcnt+i] = lonlatm.lat[cnt-i-1];
				}
				break;
			}
			// The merged piece moves to index buildsize, keeping every merged piece before the
			// pending ones that the search loop scans.
			lonlatList.remove(lonlatm);
			lonlatList.add(buildsize, lonlatm);
			// update lonlats' data to reduce further computing
			int[] lon1 = new int[2];
			int[] lat1 = new int[2];
			lon1[0] = lonlatm.lon[0]; lat1[0] = lonlatm.lat[0];
			lon1[1] = lonlatm.lon[lonlatm.lon.length - 1]; lat1[1] = lonlatm.lat[lonlatm.lon.length - 1];
			lonlatm.lon = lon1;
			lonlatm.lat = lat1;
			env.ext2inc(lonlatm.env);
			lonlatcnt += cnt;
			++buildsize;
		}
		// set end of line to two point
		for(i=buildsize; i<lonlatList.size(); ++i) {
			LonLat lonlat = lonlatList.get(i);
			int[] lon1 = new int[2];
			int[] lat1 = new int[2];
			lon1[0] = lonlat.lon[0]; lat1[0] = lonlat.lat[0];
			lon1[1] = lonlat.lon[lonlat.lon.length - 1]; lat1[1] = lonlat.lat[lonlat.lon.length - 1];
			lonlat.lon = lon1;
			lonlat.lat = lat1;
		}
		buildsize = lonlatList.size();
		// cut to env size
		int startindex = 0;
		int endindex = 0;
		int dw = env.m_iEndLon - env.m_iStartLon;
		int dh = env.m_iEndLat - env.m_iStartLat;
		if(dw > dh) {
			for(i=0; i<lonlatcnt; ++i) {
				if(lon[i] == env.m_iStartLon)
					startindex = i;
				else if(lon[i] == env.m_iEndLon)
					endindex = i;
			}
		} else {
			for(i=0; i<lonlatcnt; ++i) {
				if(lat[i] == env.m_iStartLat)
					startindex = i;
				else if(lat[i] == env.m_iEndLat)
					endindex = i;
			}
		}
		if(startindex > endindex) {
			int tmp = startindex;
			startindex = endindex;
			endindex = tmp;
		}
		lonlatcnt = endindex - startindex + 1;
		for(i=0; i<lonlatcnt; ++i) {
			lon[i] = lon[startindex+i];
			lat[i] = lat[startindex+i];
		}
	}
	/**
	 * Lays one square, with the side of the unpadded text height, per character along the label
	 * line, spaced textLength / character count apart and scaled by dx/textLength. For example,
	 * textLength 104, 4 characters and miniStep 20 on a horizontal line from x=0 give x ranges
	 * 0..20, 26..46, and so on. On the first overlap it returns false without reserving anything.
	 */
	private boolean validatePosition(int labelstartx, int labelstarty, int labelendx, int labelendy, List<LabelRect> curRectList) {
		int miniStep = textHeight-4;
		int step = textLength / rectList.size();
		int dx = labelendx - labelstartx, dy = labelendy - labelstarty;
		for(int k=0; k<rectList.size(); ++k) {
			LabelRect rect = rectList.get(k);
			rect.minx = (short) ((k * step + miniStep/2) * dx / textLength + labelstartx - miniStep/2);
			rect.miny = (short) ((k * step + miniStep/2) * dy / textLength + labelstarty - miniStep/2);
			rect.maxx = (short) (rect.minx + miniStep);
			rect.maxy = (short) (rect.miny + miniStep);
			if(rect.intersect(curRectList))
				return false;
		}
		// confirm the rect list
		curRectList.addAll(rectList);
		return true;
	}
	private boolean getLastPosition(int ww, int wh, int miny, List<LabelRect> curRectList) {
		if(!toDraw)
			return false;

		// check the last position still valid
		int xy = routeView.lonlatToPixel(labelslon, labelslat, 0 );
		// lonlatToPixel packs x into the high 16 bits and y into the low 16; the short casts
		// sign-extend both.
		int sx = (short)(xy>>16);
		int sy = (short)(xy&0xffff);
		if (sx< 0 || sx> ww || sy< miny || sy> wh)
			return false;
		xy = routeView.lonlatToPixel(labelelon, labelelat, 0 );
		int ex = (short)(xy>>16);
		int ey = (short)(xy&0xffff);
		if (ex< 0 || ex> ww || ey< miny || ey> wh) {
			return false;
		}

		// calculate position
		float len = (float) Math.sqrt((sx-ex)*(sx-ex)+(sy-ey)*(sy-ey));
		// The integer 90% threshold allows a slightly short segment; the label then overhangs its
		// ends a little.
		if(len < textLength * 9 / 10)	// too short for the label
			return false;

		// compute label line
		int labelsx = (int) (sx + (ex - sx) * (len - textLength) / len / 2);
		int labelsy = (int) (sy + (ey - sy) * (len - textLength) / len / 2);
		int labelex = (int) (labelsx + (ex - sx) * textLength / len);
		int labeley = (int) (labelsy + (ey - sy) * textLength / len);

		// intersect with buffer rect
		if(!validatePosition(labelsx, labelsy, labelex, labeley, curRectList))
			return false;
		remainCnt = 2;
		return true;
	}
	/**
	 * A label whose previous placement still fits keeps it; only otherwise is the line searched
	 * again.
	 */
	public void buildLabelCoordinate(int zoom, int ww, int wh, int miny, List<LabelRect> curRectList) {		
		if(getLastPosition(ww, wh, miny, curRectList))
			return;
		buildLabelCoordinatePointClip(ww, wh, miny, curRectList);
	}
	private void buildLabelCoordinatePointClip(int ww, int wh, int miny, List<LabelRect> curRectList) {
		int i = 0;
		float curlen = 0;
		float curangle = 0;
		int beginx = 0, beginy = 0;
		int xy = routeView.lonlatToPixel(lon[0], lat[0], 0 );
		int lastx = (short)(xy>>16);
		int lasty = (short)(xy&0xffff);
		// find the first point in the window
		while (lastx< 0 || lastx> ww || lasty< miny || lasty> wh) {
			++i;
			if(i >= lonlatcnt) {
				toDraw = false;
				return;
			}
			xy = routeView.lonlatToPixel(lon[i], lat[i], 0 );
			lastx = (short)(xy>>16);
			lasty = (short)(xy&0xffff);
		}
		++i;
		for (; i< lonlatcnt; ++i) {
			xy = routeView.lonlatToPixel(lon[i], lat[i], 0 );
			int x = (short)(xy>>16);
			int y = (short)(xy&0xffff);
			// in clip
			while (x< 0 || x> ww || y< miny|| y> wh) {
				// next 'in' point
				++i;
				if(i >= lonlatcnt) {
					toDraw = false;
					return;
				}
				xy = routeView.lonlatToPixel(lon[i], lat[i], 0 );
				x = (short)(xy>>16);
				y = (short)(xy&0xffff);
				lastx = x; lasty = y;
				curlen = 0;
			}
			// same point
			if(x == lastx && y == lasty)
				continue;
			// judge the angle
			float len = (float) Math.sqrt((x - lastx) * (x - lastx) + (y - lasty) * (y - lasty));
			// sorry too short line
			if (len<8)
				continue;
			// acos gives 0..180 degrees, and points moving up the screen map to 180..360, so angle
			// is the full screen direction.
			float angle = (float) (Math.acos((x-lastx)/len)*180/Math.PI);
			if(y < lasty)
				angle = 360-angle;
			// compute label line
			if(len >= textLength) {
				// align center
				int labelsx = (int) (lastx + (x - lastx) * (len - textLength) / len / 2);
				int labelsy = (int) (lasty + (y - lasty) * (len - textLength) / len / 2);
				int labelex = (int) (labelsx + (x - lastx) * textLength / len);
				int labeley = (int) (labelsy + (y - lasty) * textLength / len);
				// intersect with buffer rect
				if(validatePosition(labelsx, labelsy, labelex, labeley, curRectList)) {
					int[] pts = new int[2];
					routeView.pixelToLonLat(labelsx, labelsy, pts);
					labelslon = pts[0];
					labelslat = pts[1];
					routeView.pixelToLonLat(labelex, labeley, pts);
					labelelon = pts[0];
					labelelat = pts[1];
					toDraw = true;
					remainCnt = 2;
					return;
				}
			}
			// join with the previous segments when the direction stays within 10 degrees
			if(curlen > 1 && (Math.abs(angle-curangle) < 10 || Math.abs(angle-curangle) > 350)) {
				curlen += len;
				curangle = (curangle + angle) / 2;
				// compute label line
				if(curlen >= textLength) {
					// align center
					int labelsx = (int) (beginx + (x - beginx) * (curlen - textLength) / curlen / 2);
					int labelsy = (int) (beginy + (y - beginy) * (curlen - textLength) / curlen / 2);
					int labelex = (int) (labelsx + (x - beginx) * textLength / curlen);
					int labeley = (int) (labelsy + (y - beginy) * textLength / curlen);
					// intersect with buffer rect
					if(validatePosition(labelsx, labelsy, labelex, labeley, curRectList)) {
						int[] pts = new int[2];
						routeView.pixelToLonLat(labelsx, labelsy, pts);
						labelslon = pts[0];
						labelslat = pts[1];
						routeView.pixelToLonLat(labelex, labeley, pts);
						labelelon = pts[0];
						labelelat = pts[1];
						toDraw = true;
						remainCnt = 2;
						return;
					}
				}
			} else {
				// try next point for position
				beginx = lastx;
				beginy = lasty;
				curlen = len;
				curangle = angle;
			}
			// next segment
			lastx = x;
			lasty = y;
		}
		toDraw = false;
	}

	public boolean onDraw(Canvas canvas, int ww, int wh, int miny) {
		if(!toDraw) {
			return false;
		}
		// whether horizontal text
		boolean left2right = true;
		// get the screen position again
		int xy = routeView.lonlatToPixel(labelslon, labelslat, 0 );
		int sx = (short)(xy>>16);
		int sy = (short)(xy&0xffff);
		// Endpoints above miny are rejected only when miny is positive.
		if(sy < miny && miny > 0)
			return false;
		xy = routeView.lonlatToPixel(labelelon, labelelat, 0 );
		int ex = (short)(xy>>16);
		int ey = (short)(xy&0xffff);
		if(ey < miny && miny > 0)
			return false;
		int dx = ex-sx, dy = ey-sy;
		
		if(Math.abs(dy) > Math.abs(dx))
			left2right = false;
		
		// order start and end along the main direction
		if((Math.abs(dx) > Math.abs(dy) && sx > ex) || (Math.abs(dx) < Math.abs(dy) && sy > ey)) {
			int tmp = sx;
			sx = ex;
			ex = tmp;
			tmp = sy;
			sy = ey;
			ey = tmp;
			dx = -dx/text.length();
			dy = -dy/text.length();
		} else {
			dx /= text.length();
			dy /= text.length();
		}
		paint.setTextSize(m_iFontSize);
		paint.setStrokeWidth(4.0f);
		paint.setAntiAlias(true);
		// This local height has no padding, so the bitmap's vertical offset below is half the
		// unpadded height.
		int textHeight = (short)(paint.descent()-paint.ascent());
		
		// judge the angle
		float len = (float) Math.sqrt((sx-ex)*(sx-ex)+(sy-ey)*(sy-ey));
		// sorry too short line
		if (len<textLength/2)
			return false;
		float angle = (float) (Math.acos((ex-sx)/len)*180/Math.PI);
		if(ey < sy)
			angle = 360-angle;
		// flip text so it is not drawn upside down
		if(angle > 90 && angle <= 270)
			angle += 180;
		// The canvas is moved to the label midpoint and rotated, and the bitmap is drawn centred
		// there, then the matrix is restored.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate((sx+ex)/2, (sy+ey)/2);
		canvas.rotate(angle);
		canvas.drawBitmap(texBitmap, -textLength/2, -textHeight/2, paint);
		canvas.restore();
		return true;
	}

	/**
	 * One polyline piece. Its envelope is computed from all points at construction and stays full
	 * after buildLonLat shrinks the arrays to the two endpoints.
	 */
	private static class LonLat {
		int[] lon;
		int[] lat;
		MapEnvelope env;
		LonLat(int[] lon, int[] lat) {
			this.lon = lon;
			this.lat = lat;
			env = new MapEnvelope();
			for(int i=0; i<lon.length; ++i) {
				env.ext2inc(lon[i], lat[i]);
			}
		}
	}
}
