/*
 * Stores distinct search keywords in the search table, capped at MAX rows. find is called both by
 * outside code and by insertSearchHistory to reject repeats, and init clears the table.
 */
package com.evleria.entry.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleria.entry.SearchHistory;
import com.evleria.traffic.data.sqlite.TrafficSqliteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryService {
	/**
	 * A smaller cap than the other services: 20 keywords.
	 */
	private static final int MAX = 20;
	private final TrafficSqliteOpenHelper mTrafficSqliteOpenHelper;

	public SearchHistoryService(Context context) {
		mTrafficSqliteOpenHelper = TrafficSqliteOpenHelper
				.createInstance(context);
	}

	/**
	 * 获得所有的搜索历史关键字
	 * 
	 * @return
	 */
	public List<SearchHistory> getSearchHistories() {
		List<SearchHistory> list = new ArrayList<SearchHistory>();
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from search", null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				int searchID = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				SearchHistory h = new SearchHistory();
				h.setID(searchID);
				h.setName(name);
				list.add(h);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * 增加要历史记录
	 * 
	 * @return
	 */
	public boolean insertSearchHistory(String name) {
		boolean isSuc = false;
		// Null or blank keywords are refused before any database access.
		if (name == null || name.trim().equals("")) {
			return false;
		}

		// A repeated keyword returns false and keeps its original position, so it does not become
		// the newest entry.
		if(find(name)){
			return false;
		}
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		String sql = "select name from search order by _id";
		Cursor cursor = db.rawQuery(sql, null);
		// With 20 keywords stored, the one with the lowest _id is deleted before the new one is
		// added.
		if (cursor.getCount() >= MAX) {
			// 超过最大个数 删除最旧的一个
			cursor.moveToFirst();
			String name_ = cursor.getString(cursor.getColumnIndex("name"));
			db.delete("search", "name=? ", new String[] { name_ });
		}

		cursor.close();
		ContentValues values = new ContentValues();
		values.put("name", name);
		long rowID = db.insert("search", null, values);
		if (rowID < 0) {
			isSuc = false;
		} else {
			isSuc = true;
		}
		return isSuc;
	}

	/**
	 * 查找是否传入参数内容存在
	 * 
	 * @param name
	 * @return
	 */
	public boolean find(String name) {
		boolean isSuc = false;
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getReadableDatabase();
		String sql = "select * from search WHERE name =?";
		// Matches the whole keyword exactly; neither insert nor find trims it, so " a" and "a"
		// count as different entries.
		Cursor cursor = db.rawQuery(sql, new String[] { name });
		if (cursor.getCount() > 0) {
			isSuc = true;
			cursor.close();
		} else {
			isSuc = false;
			cursor.close();
		}
		return isSuc;
	}

	/**
	 * 清空搜索历史记录表
	 */
	public void init() {
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		db.delete("search", null, null);
	}

}
