/*
 * Converts map units to pixels by taking the offset from the focus, scaling it by zoom, flipping y
 * and rotating. fromPixels is the algebraic inverse of toPixels before rounding, and
 * getMapEnvelope runs fromPixels on the window corners.
 */
package com.evleria.maplet.mapex;

import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.MapEnvelope;
import com.evleria.maplet.MapWindow;

/**
 * Flat projection of the map controller's live state: the focus is drawn at the window's focus
 * pixel, one pixel spans 4 zoom values of map units, x grows east and y south, and the map is
 * turned counter-clockwise by the rotator's angle about the focus pixel. The window, focus,
 * rotator and zoomer are held by reference, so every call sees their current values.
 */
public class MapProjection implements Projection {
	/** Map units per pixel at zoom value 1. */
	private static final int UNITS_PER_PIXEL = 4;
	/** Map units (1/3,600,000 degree) in one metre along the equator. */
	private static final double UNITS_PER_METER = 3600000.0 * 360.0 / 40075016.686;

	private MapWindow m_Window;
	private MapCoordinate m_Focus;
	private MapRotator m_Rotator;
	private MapZoomer m_Zoomer;

	public MapProjection(MapWindow win, MapCoordinate focus, MapRotator rotator, MapZoomer zoomer) {
		m_Window = win;
		m_Focus = focus;
		m_Rotator = rotator;
		m_Zoomer = zoomer;
	}

	private double unitsPerPixel() {
		return UNITS_PER_PIXEL * (double) m_Zoomer.getZoomVal();
	}

	@Override
	public ScrCoordinate toPixels(int lon, int lat) {
		double scale = unitsPerPixel();
		double a = Math.toRadians(m_Rotator.getAngle());
		// Example at zoom 2 (8 units per pixel) and angle 0: a point 80 units east and 40 north of
		// the focus gives sx 10 and sy -5, 10 px right of and 5 px above the focus pixel.
		double sx = (lon - (double) m_Focus.x) / scale;
		double sy = -(lat - (double) m_Focus.y) / scale;
		// At angle 90, a point east of the focus (sx 10, sy 0) maps to rx 0, ry -10, straight up,
		// as the map turns counter-clockwise.
		double rx = sx * Math.cos(a) + sy * Math.sin(a);
		double ry = -sx * Math.sin(a) + sy * Math.cos(a);
		// The short cast keeps 16 bits, so results outside -32768..32767 wrap around.
		return new ScrCoordinate((short) Math.round(m_Window.m_iFocusX + rx),
				(short) Math.round(m_Window.m_iFocusY + ry));
	}

	@Override
	public MapCoordinate fromPixels(int x, int y) {
		MapCoordinate res = new MapCoordinate();
		fromPixels(x, y, res);
		return res;
	}

	/**
	 * Writes the map position under pixel (x, y) into out, which may be the focus itself: the
	 * focus pixel gives back the focus.
	 */
	public void fromPixels(int x, int y, MapCoordinate out) {
		double scale = unitsPerPixel();
		double a = Math.toRadians(m_Rotator.getAngle());
		double rx = x - m_Window.m_iFocusX;
		double ry = y - m_Window.m_iFocusY;
		double sx = rx * Math.cos(a) - ry * Math.sin(a);
		double sy = rx * Math.sin(a) + ry * Math.cos(a);
		int lon = m_Focus.x + (int) Math.round(sx * scale);
		int lat = m_Focus.y - (int) Math.round(sy * scale);
		// Lon and lat are both computed before out is written, so when out is m_Focus the lat
		// still uses the old focus.
		out.x = lon;
		out.y = lat;
	}

	@Override
	public float metersToEquatorPixels(int meters) {
		// Example at zoom 1: 1000 m is about 32339 units, divided by 4 units per pixel, about 8085
		// px.
		return (float) (meters * UNITS_PER_METER / unitsPerPixel());
	}

	@Override
	public MapEnvelope getMapEnvelope() {
		int left = m_Window.m_iStartX;
		int top = m_Window.m_iStartY;
		int right = left + m_Window.m_iWindowWidth;
		int bottom = top + m_Window.m_iWindowHeight;
		MapEnvelope env = new MapEnvelope();
		// All four corners are needed because under rotation any corner can be the extreme one;
		// the box then covers more than the window. At angle 0 the top-left corner gives the
		// western lon and northern lat.
		env.ext2inc(fromPixels(left, top));
		env.ext2inc(fromPixels(right, top));
		env.ext2inc(fromPixels(left, bottom));
		env.ext2inc(fromPixels(right, bottom));
		return env;
	}
}
