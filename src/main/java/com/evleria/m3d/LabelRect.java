/*
 * An axis-aligned screen box in short pixel coordinates, with a strict overlap test against a list
 * of boxes already taken.
 */
package com.evleria.m3d;

import java.util.List;

/**
 * Screen box taken by a label or an icon, used to keep labels from overlapping.
 */
public class LabelRect {
	public short minx;
	public short miny;
	public short maxx;
	public short maxy;

	/**
	 * True when this box overlaps any box of the list; boxes that only touch do not overlap.
	 */
	public boolean intersect(List<LabelRect> rects) {
		for (int i = 0; i < rects.size(); i++) {
			LabelRect r = rects.get(i);
			// Example: x spans 0 to 20 and 20 to 40 only touch. 0 < 40 holds but 20 < 20 fails, so
			// they do not overlap.
			if (minx < r.maxx && r.minx < maxx && miny < r.maxy && r.miny < maxy)
				return true;
		}
		return false;
	}
}
