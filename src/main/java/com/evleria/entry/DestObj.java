/*
 * Serializable destination record holding a PoiBase, a long id, a kind that starts at 0 and a
 * creation time as text. The PoiBase constructor stamps the current time in year-month-day
 * hour:minute form. The id constructor builds the PoiBase from its arguments and leaves the date
 * null.
 */
package com.evleria.entry;

import com.evleria.obj.PoiBase;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 目的地对象
 * 
 */
public class DestObj implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public DestObj() {
	}
	
	public DestObj(long id,String name,int deslon,int deslat,String desname){
		PoiBase mPoiBase = new PoiBase(name,desname,deslon,deslat);
		this.poi = mPoiBase;
		this.ID = id;
	}
	
	public DestObj(PoiBase poi){
		this.poi = poi;
		SimpleDateFormat sd = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		this.strCreateDate = sd.format(new Date());
	}
	
	private PoiBase poi;			
	private long ID;
	private int kind = 0;
	private String strCreateDate;
	
	public PoiBase getPoi() {
		// A missing poi is replaced by an empty PoiBase with zero coordinates, so callers never
		// get null.
		if(this.poi == null){
			this.poi = new PoiBase("","",0,0);
		}
		return poi;
	}
	public void setPoi(PoiBase poi) {
		this.poi = poi;
	}
	
	public long getId() {
		return ID;
	}
	public void setId(long id) {
		this.ID = id;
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
