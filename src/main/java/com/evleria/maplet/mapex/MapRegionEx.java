/*
 * Parsing and fields are the polyline's; only the type differs.
 */
package com.evleria.maplet.mapex;

import com.evleria.tools.ByteBuffer;

/**
 * A polygon of the map data: its outline's record is a MapPlineEx record.
 */
public class MapRegionEx extends MapPlineEx {

	public MapRegionEx(ByteBuffer myBuffer) {
		super(myBuffer);
	}
}
