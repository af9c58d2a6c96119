/*
 * Map overlay whose items are the PoiBase objects in poiResult: createItem and size read that
 * list, and each method that changes it calls populate() afterwards.
 */
package com.evleria.traffic.poisearch;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.evleria.maplet.ItemizedOverlay;
import com.evleria.maplet.OverlayItem;
import com.evleria.obj.PoiBase;

import java.util.ArrayList;
import java.util.List;

public class POIOverlay extends ItemizedOverlay<PoiBase>{
	
	private List<PoiBase>poiResult = new ArrayList<PoiBase>();
	
	public POIOverlay(Context context, Drawable defaultMarker) {
		super(defaultMarker);
		// poiResult is already initialized here, since field initializers run before the
		// constructor body; onTap below returns true for every index.
		populate();
	}
	
	@Override
	protected OverlayItem createItem(int pos) {
		return poiResult.get(pos);
	}

	@Override
	public int size() {
		return poiResult.size();
	}

	public void addPOI(PoiBase poi){
		poiResult.add(poi);
		populate();
	}
	
	public void addPOIs(List<PoiBase>poiList){
		poiResult.addAll(poiList);
		populate();
	}
	
	public void reset(){
		poiResult.clear();
		populate();
		setFocus(null);
	}
	
	@Override
	protected boolean onTap(int index) {
		return true;
	}
	
}
