/*
 * Static Java face of a native 3D map library: the static initializer loads a library chosen by
 * platform version, and every other member is either an integer code or a native method. Callers
 * such as M3DCar and M3DController use it for models and the view angle, and they refer to a model
 * afterwards by the int id that addModel returns. Methods marked synchronized share the class
 * lock, so only one of them runs at a time, while the unmarked natives are not serialized against
 * them.
 */
package com.evleria.m3d;

import android.graphics.Bitmap;
import android.os.Build;

public class M3DEngine {
	/**
	 * These codes in the 0..2 range share values with GLM_LABEL and GLM_BGTEX below, so an int
	 * alone does not tell the two groups apart.
	 */
	public static final int GLM_DEBUG = 0x00;
	public static final int GLM_VERSION = 0x01;
	public static final int GLM_ROUTEHEIGHT = 0x02;
	
	/**
	 * M3DController.setMapMode treats any value other than MAP_MODE_NORMAL as a cue to reset its
	 * bend angle to 90.
	 */
	public static final int MAP_MODE_NORMAL = 0x01;
	public static final int MAP_MODE_DRIVING = 0x02;
	public static final int MAP_MODE_BOARD = 0x03;

	public static final int GLM_LABEL = 0x01;
	public static final int GLM_BGTEX = 0x02;
	public static final int GLM_SKYDTEX = 0x03;
	public static final int GLM_SKYNTEX = 0x04;
	/**
	 * Same value as GLM_SKYNTEX, and GLM_MODEL below equals GLM_SKYDTEX, so each pair passes the
	 * same code.
	 */
	public static final int GLM_CURSOR = 0x04;
	public static final int GLM_SKY = 0x05;
	public static final int GLM_FOG = 0x06;
	public static final int GLM_LIGHT = 0x07;
	public static final int GLM_MODEL = 0x03;
	public static final int GLM_ICON = 0x08;
	public static final int GLM_BD = 0x09;
	public static final int GLM_ROUTE = 0x0A;
	/**
	 * These values sit in a separate range from the small codes above, so the two never collide.
	 */
	public static final int GLM_TRIANGLE_CNT = 1001;	// 总三角数量
	public static final int GLM_VECTOR_CNT = 1002;		// 总绘制矢量数量
	public static final int GLM_LABEL_CNT = 1003;		// 总标注数量
	public static final int GLM_LABEL_DRAWCNT = 1004;	// 可绘制标号数量
	public static final int GLM_POINT_CNT = 1005;		// 总点标注数量
	public static final int GLM_POINT_DRAW_CNT = 1006;	// 可绘制点数量
	public static final int GLM_PLINE_CNT = 1007;		// 总线标注数量
	public static final int GLM_PLINE_TRI_CNT = 1008;	// 线三角数量
	public static final int GLM_REGION_CNT = 1009;		// 总面标注数量
	public static final int GLM_REGION_TRI_CNT = 1010;	// 面三角数量
	public static final int GLM_MODEL_CNT = 1011;		// 总模型数量
	public static final int GLM_MODEL_TRI_CNT = 1012;	// 模型三角数量
	public static final int GLM_MAPZOOMINDEX = 1013;	// 地图zoom
	public static final int GLM_BD_CNT = 1014;
	public static final int GLM_BD_TRI_CNT = 1015;

