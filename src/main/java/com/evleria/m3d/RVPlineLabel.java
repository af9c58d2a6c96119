/*
 * Collects polyline pieces for one text label and joins them into a single chain of integer
 * lon/lat points. It then looks for a stretch of that chain on screen long enough for the text and
 * fits one square per character along it, avoiding squares already claimed by other labels.
 * Finally it draws each character at its square's stored position. Calls go in order: addLonLats
 * for each piece, then buildLonLat, then buildLabelCoordinate for each frame, then onDraw. The
 * placement step fills rectList and labelstartCoordList and sets toDraw, and onDraw reads all
 * three.
 */
package com.evleria.m3d;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.evleria.maplet.MapEnvelope;

import java.util.ArrayList;
import java.util.List;

public class RVPlineLabel
{
	/**
	 * Merged chain built by buildLonLat, in which only the first lonlatcnt entries are valid. The
	 * arrays can be longer, because trimming shortens the count and leaves the arrays as they are.
	 */
	private int[] lon;
	private int[] lat;
	private int lonlatcnt = 0;

	// 标签渲染参数
	private short textLength;
	private short textHeight;
	private String text;
	private int textColor_f;
	private int textColor_b;
	private Paint paint;

	/**
	 * Number of pieces at the front of lonlatList that buildLonLat has already handled, so a later
	 * call only works on pieces added since.
	 */
	private int buildsize;
	/**
	 * Bounding envelope of the merged chain. It is grown by each merged piece, and the join loop
	 * compares against it to pick the next piece.
	 */
	private MapEnvelope env = new MapEnvelope();
	private boolean toDraw = false;

	public int m_iIndex;

	/**
	 * textHeight is descent minus ascent, and textLength is the text's pixel width. One LabelRect
	 * is made per character, and rectList already exists here because field initializers run
	 * before the constructor body.
	 */
	public RVPlineLabel(String text, int textsize, int textColor_b,
			int textColor_f)
	{
		this.text = text;
		this.textColor_b = textColor_b;
		this.textColor_f = textColor_f;

		paint = new Paint();
		// The stroke width gives the outline drawn behind the filled text in onDraw.
		paint.setStrokeWidth(6);
		paint.setAntiAlias(true);
		paint.setTextSize(textsize);
		textHeight = (short) (paint.descent() - paint.ascent());
		textLength = (short) paint.measureText(text);

		for (int i = 0; i < text.length(); i++)
			rectList.add(new LabelRect());
	}

	/**
	 * Drops the point arrays of every stored piece and empties the list. The merged chain arrays
	 * and buildsize are left as they are.
	 */
	public void recycle()
	{
		for (LonLat lonlat : lonlatList)
		{
			lonlat.lat = null;
			lonlat.lon = null;
		}
		lonlatList.clear();
	}

	/**
	 * One stored piece plus an envelope that covers every one of its points. After a build, its
	 * arrays hold only its two endpoints.
	 */
	private static class LonLat
	{
		LonLat(int[] lon, int[] lat)
		{
			this.lon = lon;
			this.lat = lat;
			env = new MapEnvelope();
			for (int i = 0; i < lon.length; i++)
			{
				env.ext2inc(lon[i], lat[i]);
			}
		}

		int[] lon;
		int[] lat;
		MapEnvelope env;
	}

	private List<LonLat> lonlatList = new ArrayList<LonLat>();

	public void addLonLats(int[] lon1, int[] lat1)
	{
		for (LonLat lonlat : lonlatList)
		{
			// Only the first and last points are compared, so a piece with the same endpoints as a
			// stored one is skipped even if its middle differs. This still works after a build has
			// cut stored pieces down to their endpoints.
			if ((lonlat.lon[0] == lon1[0] && lonlat.lat[0] == lat1[0] && lonlat.lon[lonlat.lon.length - 1] == lon1[lon1.length - 1] && lonlat.lat[lonlat.lat.length - 1] == lat1[lat1.length - 1]))
			{
				return;
			}
		}

		lonlatList.add(new LonLat(lon1, lat1));
	}

