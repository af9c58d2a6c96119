/*
 * Keeps the overlays in a copy-on-write list, so the draw and event loops walk a fixed snapshot
 * even while the map adds or removes overlays.
 */
package com.evleria.maplet;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map's overlays in drawing order. Events go to the last drawn (topmost) overlay first.
 */
public class OverlayBundle {
	private List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();

	/**
	 * The live list; the map inserts and removes overlays in it directly.
	 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	/**
	 * Draws every overlay in order. True when any of them asks for another frame.
	 */
	public boolean draw(Canvas canvas, HelloMap mapView, long when) {
		boolean again = false;
		// Every overlay draws even after one has asked for another frame, so all of them are
		// painted on each pass.
		for (Overlay overlay : overlays) {
			if (overlay.draw(canvas, mapView, false, when))
				again = true;
		}
		return again;
	}

	public boolean onTouchEvent(MotionEvent event, HelloMap mapView) {
		// The array is a snapshot, so its indices stay valid while the loop walks back from the
		// end; the first true ends the walk.
		Object[] list = overlays.toArray();
		for (int i = list.length - 1; i >= 0; i--) {
			if (((Overlay) list[i]).onTouchEvent(event, mapView))
				return true;
		}
		return false;
	}

	/**
	 * Offers the tap to the overlays, topmost first, until one handles it.
	 */
	public boolean onTap(MapCoordinate p, HelloMap mapView) {
		Object[] list = overlays.toArray();
		for (int i = list.length - 1; i >= 0; i--) {
			if (((Overlay) list[i]).onTap(p, mapView))
				return true;
		}
		return false;
	}
}
