/*
 * Serializable history entry pairing a PoiBase with an int id; both are set only through the
 * setters and start as null and 0.
 */
package com.evleria.entry;

import com.evleria.obj.PoiBase;

import java.io.Serializable;

/**
 * 历史对象
 * 
 */
public class History implements Serializable {
	
	private static final long serialVersionUID = 759861585179477287L;
	
	private PoiBase poi;		
	private int ID;
		
	public PoiBase getPoi() {
		return poi;
	}
	
	public void setPoi(PoiBase poi) {
		this.poi = poi;
	}
	
	public int getID() {
		return ID;
	}
	
	public void setID(int iD) {
		ID = iD;
	}	
}
