/*
 * Holds one POI label's text metrics, its optional icon and the result of its last placement. It
 * shares that result with the caller through the list of taken LabelRect boxes. Each update,
 * registIconPos may first run for all labels so icons claim room before any text. resetPos
 * registers the icon itself if that pass was skipped, places the text and clears the flag for the
 * next update. The boxes added to the list are this label's own iconRect and textRect. onDraw
 * records where it last drew, which drawn, drawnX, drawnY and getTouchableBounds report.
 */
package com.evleria.m3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evleria.maplet.mapex.MapPointEx;

import java.util.List;

/**
 * A point label of the map: a POI icon centred on the point and its name beside it.
 * <p>
 * Placement runs on the label thread against a shared list of taken boxes: registIconPos takes
 * the icon's box, resetPos then finds a free place for the text (right, left, below, above the
 * icon; centred on the point when there is no icon). A label whose icon or text finds no room
 * is not drawn. onDraw draws a placed label at the point's current screen position.
 */
public class M3DPointLabel implements Comparable<M3DPointLabel> {
	public String text;
	public int lon;
	public int lat;
	/** Display priority from the label record; higher is placed first. */
	public int priority;

	private short confType;
	private short id;
	private Bitmap icon;
	private boolean boardMode;
	private Paint paint;
	private int textWidth;
	private int textHeight;

	/**
	 * Set once registIconPos has run for this update.
	 */
	private boolean iconRegistered = false;
	/**
	 * True when the point was on screen and its icon box was free, or when there is no icon.
	 */
	private boolean iconPlaced = false;
	private LabelRect iconRect = new LabelRect();
	private LabelRect textRect = new LabelRect();
	private boolean placed = false;
	// text box corner relative to the point
	private int textDx;
	private int textDy;

	/**
	 * hasBeenDrawn is cleared at the start of every onDraw. The two positions keep the point of
	 * the last onDraw that did draw.
	 */
	private boolean hasBeenDrawn = false;
	private int hasBeenDrawX = 0;
	private int hasBeenDrawY = 0;
	private Rect touchableBound = new Rect();

	public M3DPointLabel(String text, short confType, int value, short id, int fontsize, Bitmap icon,
			int color, boolean boardMode) {
		this.text = text;
		this.confType = confType;
		this.priority = value;
		this.id = id;
		this.icon = icon;
		this.boardMode = boardMode;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(fontsize);
		paint.setColor(color);
		textWidth = (int) paint.measureText(text);
		// ascent is negative, so this is the full line height.
		textHeight = (int) (paint.descent() - paint.ascent());
	}

	public void setLonLat(int lon, int lat) {
		this.lon = lon;
		this.lat = lat;
	}

	/**
	 * Higher priority sorts first.
	 */
	@Override
	public int compareTo(M3DPointLabel another) {
		// Example: comparing a priority-5 label to a priority-9 label gives 9 - 5 = 4 > 0, so the
		// 9 sorts first.
		return another.priority - priority;
	}

	/**
	 * Corner plus size, truncated to short.
	 */
	private static void setRect(LabelRect rect, int x, int y, int w, int h) {
		rect.minx = (short) x;
		rect.miny = (short) y;
		rect.maxx = (short) (x + w);
		rect.maxy = (short) (y + h);
	}

	/**
	 * Takes the icon's box in rects when the point is on screen and the box is free.
	 */
	public void registIconPos(int ww, int wh, int miny, List<LabelRect> rects) {
		iconRegistered = true;
		iconPlaced = false;
		int sxy = M3DEngine.lonlatToPixel(lon, lat, 0);
		// The high half is x and the low half is y, each sign-extended.
		int x = (short) (sxy >> 16);
		int y = (short) (sxy & 0xFFFF);
		// Off screen, iconPlaced stays false, so resetPos will not place the text.
		if (x < 0 || x > ww || y < miny || y > wh)
			return;
		if (icon != null) {
			setRect(iconRect, x - icon.getWidth() / 2, y - icon.getHeight() / 2, icon.getWidth(), icon.getHeight());
			if (iconRect.intersect(rects))
				return;
			rects.add(iconRect);
		}
		// With no icon nothing is claimed, and the text alone decides.
		iconPlaced = true;
	}

