/*
 * Keeps a history of POIs in the history table, one row per name, and returns them as History
 * objects that wrap a PoiBase. insertHistory calls find to skip names already stored, then evicts
 * the oldest row once MAX rows exist before inserting. getHistory and find run the same name
 * query: one builds the object, the other only tests whether a row exists. update rewrites rows
 * matched by their previous name, and init empties the table.
 */
package com.evleria.entry.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleria.entry.History;
import com.evleria.obj.PoiBase;
import com.evleria.traffic.data.sqlite.TrafficSqliteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class HistoryService {
	/**
	 * Row limit: when the table holds MAX or more rows, insertHistory deletes the rows named like
	 * the lowest-_id row before adding.
	 */
	private static final int MAX = 100;
	private final TrafficSqliteOpenHelper mTrafficSqliteOpenHelper;

	public HistoryService(Context context) {
		mTrafficSqliteOpenHelper = TrafficSqliteOpenHelper
				.createInstance(context);
	}

	/**
	 * 获得所有的历史记录
	 * 
	 * @return
	 */
	public List<History> getHistories() {
		List<History> list = new ArrayList<History>();
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getReadableDatabase();
		// The query has no ORDER BY, so rows come back in SQLite's order; an empty table gives an
		// empty list.
		Cursor cursor = db.rawQuery("select * from history", null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				int destID = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String address = cursor.getString(cursor
						.getColumnIndex("address"));
				String tel = cursor.getString(cursor.getColumnIndex("tel"));
				int x = cursor.getInt(cursor.getColumnIndex("lon"));
				int y = cursor.getInt(cursor.getColumnIndex("lat"));
				int poiID = cursor.getInt(cursor.getColumnIndex("poiid"));
				PoiBase poi = new PoiBase(name, address, tel, x, y, poiID);
				History c = new History();
				c.setID(destID);
				c.setPoi(poi);
				list.add(c);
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
	public boolean insertHistory(PoiBase poi) {
		boolean isSuc = false;
		// poi.name must be non-null because trim is called on it; a blank name is refused.
		if (poi == null || poi.name.trim().equals("")) {
			return false;
		}

		// A name already stored returns false and leaves the table untouched, so visiting a POI
		// again neither adds a duplicate nor moves it to the newest position.
		if(find(poi.name)){
			return false;
		}
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		String sql = "select name from history order by _id";
		Cursor cursor = db.rawQuery(sql, null);
		// At 100 rows the first name by _id is deleted, and the new row brings the count back to
		// 100.
		if (cursor.getCount() >= MAX) {
			// 超过最大个数 删除最旧的一个
			cursor.moveToFirst();
			String name = cursor.getString(cursor.getColumnIndex("name"));
			db.delete("history", "name=? ", new String[] { name });
		}

		cursor.close();
		ContentValues values = new ContentValues();
		values.put("name", poi.name);
		values.put("address", poi.address);
		values.put("lon", poi.x);
		values.put("lat", poi.y);
		values.put("tel", poi.tel);
		values.put("poiid", poi.id);
		// Unlike the collection insert, the address is stored as given, with no fallback to the
		// name.
		long rowID = db.insert("history", null, values);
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
		String sql = "select * from history WHERE name =?";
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

	public History getHistory(String name) {
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getReadableDatabase();
		String sql = "select * from history WHERE name =?";
		Cursor cursor = db.rawQuery(sql, new String[] { name });
		History history = null;
		// Returns the first row with this name, or null when none exists.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int ID = cursor.getInt(cursor.getColumnIndex("_id"));
			String pName = cursor.getString(cursor.getColumnIndex("name"));
			String address = cursor.getString(cursor.getColumnIndex("address"));
			String tel = cursor.getString(cursor.getColumnIndex("tel"));
			int x = cursor.getInt(cursor.getColumnIndex("lon"));
			int y = cursor.getInt(cursor.getColumnIndex("lat"));
			int poiID = cursor.getInt(cursor.getColumnIndex("poiid"));
			PoiBase poi = new PoiBase(pName, address, tel, x, y, poiID);
			history = new History();
			history.setID(ID);
			history.setPoi(poi);
			cursor.close();
		} else {
			cursor.close();
			history = null;
		}
		return history;
	}

	/**
	 * 根据name更新Poi对象
	 * 
	 * @param poi
	 * @param oldPoiName
	 * @return
	 */
	public boolean update(PoiBase poi, String oldPoiName) {
		boolean isSuc = false;
		if (poi == null || poi.name.trim().equals("")
				|| oldPoiName.trim().equals(""))
			return false;
		ContentValues values = new ContentValues();
		values.put("name", poi.name);
		values.put("address", poi.address);
		values.put("lon", poi.x);
		values.put("lat", poi.y);
		values.put("tel", poi.tel);
		values.put("poiid", poi.id);
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		// Rows are matched on oldPoiName, so a rename changes the key that find and getHistory use
		// afterwards; the result is true when any row was updated.
		long rowID = db.update("history", values, "name=?",
				new String[] { oldPoiName });
		if (rowID <= 0) {
			isSuc = false;
		} else {
			isSuc = true;
		}
		return isSuc;
	}

	/**
	 * 清空历史记录表
	 */
	public void init() {
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		// A null where clause deletes every row.
		db.delete("history", null, null);
	}
}
