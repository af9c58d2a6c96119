/*
 * Abstract API for traffic info covering lifecycle, server address, traffic image rendering and
 * per-link status queries. getInstance builds a new TrafInfoMgr4 on every call, with no caching.
 */
package com.evleria.maplet.trafinfo;

import android.graphics.Bitmap;
import android.os.Handler;

import com.evleria.maplet.HelloMap;

public abstract class TrafInfoMgr {

	public static TrafInfoMgr getInstance(HelloMap map, String dir) {
		return new TrafInfoMgr4(map, dir);
	}

	public abstract void close();

	public abstract void open();

	public abstract void setServerAddr(String addr, int port);

	public abstract int getTrafImage(int maxmapwidth, int minmapwidth, int basemodulus,
	int screenwidth, int screenheight, int colorstyle, Bitmap bmp);

	public abstract void setUpdateHandler(Handler handler);

	public abstract int getLinkTrafStat(int reg, int key, int dir);

	public abstract void onPause();
	public abstract void onResume();
}
