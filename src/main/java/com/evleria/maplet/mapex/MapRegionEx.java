package com.evleria.maplet.mapex;

import com.evleria.maplet.MapRegion;
import com.evleria.tools.ByteBuffer;

/**
 * A polygon of the map data, kept as a MapRegion outline.
 */
public class MapRegionEx extends MapRegion {
	public int m_ID;

	/**
	 * Record layout, the same as a MapPlineEx record: int id, short type, short vertex count,
	 * that many (int x, int y) pairs, byte name length, then the name only when the length is
	 * positive.
	 */
	public MapRegionEx(ByteBuffer myBuffer) {
		m_ID = myBuffer.getInt();
		m_iConfType = (int)myBuffer.getShort();
		int cnt = (int)myBuffer.getShort();
		m_pLonLatx = new int[cnt];
		m_pLonLaty = new int[cnt];
		for (int i = 0; i < cnt; i++) {
			m_pLonLatx[i] = myBuffer.getInt();
			m_pLonLaty[i] = myBuffer.getInt();
		}
		int namelength = (int)myBuffer.get();
		if (namelength > 0) {
			m_pName = myBuffer.getUNIString(namelength);
		}
	}
}
