/*
 * Every hook has a do-nothing default. OverlayBundle calls the four-argument draw each frame and
 * offers touches and taps to the topmost overlay first, so a subclass overrides only the hooks it
 * needs.
 */
package com.evleria.maplet;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn over the map, kept in the map's OverlayBundle ordered by priority level.
 */
public abstract class Overlay {

	/**
	 * Overlays are kept in ascending ordinal order: lower levels are drawn first.
	 */
	public enum PriorityLevel {
		NORMAL
	}

	public Overlay() {
	}

	/**
	 * Draws the overlay. The base draws nothing.
	 */
	public void draw(Canvas canvas, HelloMap mapView, boolean shadow) {
	}

	/**
	 * Draws through draw(canvas, mapView, shadow). True asks for another frame; the base returns
	 * false.
	 */
	public boolean draw(Canvas canvas, HelloMap mapView, boolean shadow, long when) {
		// Animated overlays override this method; overlays that only paint override the
		// three-argument draw, which this calls.
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * A tap at the map position p. True when handled.
	 */
	public boolean onTap(MapCoordinate p, HelloMap mapView) {
		return false;
	}

	/**
	 * True when the event is consumed before the map's own gestures.
	 */
	public boolean onTouchEvent(MotionEvent event, HelloMap mapView) {
		return false;
	}

	public PriorityLevel getPriorityLevel() {
		return PriorityLevel.NORMAL;
	}
}
