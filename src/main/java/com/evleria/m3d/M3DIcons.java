/*
 * Loads a theme's POI icons on demand and caches them by id. Both methods are synchronized on the
 * instance, so reset cannot clear the map while getIcon is filling it.
 */
package com.evleria.m3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

/**
 * POI icons of the current theme. Icon n is the image file &lt;prefix&gt;n.png, where the prefix
 * is the theme's icon directory plus "icon"; each is decoded once and kept until reset.
 */
public class M3DIcons {
	private String m_Prefix;
	private HashMap<Integer, Bitmap> m_Icons = new HashMap<Integer, Bitmap>();

	public M3DIcons(Context context, String prefix) {
		m_Prefix = prefix;
	}

	/**
	 * Switches to the icons of a new theme and drops the ones decoded so far.
	 */
	public synchronized void reset(String prefix) {
		m_Prefix = prefix;
		// The cleared bitmaps are only dropped from the map, not recycled, so a label still
		// holding one can keep drawing it.
		m_Icons.clear();
	}

	/**
	 * The icon, or null when the theme has no such image.
	 */
	public synchronized Bitmap getIcon(int iconId) {
		Integer key = Integer.valueOf(iconId);
		// containsKey is used because a missing file caches null. That id then returns null
		// without decoding again until reset.
		if (m_Icons.containsKey(key))
			return m_Icons.get(key);
		Bitmap icon = BitmapFactory.decodeFile(m_Prefix + iconId + ".png");
		m_Icons.put(key, icon);
		return icon;
	}
}
