/*
 * The fields the parsed records share; the name stays null when a record carries none.
 */
package com.evleria.maplet;

/**
 * Base of the map features: a name and a display (configuration) type.
 */
public class MapObj {
	public String m_pName;
	public int m_iConfType;
}
