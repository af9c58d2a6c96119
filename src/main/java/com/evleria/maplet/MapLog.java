/*
 * Works out a log directory on external storage, creating it when missing, and exposes
 * synchronized log entry points for map flow, traffic flow and exceptions.
 */
package com.evleria.maplet;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;

public class MapLog {
	private static SimpleDateFormat	dateFormat	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Returns null when external storage isn't mounted; otherwise it returns the directory path
	 * with a trailing slash, after mkdirs has created any missing folders.
	 */
	private static String getLogDirectory() {
		String pRes=null;
		String sdk = Environment.getExternalStorageState();
		if (sdk.equals(Environment.MEDIA_MOUNTED)) {
			pRes = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
					+"/Android/data/com.evleria.trafficbeta/log/";
		    if (!pRes.endsWith("/")) {
		    	pRes += "/";
		    }
		    File f = new File(pRes);
		    if (!f.exists()) {
		    	f.mkdirs();
		    }
		}
		return pRes;
	}
	
	public static synchronized void AddMapFlowLog(String log){
	}
	
	public static synchronized void AddTrafFlowLog(String log){
	}
	
	public static synchronized void AddExceptionLog(Exception e){
	}
}
