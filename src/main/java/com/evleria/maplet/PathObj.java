/*
 * Id fields shared by the route objects; DataCache keys them by both.
 */
package com.evleria.maplet;

/**
 * Base of the route-network objects (links, nodes, link geometry), identified by the map they
 * belong to and their number in that map.
 */
public class PathObj {
	public int m_iMapID;
	public char m_iObjID;
}
