/*
 * Wraps a native map library that is loaded when the class initializes. Its native methods render
 * images, manage bitmaps and return raw byte records, and the two static helpers decode those
 * records into MapCityData and DataSet objects. The synchronized natives share the class lock, so
 * their calls run one at a time.
 */
package com.evleria.maplet;

import android.graphics.Bitmap;

import com.evleria.maplet.AdmEngine.MapCityData;
import com.evleria.maplet.mapex.DataSet;
import com.evleria.maplet.mapex.MapPlineEx;
import com.evleria.maplet.mapex.MapPointEx;
import com.evleria.maplet.mapex.MapRegionEx;
import com.evleria.tools.ByteBuffer;

public class MapletEngine {
	static {
		try {
			System.loadLibrary("ant_m4");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized native int getMapImage(int startXPos, int startYPos,
			int endXPos, int endYPos, float scale, int angle, int dpi,
			int[] pixels, android.graphics.Bitmap bitmap);
	
	public static native void freeLocBitmap(android.graphics.Bitmap bitmap);
	
	public static native Bitmap allocLocBitmap(int width, int height);

	public static native Bitmap allocLocBitmapConf(int width,
			int height, int type);

	public static synchronized native byte[] getMapData(int startPosx,
			int startPosy, int endPosx, int endPosy, float level, int type);

	private static synchronized native byte[] getAreaCodeNative(int Px, int Py,
			int level);

	public static synchronized native void clean();

	static native void setupDataPath(String path);

	static native String getMapEngineVersion();

	/**
	 * Record layout: a byte city type, an int area code, a byte name length, then the name when
	 * that length is positive. A null native result gives null.
	 */
	static MapCityData getAreaCode(int lon, int lat, int level) {
		byte[] resdata = getAreaCodeNative(lon, lat, level);
		MapCityData res = null;
		if (resdata == null) {
			return null;
		}

		ByteBuffer myBuffer = ByteBuffer.wrap(resdata);

		res = new MapCityData();
		res.m_iCityType = (int) myBuffer.get();
		res.m_iAreaCode = myBuffer.getInt();

		int namelength = (int) myBuffer.get();
		if (namelength > 0) {
			res.m_pName = myBuffer.getUNIString(namelength);
		}
		return res;
	}

	/**
	 * The native buffer holds three sections, for points, polylines and regions, each an int count
	 * followed by that many records. The integer level widens to the native float parameter.
	 */
	static DataSet getMapData(MapEnvelope env, int level, int type) {
		// The cap counts objects across all three sections together, so once 10240 have been read
		// no further records are decoded.
		int objcntlimit = 10240;
		byte[] mapdata = getMapData(env.m_iStartLon, env.m_iStartLat,
				env.m_iEndLon, env.m_iEndLat, level, type);
		if (null == mapdata)
			return null;

		int objcnt = 0;
		ByteBuffer myBuffer = ByteBuffer.wrap(mapdata);

		DataSet res = new DataSet();
		int poicnt = myBuffer.getInt();
		for (int i = 0; i < poicnt; i++) {
			if (objcnt >= objcntlimit)
				break;

			objcnt++;
			MapPointEx poi = new MapPointEx(myBuffer);
			res.m_pPointList.append(poi);
		}

		int plinecnt = myBuffer.getInt();
		for (int i = 0; i < plinecnt; i++) {
			if (objcnt >= objcntlimit)
				break;

			objcnt++;
			MapPlineEx pl = new MapPlineEx(myBuffer);
			res.m_pPlineList.append(pl);
		}

		int regcnt = myBuffer.getInt();
		for (int i = 0; i < regcnt; i++) {
			if (objcnt >= objcntlimit)
				break;

			objcnt++;
			MapRegionEx reg = new MapRegionEx(myBuffer);
			res.m_pRegionList.append(reg);
		}

		return res;
	}
	
	@Deprecated
	static native void setFontScale(float fscale);
	
	@Deprecated
	static native void setDispPois(int disptype);
	
	@Deprecated
	static native byte[] getThemeList();
}