	public void buildLonLat()
	{
		int i;

		// Runs only when pieces were added since the last build.
		if (lonlatList.size() > buildsize)
		{

			if (lonlatList.size() != 1)
			{
				// Total points of the unhandled pieces. The new arrays hold the existing chain
				// plus all of these, so every shift and copy below fits.
				int addcnt = 0;
				for (i = buildsize; i < lonlatList.size(); i++)
				{
					LonLat lonlat = lonlatList.get(i);
					addcnt += lonlat.lon.length;
				}

				LonLat lonlat;
				int[] newlon = new int[lonlatcnt + addcnt];
				int[] newlat = new int[lonlatcnt + addcnt];

				if (lon != null)
				{
					for (i = 0; i < lonlatcnt; i++)
					{
						newlon[i] = lon[i];
						newlat[i] = lat[i];
					}
				}
				else
				{
					// First build: the piece at buildsize seeds the chain and its own envelope.
					lonlat = lonlatList.get(buildsize);
					for (i = 0; i < lonlat.lon.length; i++)
					{
						newlon[i] = lonlat.lon[i];
						newlat[i] = lonlat.lat[i];
					}
					env = new MapEnvelope(lonlat.env);
					lonlatcnt = lonlat.lon.length;
					buildsize++;
				}

				lon = newlon;
				lat = newlat;

				// Distance within which two endpoints count as touching, in both lon and lat.
				int reallimit = 1024;
				while (buildsize < lonlatList.size())
				{
					lonlat = null;
					long area = 0;

					// 1: prepend reversed, 2: append, 3: prepend, 4: append reversed
					int type = 0;
					// For each unhandled piece, the four endpoint pairings are tested in order and
					// only the first match counts. Of the matching pieces, the one that grows the
					// envelope's area most is kept; the null test makes sure the first match is
					// taken even when it adds no area.
					for (i = buildsize; i < lonlatList.size(); i++)
					{
						LonLat tmplonlat = lonlatList.get(i);
						MapEnvelope tmpenv;
						if ((Math.abs(tmplonlat.lon[0] - lon[0]) < reallimit) && (Math.abs(tmplonlat.lat[0] - lat[0]) < reallimit))
						{
							tmpenv = new MapEnvelope(env);
							tmpenv.ext2inc(tmplonlat.env);

							if (lonlat == null || tmpenv.area() - env.area() > area)
							{
								area = tmpenv.area() - env.area();
								lonlat = tmplonlat;
								type = 1;
							}
						}
						else if ((Math.abs(tmplonlat.lon[0] - lon[lonlatcnt - 1]) < reallimit) && (Math.abs(tmplonlat.lat[0] - lat[lonlatcnt - 1]) < reallimit))
						{
							tmpenv = new MapEnvelope(env);
							tmpenv.ext2inc(tmplonlat.env);

							if (lonlat == null || tmpenv.area() - env.area() > area)
							{
								area = tmpenv.area() - env.area();
								lonlat = tmplonlat;
								type = 2;
							}
						}
						else if ((Math.abs(tmplonlat.lon[tmplonlat.lon.length - 1] - lon[0]) < reallimit) && (Math.abs(tmplonlat.lat[tmplonlat.lon.length - 1] - lat[0]) < reallimit))
						{
							tmpenv = new MapEnvelope(env);
							tmpenv.ext2inc(tmplonlat.env);

							if (lonlat == null || tmpenv.area() - env.area() > area)
							{
								area = tmpenv.area() - env.area();
								lonlat = tmplonlat;
								type = 3;
							}
						}
						else if ((Math.abs(tmplonlat.lon[tmplonlat.lon.length - 1] - lon[lonlatcnt - 1]) < reallimit) && (Math.abs(tmplonlat.lat[tmplonlat.lon.length - 1] - lat[lonlatcnt - 1]) < reallimit))
						{
							tmpenv = new MapEnvelope(env);
							tmpenv.ext2inc(tmplonlat.env);

							if (lonlat == null || tmpenv.area() - env.area() > area)
							{
								area = tmpenv.area() - env.area();
								lonlat = tmplonlat;
								type = 4;
							}
						}

					}

					if (lonlat == null)
						break;

					int curtmpcnt = lonlat.lon.length;
					int k;

					switch (type)
					{
					case 1:
						// Shifts the chain right by the piece length, going from back to front so
						// that no value is overwritten before it moves. The piece is then written
						// reversed in front, so its first point ends up next to the chain's first
						// point.
						for (k = lonlatcnt - 1; k >= 0; k--)
						{
							lon[k + curtmpcnt] = lon[k];
							lat[k + curtmpcnt] = lat[k];
						}

						for (k = 0; k < curtmpcnt; k++)
						{
							lon[k] = lonlat.lon[curtmpcnt - k - 1];
							lat[k] = lonlat.lat[curtmpcnt - k - 1];
						}
						break;

					case 2:
						// The piece's start touches the chain's end, so it is appended as it is.
						System.arraycopy(lonlat.lon, 0, lon, lonlatcnt, curtmpcnt);
						System.arraycopy(lonlat.lat, 0, lat, lonlatcnt, curtmpcnt);
						break;

					case 3:
						// The piece's end touches the chain's start, so after the same shift it is
						// copied in front unreversed.
						for (k = lonlatcnt - 1; k >= 0; k--)
						{
							lon[k + curtmpcnt] = lon[k];
							lat[k + curtmpcnt] = lat[k];
						}

						System.arraycopy(lonlat.lon, 0, lon, 0, curtmpcnt);
						System.arraycopy(lonlat.lat, 0, lat, 0, curtmpcnt);
						break;

					case 4:
						// Both ends touch at the chain's end, so the piece is appended reversed.
						for (k = 0; k < curtmpcnt; k++)
						{
							lon[lonlatcnt + k] = lonlat.lon[curtmpcnt - k - 1];
							lat[lonlatcnt + k] = lonlat.lat[curtmpcnt - k - 1];
						}
						break;
					}

					// Moves the merged piece to index buildsize, keeping every handled piece ahead
					// of the unhandled ones.
					lonlatList.remove(lonlat);
					lonlatList.add(buildsize, lonlat);

					// The piece keeps only its endpoints, which is enough for the duplicate check
					// in addLonLats.
					int[] conlon = new int[2];
					int[] conlat = new int[2];
					conlon[0] = lonlat.lon[0];
					conlat[0] = lonlat.lat[0];
					conlon[1] = lonlat.lon[lonlat.lon.length - 1];
					conlat[1] = lonlat.lat[lonlat.lon.length - 1];
					lonlat.lon = conlon;
					lonlat.lat = conlat;

					env.ext2inc(lonlat.env);

					lonlatcnt += curtmpcnt;
					buildsize++;

				}

				// Pieces that touched nothing are cut to their endpoints as well, and buildsize
				// then covers them. Their points are never merged by a later call.
				for (i = buildsize; i < lonlatList.size(); i++)
				{
					LonLat tmplonlat = lonlatList.get(i);
					int[] conlon = new int[2];
					int[] conlat = new int[2];
					conlon[0] = tmplonlat.lon[0];
					conlat[0] = tmplonlat.lat[0];
					
					conlon[1] = tmplonlat.lon[tmplonlat.lon.length-1];
					conlat[1] = tmplonlat.lat[tmplonlat.lon.length-1];
					tmplonlat.lon = conlon;
					tmplonlat.lat = conlat;
				}

				buildsize = lonlatList.size();

				int startindex = 0;
				int endindex = 0;
				// Along the envelope's longer axis, the last index holding the minimum and the
				// last holding the maximum are found, and the chain is trimmed to the run between
				// them. Example: lon [5,1,7,9,3] with a wider than tall envelope from 1 to 9 gives
				// start 1 and end 3, so the chain becomes [1,7,9] and the count is 3. If no point
				// matches, that index stays 0.
				int diffx = env.m_iEndLon - env.m_iStartLon;
				int diffy = env.m_iEndLat - env.m_iStartLat;
				if (diffx > diffy)
				{
					for (i = 0; i < lonlatcnt; i++)
					{
						if (lon[i] == env.m_iStartLon)
							startindex = i;
						else if (lon[i] == env.m_iEndLon)
							endindex = i;
					}
				}
				else
				{
					for (i = 0; i < lonlatcnt; i++)
					{
						if (lat[i] == env.m_iStartLat)
							startindex = i;
						else if (lat[i] == env.m_iEndLat)
							endindex = i;
					}
				}

				if (startindex > endindex)
				{
					int tmp = startindex;
					startindex = endindex;
					endindex = tmp;
				}

				lonlatcnt = (endindex - startindex + 1);
				for (i = 0; i < lonlatcnt; i++)
				{
					lon[i] = lon[startindex + i];
					lat[i] = lat[startindex + i];
				}
			}
			else
			{
				// With exactly one piece, the chain uses that piece's own arrays directly.
				LonLat lonlat = lonlatList.get(0);
				lon = lonlat.lon;
				lat = lonlat.lat;
				lonlatcnt = lonlat.lon.length;
				buildsize = 1;
				env = new MapEnvelope(lonlat.env);
			}
		}
	}

