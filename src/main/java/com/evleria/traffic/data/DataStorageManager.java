/*
 * Process-wide holder that lets separate screens hand values to each other through one shared
 * object: a list of PoiBase search results, the search keyword, one chosen PoiBase, an int stored
 * by setPoiBub, and the DestObj being edited. Each getter returns exactly the reference or value
 * its setter last stored, so it gives null, or 0 for the int, until the matching setter runs.
 */
package com.evleria.traffic.data;

import android.location.Location;

import com.evleria.entry.DestObj;
import com.evleria.obj.PoiBase;

import java.util.List;
import java.util.Vector;

public class DataStorageManager {
	
	private static DataStorageManager mDataStorageManager;
	private Vector<PoiBase> mResultList;
	private String mWorkingDirectory;
	private Location mCurLocation;
	
	private List<PoiBase> searchList;
	private String searchkey;
	private PoiBase mPoiBase;
	private int poibub;
	
	private DestObj mCurEditDest;
	
	
	private DataStorageManager() {
		
	}
	
	/**
	 * Lazily creates the single instance on the first call and returns that same object on every
	 * later call.
	 */
	public static DataStorageManager getInstance(){
		if(mDataStorageManager == null){
			mDataStorageManager = new DataStorageManager();
		}
		return mDataStorageManager;
	}
	
	public void setPoiList(List<PoiBase> list){
		searchList = list;
	}
	
	public List<PoiBase> getPoiList(){
		return searchList;
	}
	
	public void setPoiKey(String key){
		searchkey = key;
	}
	
	public String getPoiKey(){
		return searchkey;
	}
	
	public void setmPoiBase(PoiBase poiBase){
		mPoiBase = poiBase;
	}
	
	public PoiBase getmPoiBase(){
		return mPoiBase;
	}
	public void setPoiBub(int bub){
		poibub = bub;
	}
	
	public int getPoiBub(){
		return poibub;
	}
	
	
	public void setCurEditDest(DestObj channel) {
		mCurEditDest = channel;	
	}
	
	public DestObj getCurEditDest() {
		return mCurEditDest;
	}
}
