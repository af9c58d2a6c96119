/*
 * Keeps the item list that populate builds from the subclass's size() and createItem(i), draws
 * each item's marker at its screen position and hit-tests taps against that marker's bounds.
 * Bounds are offsets from the item's point: draw moves the canvas to the point's pixel, and onTap
 * measures the tap from that pixel. Focus is not stored here; a tap or setFocus only reports it to
 * the listener.
 */
package com.evleria.maplet;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.evleria.maplet.mapex.Projection;
import com.evleria.maplet.mapex.ScrCoordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items, each drawn as a marker whose bounds put it on the item's point. A tap on a
 * marker focuses its item and is handed to onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public static interface OnFocusChangeListener {
		public void onFocusChanged(ItemizedOverlay<?> overlay, OverlayItem newFocus);
	}

	/**
	 * Drawn for items whose getMarker returns null; if this is null as well, such items are
	 * neither drawn nor tappable.
	 */
	private Drawable m_DefaultMarker;
	/**
	 * Empty until the first populate, so a new overlay draws nothing and hits nothing.
	 */
	private List<OverlayItem> m_Items = new ArrayList<OverlayItem>();
	private OnFocusChangeListener m_FocusListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		m_DefaultMarker = defaultMarker;
	}

	protected abstract OverlayItem createItem(int index);

	public abstract int size();

	/**
	 * Builds the item list again from size() and createItem(); call it after the items change.
	 */
	protected final void populate() {
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		int count = size();
		for (int i = 0; i < count; i++) {
			items.add(createItem(i));
		}
		// The new list is filled completely before it replaces the old one, so draw and onTap
		// never see a half-built list.
		m_Items = items;
	}

	/**
	 * Makes item the focused one (null: none) and tells the focus listener.
	 */
	public void setFocus(Item item) {
		changeFocus(item);
	}

	private void changeFocus(OverlayItem item) {
		if (m_FocusListener != null)
			m_FocusListener.onFocusChanged(this, item);
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		m_FocusListener = listener;
	}

	/**
	 * Called after a tap on the item at index has focused it. True when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(OverlayItem item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : m_DefaultMarker;
	}

	/**
	 * Finds the item whose marker, placed on its point through the map's projection, covers the
	 * tapped point; with several, the one whose point is nearest. That item is focused and
	 * onTap(index) decides the result.
	 */
	@Override
	public boolean onTap(MapCoordinate p, HelloMap mapView) {
		Projection proj = mapView.getController().getProjection();
		ScrCoordinate tap = proj.toPixels(p.x, p.y);
		List<OverlayItem> items = m_Items;
		int hit = -1;
		int hitDist = Integer.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			OverlayItem item = items.get(i);
			Drawable marker = markerOf(item);
			if (marker == null)
				continue;
			ScrCoordinate pos = proj.toPixels(item.getPoint().x, item.getPoint().y);
			int dx = tap.x - pos.x;
			int dy = tap.y - pos.y;
			Rect bounds = marker.getBounds();
			// Example: bounds (-10,-20,10,0) hit a tap 5 px left of and 8 px above the point (dx
			// -5, dy -8, squared distance 89). Among overlapping markers the smallest squared
			// distance wins, and on a tie the earlier index stays.
			if (bounds.contains(dx, dy) && dx * dx + dy * dy < hitDist) {
				hit = i;
				hitDist = dx * dx + dy * dy;
			}
		}
		// With no hit the base Overlay answers false, so OverlayBundle goes on to the next
		// overlay.
		if (hit < 0)
			return super.onTap(p, mapView);
		changeFocus(items.get(hit));
		return onTap(hit);
	}

	/**
	 * Draws each item's marker, or the default marker, at the item's screen position.
	 */
	@Override
	public void draw(Canvas canvas, HelloMap mapView, boolean shadow) {
		ScrCoordinate pos = new ScrCoordinate();
		for (OverlayItem item : m_Items) {
			Drawable marker = markerOf(item);
			if (marker == null || !mapView.LonLat2Screen(item.getPoint(), pos))
				continue;
			canvas.save();
			canvas.translate(pos.x, pos.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
