/*
 * Point, title and snippet are fixed when the item is built; subclasses may set the marker, which
 * ItemizedOverlay draws and hit-tests at the point.
 */
package com.evleria.maplet;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One item of an ItemizedOverlay: a point with a title, a snippet and an optional own marker.
 */
public class OverlayItem implements Serializable {
	/**
	 * Serializing keeps point, title and snippet; the transient marker comes back null, so a
	 * restored item draws the default marker.
	 */
	private static final long serialVersionUID = 1L;

	private MapCoordinate m_Point;
	private String m_Title;
	private String m_Snippet;
	/**
	 * The item's own marker with its bounds already set; null draws the overlay's default marker.
	 */
	protected transient Drawable m_Marker;

	/**
	 * The point is kept by reference, so changing its x or y later moves the item.
	 */
	public OverlayItem(MapCoordinate point, String title, String snippet) {
		m_Point = point;
		m_Title = title;
		m_Snippet = snippet;
	}

	public MapCoordinate getPoint() {
		return m_Point;
	}

	public String getTitle() {
		return m_Title;
	}

	public String getSnippet() {
		return m_Snippet;
	}

	/**
	 * The item's marker; there are no per-state markers, so stateBitset is not used. May be null.
	 */
	public Drawable getMarker(int stateBitset) {
		return m_Marker;
	}
}