	static {
		try {
			// The version is bucketed before the name is formed: SDK 8 loads ant_lw3d_10, SDK 13
			// loads ant_lw3d_15, and SDK 21 loads ant_lw3d_21.
			int i = android.os.Build.VERSION.SDK_INT;
			if( i <= 10 ){
				i=10;
			}else if(i <= 15){
				i=15;
			}
			System.loadLibrary("ant_lw3d_"+i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static native void closeRotate();
	public static native void getCenter(int[] dp);
	public static synchronized native int getLoadStat();
	public static native int getRotateAngle();
	public static native int getToDrawTile(int layer, int[] pSink);
	public static native int getTrafIDStat(int layerId, int id);
	public static native int getVersion();
	public static native int getZoomValue();
	public static native void glmDisable(int optType);
	public static native void glmEnable(int optType);
	public static native int glmGetInteger(int optType);
	public static synchronized native boolean load(String fileName);
	public static native int lonlatToPixel(int lon, int lat, int zoom);
	public static synchronized native void onLowMemory();
	public static native void resize(int width, int height, int heightScale, float diKuan, float diChang);
	public static native void rotate(int angle);
	public static native void scale(float xtoy, float far, float near);
	public static native void scrollBy(int deltaX, int deltaY);
	public static native void setCenter(int lon, int lat);
	public static native void setNightMode(int mapmode);
	public static native void setRes(int resid, Bitmap bitmap);
	public static native void setTraffic(int colorIndex);
	/**
	 * M3DController calls this with the bend angle truncated to an int each time it recomputes the
	 * eye and look vectors.
	 */
	public static native void setLookAngle(int angle);
	public static native int isTrafficOn();
	public static native int glToLonLat(int x, int y, int[] lonLat);
	public static native int glToPixel(int x, int y, int zoom);
	public static native float[] getGLProjMat();
	public static native float[] getGLModelMat();
	public static native int[] getGLViewPort();
	public static native int lonlatToGL(int lon, int lat, int zoom);

	public static synchronized native boolean zoomIn();
	public static synchronized native boolean zoomOut();
	/**
	 * render and the other synchronized natives lock M3DEngine.class, so a render in progress
	 * blocks model changes made from another thread until it returns.
	 */
	public static synchronized native int render(int showRoute, float width ,float height, float hd, float rv, float rh, float r);
	public static synchronized native void setzoom(int zoom);
	public static synchronized native void setzoomval(int zval);
	public static synchronized native void removeAllObjs();
	/**
	 * Returns the id that M3DCar keeps for updateModelXY and removeObj, and M3DCar treats 0 as not
	 * added. M3DCar passes its scale as r, and its raw resource bytes with their count as data and
	 * len.
	 */
	public static synchronized native int addModel(int lon, int lat, short height, short angle, int r, int id, byte[] data, int len);
	public static synchronized native int addPoint(int lon, int lat, short angle, String name, int id);
	public static synchronized native int addPline(int pLong[], int pLat[], short pHite[], String name, int id, int r, int g, int b, int order, int minzoom, int type, int maxzoom, int direction);
	/**
	 * Height and angle are shorts, so M3DCar casts its int values and any value outside
	 * -32768..32767 wraps.
	 */
	public static synchronized native void updateModelXY(int id, int lon, int lat, short height, short angle);
	public static synchronized native void updatePointMod(int id, int mod);
	public static synchronized native void updatePointXY(int id, int lon, int lat, short angle);
	/**
	 * M3DCar calls this when re-adding a model on a new surface and when it is removed from a
	 * surface, then resets its id to 0.
	 */
	public static synchronized native void removeObj(int id);
	public static synchronized native void setTrafIDStat(int layerId, int id, int state, int cross, int type);
	public static synchronized native void updatePlinesTrafStat();
	public static synchronized native void setMapMode(int mapmode);
	public static synchronized native int getMapMode();
	public static synchronized native void unload();

	public static synchronized native int addTilesLayer(int id, int level);
	public static native void setTilesLayerMap(int id, Bitmap bitmap, int center_x, int center_y);
	public static native void updateTilesLayerMap(int id, int cent_x, int cent_y, int left, int top);
	public static native void setTilesLayerVisibility(int id, int show);
	public static synchronized native void invalidateTilesLayer(int id);
	public static native void resetTilesLayer(int id);
	public static synchronized native void removeTilesLayer(int id);

	public static synchronized native byte[] getRequestData();
	public static synchronized native void putLayerData(int layer, int id, int scalevalue, int dataOffset, int dataSize, byte[] theData, int pathOffset, int pathSize);

	public static synchronized native void reloadThemeData();
	public static synchronized native void reloadZoomConf();
	public static synchronized native byte[] getDriveLabelContext(int driveMode);
	public static synchronized native byte[] getLabelContext(int cursorX);

	public static native int confTypeToIconID(int confType);

	public static native int getResStat(int layer);

	public static synchronized native int getMeshStat(int layerId, int lon, int lat);

	public static synchronized native int getMeshWidth(int layerId);

	public static synchronized native byte[] getDataFull(int startLon, int startLat, int endLon, int endLat, int zoom, int types);

	public static native int pixelToLonLat(float x, float y, int[] lonLat);

	public static synchronized native int getOffsetLine(int[] arrLong, int[] arrLat, int arrLen, int offset, int[] ret, int ret_start);

	public static synchronized native void reloadLayerConf();

}
