/*
 * Holds one province's metadata strings, center, data size, boundary regions and a
 * download-success flag, with a getter and setter for each field and no other logic.
 */
package com.evleria.traffic.mapDataDownload;

import com.evleria.maplet.MapRegion;

import java.util.ArrayList;

/**
 * 城市信息
 */
public class ProvinceInfo {
	private String m_version;
	private String m_areacode;
	private String m_name;
	private String m_alias;
	private String m_pinyin;
	private String m_py;
	/**
	 * Integer center coordinates, kept separately from any center derived from the regions.
	 */
	private int m_dCenterX;
	private int m_dCenterY;
	private int m_iDatasize;
	/**
	 * Stored and returned by reference, so the caller and this object share one list; its type
	 * matches what ProvinceDownloadTask's constructor takes.
	 */
	private ArrayList<MapRegion> m_regionList;
	/**
	 * Starts false, and only setIsDownloadSuccess changes it.
	 */
	private boolean m_bIsDownloadSuccess = false;
	
	public boolean isDownloadSuccess() {
		return m_bIsDownloadSuccess;
	}

	public void setIsDownloadSuccess(boolean isdownloadSuccess) {
		m_bIsDownloadSuccess = isdownloadSuccess;
	}
	
	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}

	public String getAreacode() {
		return m_areacode;
	}

	public void setAreacode(String areacode) {
		m_areacode = areacode;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getAlias() {
		return m_alias;
	}

	public void setAlias(String alias) {
		m_alias = alias;
	}

	public String getPinyin() {
		return m_pinyin;
	}

	public void setPinyin(String pinyin) {
		m_pinyin = pinyin;
	}

	public String getPy() {
		return m_py;
	}

	public void setPy(String py) {
		m_py = py;
	}

	public int getCenterX() {
		return m_dCenterX;
	}

	public void setCenterX(int centerX) {
		m_dCenterX = centerX;
	}

	public int getCenterY() {
		return m_dCenterY;
	}

	public void setCenterY(int centerY) {
		m_dCenterY = centerY;
	}

	public ArrayList<MapRegion> getData() {
		return m_regionList;
	}

	public void setData(ArrayList<MapRegion> data) {
		m_regionList = data;
	}

	public int getDatasize() {
		return m_iDatasize;
	}

	public void setDatasize(int datasize) {
		m_iDatasize = datasize;
	}
}
