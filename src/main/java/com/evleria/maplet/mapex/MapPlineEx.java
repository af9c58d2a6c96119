/*
 * Parses one polyline record starting at the buffer's position and leaves the position just after
 * it, so records can be read back to back.
 */
package com.evleria.maplet.mapex;

import com.evleria.maplet.MapObj;
import com.evleria.tools.ByteBuffer;

/**
 * A polyline of the map data, as parallel coordinate arrays like MapRegion's.
 */
public class MapPlineEx extends MapObj {
	public int m_ID;
	public int[] m_pLonLatx;
	public int[] m_pLonLaty;

	/**
	 * Record layout, in the order of a MapPoint record: int id, short type, short vertex count,
	 * that many (int x, int y) pairs, byte name length, then the name only when the length is
	 * positive.
	 */
	public MapPlineEx(ByteBuffer myBuffer) {
		m_ID = myBuffer.getInt();
		m_iConfType = (int)myBuffer.getShort();
		// A count of 32768 or more reads as a negative short, and the array allocation then throws
		// NegativeArraySizeException.
		int cnt = (int)myBuffer.getShort();
		m_pLonLatx = new int[cnt];
		m_pLonLaty = new int[cnt];
		for (int i = 0; i < cnt; i++) {
			m_pLonLatx[i] = myBuffer.getInt();
			m_pLonLaty[i] = myBuffer.getInt();
		}
		// The length byte is signed, so a length of 128 or more reads negative and no name is
		// read; the name stays null then, as it does for 0.
		int namelength = (int)myBuffer.get();
		if (namelength > 0) {
			m_pName = myBuffer.getUNIString(namelength);
		}
	}
}
