/*
 * Holds one search keyword and its record ID, set through the two setters.
 */
package com.evleria.entry;

/**
 * 搜索历史对象：一条搜索关键字及其记录ID
 */
public class SearchHistory {

	private int ID;
	private String name;

	public void setID(int iD) {
		ID = iD;
	}

	public void setName(String name) {
		this.name = name;
	}
}
