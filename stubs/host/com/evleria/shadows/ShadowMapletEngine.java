/*
 * A plain stand-in for the native map library libant_m4 (com.evleria.maplet.MapletEngine): area
 * codes from the city table stubs/data/cities.txt and map points from the POI table
 * stubs/data/pois.txt.
 */
package com.evleria.shadows;

import com.evleria.maplet.MapletEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = MapletEngine.class, isInAndroidSdk = false)
public class ShadowMapletEngine {

	/** The static block only loads the native library. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	/**
	 * Level 1 district, 2 city, 3 province: [byte level][int area code][byte name length][name
	 * in UTF-16 units], or null when the table holds no place there.
	 */
	@Implementation
	protected static byte[] getAreaCodeNative(int lon, int lat, int level) {
		String name;
		int code;
		if (level == 1) {
			StubTables.City d = StubTables.placeAt(lon, lat, true);
			if (d == null)
				return null;
			name = d.name;
			code = d.code;
		} else if (level == 2 || level == 3) {
			StubTables.City c = StubTables.placeAt(lon, lat, false);
			if (c == null)
				return null;
			name = level == 2 ? c.name : c.provName;
			code = level == 2 ? c.code : c.provCode;
		} else {
			return null;
		}
		NativeOut out = new NativeOut();
		out.putByte(level);
		out.putInt(code);
		out.putByteName(name);
		return out.toBytes();
	}

	/**
	 * The map objects in the box: [int n][n point records][int 0 lines][int 0 regions]. The
	 * points are the POIs of the table inside the box, when type asks for points (bit 0).
	 */
	@Implementation
	protected static byte[] getMapData(int startx, int starty, int endx, int endy, float level, int type) {
		List<StubTables.Poi> in = new ArrayList<StubTables.Poi>();
		if ((type & 1) != 0) {
			for (StubTables.Poi p : StubTables.pois()) {
				if (p.lon >= startx && p.lon <= endx && p.lat >= starty && p.lat <= endy)
					in.add(p);
			}
		}
		NativeOut out = new NativeOut();
		out.putInt(in.size());
		for (StubTables.Poi p : in)
			StubTables.putPoint(out, p);
		out.putInt(0);
		out.putInt(0);
		return out.toBytes();
	}

	@Implementation
	protected static String getMapEngineVersion() {
		return "stand-in 1.0";
	}
}
