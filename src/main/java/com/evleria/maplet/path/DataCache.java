/*
 * An in-memory map from map id and object id to parsed route objects, filled by putObj and emptied
 * by clean.
 */
package com.evleria.maplet.path;

import com.evleria.maplet.PathObj;

import java.util.HashMap;

/**
 * Route-network objects already read from the engine, keyed by map id and object id.
 */
public class DataCache {
	private HashMap<Long, PathObj> m_Objs = new HashMap<Long, PathObj>();

	private static Long key(int mapid, char id) {
		// The char id fills the low 16 bits, so map 3, object 5 gives 0x30005, and ids within one
		// map never collide.
		return Long.valueOf(((long)mapid << 16) | id);
	}

	public Object getObj(int mapid, char id) {
		return m_Objs.get(key(mapid, id));
	}

	public void putObj(PathObj obj) {
		m_Objs.put(key(obj.m_iMapID, obj.m_iObjID), obj);
	}

	public void clean() {
		m_Objs.clear();
	}
}
