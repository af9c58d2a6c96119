package com.evleria.maplet;

/**
 * The map's screen window in pixels, and the pixel the map focus is drawn at.
 */
public class MapWindow {
	/**
	 * A plain holder that MapProjection reads on every call; start and size bound the window.
	 */
	public int m_iStartX;
	public int m_iStartY;
	public int m_iWindowWidth;
	public int m_iWindowHeight;
	public int m_iFocusX;
	public int m_iFocusY;
}