	private List<LabelRect> rectList = new ArrayList<LabelRect>();
	private List<MapEnvelope> labelstartCoordList = new ArrayList<MapEnvelope>();

	public void buildLabelCoordinate(int iZoom, int windowWidth, int windowHeight, int yTop, List<LabelRect> rlist)
	{
		// Clears the previous frame's character positions before placement is tried again.
		labelstartCoordList.clear();
		buildLabelCoordinatePointClip(windowWidth, windowHeight, yTop, rlist);
	}

	private void buildLabelCoordinatePointClip(int windowWidth, int windowHeight, int yTop, List<LabelRect> rlist)
	{
		int xy, x, y, i;
		int lastx, lasty;

		i = 0;
		// lonlatToPixel packs x into the high 16 bits and y into the low 16 bits, and each is read
		// back as a signed short.
		xy = M3DEngine.lonlatToPixel(lon[i], lat[i], 0);
		lastx = (int) (short) (xy >> 16);
		lasty = (int) (short) (xy & 0x0000FFFF);

		// Moves forward to the first point inside the window, meaning x between 0 and windowWidth
		// and y between yTop and windowHeight. If there is none, nothing is drawn.
		for (; lastx < 0 || lastx > windowWidth || lasty < yTop || lasty > windowHeight; lastx = (int) (short) (xy >> 16), lasty = (int) (short) (xy & 0x0000FFFF))
		{
			i++;
			if (i >= lonlatcnt)
			{
				toDraw = false;
				return;
			}
			xy = M3DEngine.lonlatToPixel(lon[i], lat[i], 0);
		}

		i++;
		for (; i < lonlatcnt; i++)
		{
			xy = M3DEngine.lonlatToPixel(lon[i], lat[i], 0);
			x = (int) (short) (xy >> 16);
			y = (int) (short) (xy & 0x0000FFFF);

			// Skips points outside the window. The anchor becomes the first point back inside, so
			// the continue below starts a new run and no candidate spans off-screen points.
			for (; x < 0 || x > windowWidth || y < yTop || y > windowHeight; x = (int) (short) (xy >> 16), y = (int) (short) (xy & 0x0000FFFF))
			{
				i++;
				if (i >= lonlatcnt)
				{
					toDraw = false;
					return;
				}

				xy = M3DEngine.lonlatToPixel(lon[i], lat[i], 0);
				x = (int) (short) (xy >> 16);
				y = (int) (short) (xy & 0x0000FFFF);

				lastx = x;
				lasty = y;
			}

			// The anchor in lastx and lasty does not move after a tested point, so each candidate
			// runs from the anchor to the current point and grows as i advances.
			if (x == lastx && y == lasty)
				continue;

			float len = (float) Math.sqrt((x - lastx) * (x - lastx) + (y - lasty) * (y - lasty));
			if (len < 8)
				continue;

			float angle = (float) (Math.acos((x - lastx) / len) * 180.0f / Math.PI);
			if (y < lasty)
				angle = 360 - angle;

			if (len >= textLength)
			{
				// Centers the text on the candidate. Example: anchor (0,0), point (100,0) and
				// textLength 60 give a start at x=20 and an end at x=80.
				int labelsx = (int) (lastx + (x - lastx) * (len - textLength) / len / 2);
				int labelsy = (int) (lasty + (y - lasty) * (len - textLength) / len / 2);

				int labelex = (int) (labelsx + (x - lastx) * textLength / len);
				int labeley = (int) (labelsy + (y - lasty) * textLength / len);

				if (validatePosition(labelsx, labelsy, labelex, labeley, rlist, windowWidth, windowHeight))
				{
					toDraw = true;
					return;
				}
			}
		}

		toDraw = false;
		return;
	}

