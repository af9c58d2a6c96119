/*
 * The constructor used sets mode, so point is filled only in mode 0 and stays null in mode 1.
 */
package com.evleria.maplet.mapex;

import android.view.ViewGroup;

import com.evleria.maplet.MapCoordinate;

/**
 * Places a child of the map view. Mode 0 anchors it to a map point, with x and y as a pixel
 * offset from that point's screen position; mode 1 puts it at the screen pixel (x, y).
 * alignment holds Gravity bits saying which part of the child sits on that position.
 */
public class MapLayoutParams extends ViewGroup.LayoutParams {
	/**
	 * 0 anchors the child to point, 1 places it at a screen pixel; only the constructors set it.
	 */
	public int mode;
	public MapCoordinate point;
	public int x;
	public int y;
	public int alignment;

	public MapLayoutParams(int width, int height, int x, int y, int alignment) {
		super(width, height);
		this.mode = 1;
		this.x = x;
		this.y = y;
		this.alignment = alignment;
	}

	public MapLayoutParams(int width, int height, MapCoordinate point, int x, int y, int alignment) {
		super(width, height);
		this.mode = 0;
		this.point = point;
		this.x = x;
		this.y = y;
		this.alignment = alignment;
	}
}
