package com.evleria.maplet.path;

/**
 * 
 * This class is the wrapper class of JNI.
 */
public class PathEngine {
	
	static{
		// Every native method below resolves against this library, so it has to load when the
		// class initializes, before any call.
		try	{ 
			// The synchronized natives share one class lock, so only one of them runs at a time.
			// stopFinding and cleanEngineData take no lock and can run while a findPath call holds
			// it.
			System.loadLibrary("ant_path7");
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Find a path and return the raw result buffer.
	 * <p>
	 * @param endptx end point coordinate x
	 * @param endpty end point coordinate y
	 * @return result buffer, or null
	 */
	static synchronized native byte[] findPath(int[] startptx,int[] startpty,int startMapId,int startLinkId,int[] eludedmapid,int[] eludedlinkid,int endptx,int endpty,int findopt);
	/**
	 * Stop finding
	 */
	public static native void stopFinding();
	/**
	 * Clean engine cache
	 */
	static native void cleanEngineData();
	/**
	 * get path engine run-time version
	 * @return pathengine version
	 */
	public static native String getPathEngineVersion();
	/**
	 * setup path engine data(.ant) path.<P>
	 */
	static native void setupDataPath(String dataPath);
	/**
	 * get specified link data from cache/.ant.<P>
	 */
	static native byte[] getLink(int mapid,int objid);
	/**
	 * get specified node data from cache/.ant.<P>
	 */
	static native byte[] getNode(int mapid,int objid);
	/**
	 * get specified linkdata data .<P>
	 */
	static synchronized native byte[] getLinkData(int mapid,int objid);
	/*
	 * get specified band object <p>
	 */
	static synchronized native BandObj getBandObj(int destx,int desty);
	/**
	 * Get the distance between source and dest bands
	 */
	static synchronized native int getBandDist(int destx,int desty);
	/**
	 *  Get the distance between two coordinate
	 * @return distance between two coordinate
	 */
	static synchronized native int getLonLatDist(int srcx,int srcy,int destx,int desty);
}