	private boolean validatePosition(int labelstartx, int labelstarty, int labelendx, int labelendy, List<LabelRect> rlist, int windowWidth, int windowHeight)
	{
		boolean res = true;
		int i, w;
		LabelRect rect;

		// Each character takes a square of side textHeight-4, spaced step pixels apart along the
		// label direction. Example: textLength 60 with 3 characters gives a step of 22.
		w = textHeight - 4;
		int step = textLength / rectList.size() + 2;
		int dx = labelendx - labelstartx;
		int dy = labelendy - labelstarty;

		for (i = 0; i < rectList.size(); i++)
		{
			rect = rectList.get(i);

			// First try places the squares just before the line. With dx=60, dy=0 and w=16, the
			// tops are at starty-16, so their bottoms touch the line, and the x values are startx,
			// startx+22 and startx+44. Any overlap with rlist or any edge outside 0..windowWidth
			// by 0..windowHeight rejects this try.
			rect.minx = (short) (labelstartx + (i * step + w) * dx / textLength - w);
			rect.miny = (short) (labelstarty + (i * step + w) * dy / textLength - w);
			rect.maxx = (short) (rect.minx + w);
			rect.maxy = (short) (rect.miny + w);

			if (rect.intersect(rlist) || rect.minx < 0 || rect.miny < 0 || rect.maxx > windowWidth || rect.maxy > windowHeight)
			{
				res = false;
				break;
			}
		}

		if (res)
		{
			// When the label runs mostly leftward or mostly upward, the squares are reversed so
			// the first character gets the leftmost or topmost square. An exact diagonal is left
			// as it is.
			if ((Math.abs(dx) > Math.abs(dy) && dx < 0) || (Math.abs(dx) < Math.abs(dy) && dy < 0))
			{
				for (i = 0; i < rectList.size() / 2; i++)
				{
					LabelRect r1 = rectList.get(i);
					LabelRect r2 = rectList.get(rectList.size() - 1 - i);
					rectList.set(i, r2);
					rectList.set(rectList.size() - 1 - i, r1);
				}
			}
			// The claimed squares go into the shared list so that labels placed later avoid them.
			// Each top-left corner is stored as lon/lat so onDraw can reproject it.
			rlist.addAll(rectList);

			for (i = 0; i < rectList.size(); i++)
			{
				rect = rectList.get(i);
				int[] lonlat = new int[2];
				M3DEngine.pixelToLonLat(rect.minx, rect.miny, lonlat);

				labelstartCoordList.add(new MapEnvelope(lonlat[0], lonlat[1]));
			}
			return true;
		}

		res = true;

		for (i = 0; i < rectList.size(); i++)
		{
			rect = rectList.get(i);

			// Second try puts the squares' top-left corners on the line itself, which in the
			// horizontal example is below it.
			rect.minx = (short) (labelstartx + i * step * dx / textLength);
			rect.miny = (short) (labelstarty + i * step * dy / textLength);
			rect.maxx = (short) (rect.minx + w);
			rect.maxy = (short) (rect.miny + w);

			if (rect.intersect(rlist) || rect.minx < 0 || rect.miny < 0 || rect.maxx > windowWidth || rect.maxy > windowHeight)
			{
				res = false;
				break;
			}
		}

		if (res)
		{
			if ((Math.abs(dx) > Math.abs(dy) && dx < 0) || (Math.abs(dx) < Math.abs(dy) && dy < 0))
			{
				for (i = 0; i < rectList.size() / 2; i++)
				{
					LabelRect r1 = rectList.get(i);
					LabelRect r2 = rectList.get(rectList.size() - 1 - i);
					rectList.set(i, r2);
					rectList.set(rectList.size() - 1 - i, r1);
				}
			}
			rlist.addAll(rectList);

			for (i = 0; i < rectList.size(); i++)
			{
				rect = rectList.get(i);

				int[] lonlat = new int[2];
				M3DEngine.pixelToLonLat(rect.minx, rect.miny, lonlat);

				labelstartCoordList.add(new MapEnvelope(lonlat[0], lonlat[1]));
			}
			return true;
		}

		res = true;
		for (i = 0; i < rectList.size(); i++)
		{
			rect = rectList.get(i);

			// Third try centers the squares on the line, so in the horizontal example the tops are
			// at starty-8.
			rect.minx = (short) (labelstartx + (i * step + w / 2) * dx / textLength - w / 2);
			rect.miny = (short) (labelstarty + (i * step + w / 2) * dy / textLength - w / 2);
			rect.maxx = (short) (rect.minx + w);
			rect.maxy = (short) (rect.miny + w);

			if (rect.intersect(rlist) || rect.minx < 0 || rect.miny < 0 || rect.maxx > windowWidth || rect.maxy > windowHeight)
			{
				res = false;
				break;
			}
		}

		if (res)
		{
			if ((Math.abs(dx) > Math.abs(dy) && dx < 0) || (Math.abs(dx) < Math.abs(dy) && dy < 0))
			{
				for (i = 0; i < rectList.size() / 2; i++)
				{
					LabelRect r1 = rectList.get(i);
					LabelRect r2 = rectList.get(rectList.size() - 1 - i);
					rectList.set(i, r2);
					rectList.set(rectList.size() - 1 - i, r1);
				}
			}
			rlist.addAll(rectList);

			for (i = 0; i < rectList.size(); i++)
			{
				rect = rectList.get(i);
				int[] lonlat = new int[2];
				M3DEngine.pixelToLonLat(rect.minx, rect.miny, lonlat);

				labelstartCoordList.add(new MapEnvelope(lonlat[0], lonlat[1]));
			}
			return true;
		}

		return false;
	}

