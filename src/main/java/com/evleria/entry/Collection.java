/*
 * Serializable record of a saved favourite: a PoiBase, its row id, a kind number that the
 * no-argument constructor sets to 0, and the creation time kept as text. CollectionService fills
 * it from the collection table.
 */
package com.evleria.entry;

import com.evleria.obj.PoiBase;

import java.io.Serializable;

/**
 * 收藏点实体
 * 
 */
public class Collection implements Serializable{
	
	private static final long serialVersionUID = 1L;
		
	private PoiBase poi;
	private int ID;
	private int kind;
	private String strCreateDate;
	
	public Collection() {
		super();
		this.kind = 0;
	}
	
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
	
	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getCreateDate() {
		return strCreateDate;
	}

	public void setCreateDate(String strCreateDate) {
		this.strCreateDate = strCreateDate;
	}
	
}
