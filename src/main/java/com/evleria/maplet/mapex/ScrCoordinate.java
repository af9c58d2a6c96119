/*
 * A mutable pixel pair; the empty constructor gives (0,0) for out-parameters such as the one draw
 * fills through LonLat2Screen.
 */
package com.evleria.maplet.mapex;

/**
 * A screen position in pixels, y downwards. The engine packs screen positions into 16 bits
 * each, hence short.
 */
public class ScrCoordinate {
	public short x;
	public short y;

	public ScrCoordinate() {
	}

	public ScrCoordinate(short x, short y) {
		this.x = x;
		this.y = y;
	}
}
