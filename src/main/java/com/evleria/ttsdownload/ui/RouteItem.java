/*
 * Holds one list entry's id, title, optional description and a download-success flag, with plain
 * getters and setters.
 */
package com.evleria.ttsdownload.ui;

public class RouteItem {
	// 路线标题
	private String m_itemTitle ;
	// 路线描述
	private String m_itemDescribe ;
	// 路线ID
	private String m_id;
	// 是否下载成功
	private boolean m_bDownloadSuccess;
	
	/**
	 * The description starts null and the success flag false until their setters run.
	 */
	public RouteItem(String id , String title){
		m_id = id;
		m_itemTitle = title;
	}
	
	public String getItemTitle() {
		return m_itemTitle;
	}
	public void setItemTitle(String itemTitle) {
		this.m_itemTitle = itemTitle;
	}
	public String getItemDescribe() {
		return m_itemDescribe;
	}
	public void setItemDescribe(String itemDescribe) {
		this.m_itemDescribe = itemDescribe;
	}
	public String getId() {
		return m_id;
	}
	public void setId(String id) {
		this.m_id = id;
	}

	public boolean isDownloadSuccess() {
		return m_bDownloadSuccess;
	}

	public void setDownloadSuccess(boolean downloadsuccess) {
		m_bDownloadSuccess = downloadsuccess;
	}
	
}