	/**
	 * Draws only when the last placement succeeded, and returns whether it drew.
	 */
	public boolean onDraw(Canvas canvas, int windowWidth, int windowHeight, int yTop)
	{
		int i;

		if (toDraw)
		{
			// First pass strokes each character in the background color, and the fill pass that
			// follows lays the foreground over it as an outline. Adding textHeight minus descent
			// to the square's top gives y minus ascent, which is the baseline that puts the
			// glyph's top at y.
			paint.setStyle(Paint.Style.STROKE);

			for (i = 0; i < text.length(); i++)
			{
				MapEnvelope env = labelstartCoordList.get(i);

				int xy = M3DEngine.lonlatToPixel(env.m_iStartLon, env.m_iStartLat, 0);
				int x = (int) (short) (xy >> 16);
				int y = (int) (short) (xy & 0x0000FFFF);

				paint.setColor(textColor_b);
				canvas.drawText(text, i, i + 1, x, y + textHeight - paint.descent(), paint);
			}

			paint.setStyle(Paint.Style.FILL);
			for (i = 0; i < text.length(); i++)
			{
				MapEnvelope env = labelstartCoordList.get(i);
				int xy = M3DEngine.lonlatToPixel(env.m_iStartLon, env.m_iStartLat, 0);
				int x = (int) (short) (xy >> 16);
				int y = (int) (short) (xy & 0x0000FFFF);

				paint.setColor(textColor_f);
				canvas.drawText(text, i, i + 1, x, y + textHeight - paint.descent(), paint);
			}
			return true;
		}
		else
			return false;
	}
}