	/**
	 * Places the text in the first free spot next to the icon and takes its box in rects.
	 */
	public void resetPos(int ww, int wh, int miny, List<LabelRect> rects) {
		// Registers the icon now if no earlier pass did. The flag is then cleared so the next
		// update registers again.
		if (!iconRegistered)
			registIconPos(ww, wh, miny, rects);
		iconRegistered = false;
		placed = false;
		if (!iconPlaced)
			return;

		int sxy = M3DEngine.lonlatToPixel(lon, lat, 0);
		int x = (short) (sxy >> 16);
		int y = (short) (sxy & 0xFFFF);
		int[] dx;
		int[] dy;
		if (icon != null) {
			int iw = icon.getWidth() / 2;
			int ih = icon.getHeight() / 2;
			// The candidates are right, left, below and above the icon, with a 2 px gap. Example:
			// a 20x20 icon and 60x16 text give text corners (12,-8), (-72,-8), (-30,12) and
			// (-30,-28) from the point.
			dx = new int[] { iw + 2, -iw - 2 - textWidth, -textWidth / 2, -textWidth / 2 };
			dy = new int[] { -textHeight / 2, -textHeight / 2, ih + 2, -ih - 2 - textHeight };
		} else {
			dx = new int[] { -textWidth / 2 };
			dy = new int[] { -textHeight / 2 };
		}
		for (int i = 0; i < dx.length; i++) {
			setRect(textRect, x + dx[i], y + dy[i], textWidth, textHeight);
			// The text box must lie wholly inside the window.
			if (textRect.minx < 0 || textRect.maxx > ww || textRect.miny < miny || textRect.maxy > wh)
				continue;
			if (textRect.intersect(rects))
				continue;
			// The list keeps textRect itself, so a later resetPos of this label moves that entry.
			rects.add(textRect);
			textDx = dx[i];
			textDy = dy[i];
			placed = true;
			return;
		}
		// no room for the text: give the icon's box back
		if (icon != null)
			rects.remove(iconRect);
	}

	public void onDraw(Canvas canvas, int ww, int wh, int miny) {
		// Cleared first, so drawn() reports only this frame.
		hasBeenDrawn = false;
		if (!placed)
			return;
		int sxy = M3DEngine.lonlatToPixel(lon, lat, 0);
		int x = (short) (sxy >> 16);
		int y = (short) (sxy & 0xFFFF);
		// This is the same window test as at placement; a point gone off screen since then is not
		// drawn.
		if (x < 0 || x > ww || y < miny || y > wh)
			return;

		if (icon != null && !icon.isRecycled())
			canvas.drawBitmap(icon, x - icon.getWidth() / 2, y - icon.getHeight() / 2, null);

		// textDy is the top of the text box, and subtracting the negative ascent gives the
		// baseline.
		float baseline = y + textDy - paint.ascent();
		if (boardMode) {
			// board mode: a dark halo under the text
			int color = paint.getColor();
			// setARGB below overwrites the paint's colour, so the saved colour is put back for the
			// fill pass.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setARGB(255, 64, 64, 64);
			canvas.drawText(text, x + textDx, baseline, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
		}
		canvas.drawText(text, x + textDx, baseline, paint);

		hasBeenDrawn = true;
		hasBeenDrawX = x;
		hasBeenDrawY = y;
	}

	/**
	 * Forgets the placement; the label draws nothing until placed again.
	 */
	public void recycle() {
		placed = false;
		iconPlaced = false;
		iconRegistered = false;
		hasBeenDrawn = false;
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

	/**
	 * The icon and text boxes at the last drawn position. The same Rect is reused.
	 */
	public Rect getTouchableBounds() {
		// Uses the position of the last drawing, even when the latest onDraw drew nothing.
		int left = hasBeenDrawX + textDx;
		int top = hasBeenDrawY + textDy;
		touchableBound.set(left, top, left + textWidth, top + textHeight);
		if (icon != null) {
			touchableBound.union(hasBeenDrawX - icon.getWidth() / 2, hasBeenDrawY - icon.getHeight() / 2,
					hasBeenDrawX + icon.getWidth() / 2, hasBeenDrawY + icon.getHeight() / 2);
		}
		return touchableBound;
	}

	/**
	 * The labelled point: name, position, type and id.
	 */
	public MapPointEx getPoint() {
		// Returns a new MapPointEx on every call.
		MapPointEx point = new MapPointEx();
		point.m_pName = text;
		point.m_pLonLatx = lon;
		point.m_pLonLaty = lat;
		point.m_iConfType = confType;
		point.m_ID = id;
		return point;
	}
}
