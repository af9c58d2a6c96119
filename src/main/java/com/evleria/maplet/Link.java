/*
 * Parses one fixed six-byte link record into its own id and the ids of its two end nodes; mapid
 * comes from the caller.
 */
package com.evleria.maplet;

import com.evleria.tools.ByteBuffer;

/**
 * A road link of the route network: the nodes at its two ends.
 */
public class Link extends PathObj {
	public char m_iSNodeID;			//起点Node编号
	public char m_iENodeID;			//终点Node编号

	/**
	 * Record layout (default byte order), as in Node: short link id, short start node id, short
	 * end node id.
	 */
	public Link(int mapid, char linkid, byte[] data) {
		ByteBuffer myBuffer = ByteBuffer.wrap(data);

		m_iMapID = mapid;
		// The cast keeps all 16 bits, so FF FF reads as 65535, not -1. A record shorter than six
		// bytes throws BufferUnderflowException.
		m_iObjID = (char)myBuffer.getShort();
		m_iSNodeID = (char)myBuffer.getShort();
		m_iENodeID = (char)myBuffer.getShort();
	}
}
