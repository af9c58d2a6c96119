/*
 * A mutable pair of ints passed between projection, envelopes and overlays; stored items hold it
 * by reference.
 */
package com.evleria.maplet;

import java.io.Serializable;

/**
 * A map position in 1/3,600,000 degree: x is the longitude, y the latitude.
 */
public class MapCoordinate implements Serializable {
	private static final long serialVersionUID = 1L;

	public int x;
	public int y;

	public MapCoordinate() {
	}

	public MapCoordinate(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
