/*
 * MapProjection implements it so that fromPixels undoes toPixels up to rounding; ItemizedOverlay
 * hit-tests taps with toPixels.
 */
package com.evleria.maplet.mapex;

import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.MapEnvelope;

/**
 * Conversion between map positions and screen pixels for the map's current state.
 */
public interface Projection {
	public ScrCoordinate toPixels(int lon, int lat);

	public MapCoordinate fromPixels(int x, int y);

	/**
	 * Pixels that a distance along the equator spans at the current zoom.
	 */
	public float metersToEquatorPixels(int meters);

	/**
	 * Lon/lat box of the visible window.
	 */
	public MapEnvelope getMapEnvelope();
}
