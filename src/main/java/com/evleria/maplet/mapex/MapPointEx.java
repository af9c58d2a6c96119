/*
 * Adds no fields of its own: both constructors only pass on to MapPoint, so a MapPointEx parses
 * and behaves exactly as a MapPoint does.
 */
package com.evleria.maplet.mapex;

import com.evleria.maplet.MapPoint;
import com.evleria.tools.ByteBuffer;

/**
 * A map point as the map layers and the map-data engine hand it out. It is the same record and
 * fields as MapPoint (position, id, type, name), so it is one: the layout is MapPoint's.
 */
public class MapPointEx extends MapPoint {
	public MapPointEx() {
	}

	public MapPointEx(ByteBuffer myBuffer) {
		super(myBuffer);
	}
}
