/*
 * Decodes one road-graph node from a packed byte record, reading fields in a fixed order: id,
 * integer coordinates, a count-prefixed list of outgoing link ids, optional adjacent-map and
 * main-map node references, and a traffic-light flag.
 */
package com.evleria.maplet;

import com.evleria.tools.ByteBuffer;

public class Node extends PathObj{
	public   int     		m_iX;
	public   int     		m_iY;
	public   char []		m_piOutLinkID;			//出口link, 0表示不存在
	public   int			m_iAdjNodeMapID;		//相邻Node的地图ID
	public   char			m_iAdjNodeID;			//相邻Node在相邻地图中的编号
	public   int			m_iMainMapID;			//主Node的地图ID
	public   char			m_iMainNodeID;			//主Node在主地图中的编号
	public   boolean		m_bLightFlag;			//是否有红绿灯
		
	public Node(int mapid, char nodeid, byte[] data) {
		ByteBuffer myBuffer = ByteBuffer.wrap(data);
		
		m_iMapID = mapid;
		m_iObjID = (char)myBuffer.getShort();
		m_iX = myBuffer.getInt();
		m_iY = myBuffer.getInt();
		
		int iOutLinkCnt = myBuffer.get();
		// When the count is zero or less, m_piOutLinkID stays null, so callers must check it
		// before iterating.
		if (iOutLinkCnt > 0) {
			m_piOutLinkID = new char[iOutLinkCnt];
			for (int i=0; i<iOutLinkCnt; i++)
				m_piOutLinkID[i] = (char)myBuffer.getShort(); 
		}
		
		m_iAdjNodeMapID = myBuffer.getInt();
		// The node id is present only when its map id is nonzero; reading it unconditionally would
		// shift every later field.
		if (m_iAdjNodeMapID != 0)
			m_iAdjNodeID = (char)myBuffer.getShort(); 

		m_iMainMapID = myBuffer.getInt();
		if (m_iMainMapID != 0)
			m_iMainNodeID = (char)myBuffer.getShort(); 
				
		m_bLightFlag = (myBuffer.get() != 0);
	}
}
