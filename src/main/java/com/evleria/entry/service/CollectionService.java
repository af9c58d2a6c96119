/*
 * Stores favourite points in the "collection" table of the traffic SQLite helper and turns each
 * row into a Collection that wraps a PoiBase. Rows are matched by name. Update, delete and
 * eviction act on every row with that name, while find returns only the first match. Inserting
 * caps the table at MAX rows by evicting first, stamps the current time and always uses kind 0;
 * init later removes every kind 0 row. Each method gets its own database handle from the helper,
 * so callers need no setup beyond construction.
 */
package com.evleria.entry.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleria.entry.Collection;
import com.evleria.obj.PoiBase;
import com.evleria.traffic.data.sqlite.TrafficSqliteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CollectionService {

	private final TrafficSqliteOpenHelper mTrafficSqliteOpenHelper;
	
	/**
	 * Row limit checked on insert; reaching it evicts the entry with the lowest _id.
	 */
	private static final int MAX = 100;
	
	public CollectionService(Context context){
		mTrafficSqliteOpenHelper = TrafficSqliteOpenHelper.createInstance(context);
	}
	
	public List<Collection> getCollections(){
		List<Collection> list = new ArrayList<Collection>();
		
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getReadableDatabase();
		String trafficSql = "select * from collection";
		// Reads every column of every row; an empty table gives an empty list.
		Cursor cursor = db.rawQuery(trafficSql, null);
		if (cursor != null && cursor.getCount() > 0) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				// Columns are looked up by name, so these reads do not depend on column order in
				// the table.
				int key = cursor.getInt(cursor.getColumnIndex("_id"));
				String poiName = cursor.getString(cursor.getColumnIndex("name"));
				String address = cursor.getString(cursor.getColumnIndex("address"));
				String tel = cursor.getString(cursor.getColumnIndex("tel"));
				int lon = cursor.getInt(cursor.getColumnIndex("lon"));
				int lat = cursor.getInt(cursor.getColumnIndex("lat"));
				int poiid = cursor.getInt(cursor.getColumnIndex("poiid"));
				int kind = cursor.getInt(cursor.getColumnIndex("kind"));
				String strCreateDate = cursor.getString(cursor.getColumnIndex("createDate"));
				
				PoiBase value = new PoiBase(poiName, address, tel, lon, lat, poiid);
				Collection c = new Collection();
				c.setID(key);
				c.setPoi(value);
				c.setKind(kind);
				c.setCreateDate(strCreateDate);
				list.add(c);
			}
		}
		cursor.close();
		
		return list;
	}
	
	/**
	 * 插入收藏
	 * 
	 * @param poi 待插入的收藏点
	 * @return 收藏结果
	 */
	public boolean insertCollection(PoiBase poi){
		SimpleDateFormat sd = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		// The creation time is stored as preformatted text in year-month-day hour:minute form, and
		// kind is fixed at 0.
		return insertCollection(poi, 0, sd.format(new Date()));
	}
	
	private boolean insertCollection(PoiBase poi,int kind,String strCreateDate) {
		// A null poi or a blank name is refused before the database is opened; poi.name itself
		// must not be null.
		if (poi == null || poi.name.trim().equals("")) {
			return false;
		}

		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();

		// 收藏数达到上限时删除最早的一条
		String sql = "select name from collection order by _id";
		// Ordering by _id puts the lowest key first, and that row's name picks which rows are
		// evicted.
		Cursor cursor = db.rawQuery(sql, null);

		// At MAX or more rows, all rows sharing the first row's name are deleted before the
		// insert; 100 rows with a unique first name become 99, then 100 again.
		if (cursor.getCount() >= MAX) {
			cursor.moveToFirst();
			String name = cursor.getString(cursor.getColumnIndex("name"));
			
			db.delete("collection", "name=?", new String[] { name });
		}
		cursor.close();

		ContentValues values = new ContentValues();

		values.put("name", poi.name);
		values.put("address", poi.address);
		values.put("lon", poi.x);
		values.put("lat", poi.y);
		values.put("tel", poi.tel);
		values.put("poiid", poi.id);
		values.put("kind", kind);
		values.put("createDate", strCreateDate);
		
		// insert returns -1 on failure, which is reported as false; any non-negative row id counts
		// as success.
		if (db.insert("collection", null, values) < 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * 查找收藏
	 * @param name
	 * @return
	 */
	public Collection find(String name) {
		
		Collection collection = null;
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getReadableDatabase();
		String sql = "select * from collection WHERE name =?";
		// The name is bound as a parameter, so quotes in it need no escaping; only the first
		// matching row becomes the result, and null means no match.
		Cursor cursor = db.rawQuery(sql, new String[] { name });
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			int key = cursor.getInt(cursor.getColumnIndex("_id"));
			String poiName = cursor.getString(cursor.getColumnIndex("name"));
			String address = cursor.getString(cursor.getColumnIndex("address"));
			String tel = cursor.getString(cursor.getColumnIndex("tel"));
			int lon = cursor.getInt(cursor.getColumnIndex("lon"));
			int lat = cursor.getInt(cursor.getColumnIndex("lat"));
			int poiid = cursor.getInt(cursor.getColumnIndex("poiid"));
			int kind = cursor.getInt(cursor.getColumnIndex("kind"));
			String strCreateDate = cursor.getString(cursor.getColumnIndex("createDate"));
			
			PoiBase value = new PoiBase(poiName, address, tel, lon, lat, poiid);
			collection = new Collection();
			collection.setID(key);
			collection.setPoi(value);
			collection.setKind(kind);
			collection.setCreateDate(strCreateDate);
			
			cursor.close();
		} else {
			cursor.close();
		}
		return collection;
	}
	
	/**
	 * 
	 * @param poi  当前修改点
	 * @param oldName  原始收藏点
	 * @return
	 */
	public boolean update(PoiBase poi,String oldName) {

		// Refuses a null poi, a blank new name or a blank oldName, and oldName must not be null.
		// kind and createDate are left out of the values, so those columns keep their stored
		// contents.
		if (poi == null || poi.name.trim().equals("") || oldName.trim().equals("")) {
			return false;
		}

		ContentValues values = new ContentValues();

		values.put("name", poi.name);
		values.put("address", poi.address);
		values.put("lon", poi.x);
		values.put("lat", poi.y);
		values.put("tel", poi.tel);
		values.put("poiid", poi.id);

		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		// Every row named oldName is rewritten; zero matches returns false.
		long rowNum = db.update("collection", values, "name=?", new String[] {oldName});
		db.close();

		if (rowNum <= 0) {
			return false;
		}
		return true;
	}
	
	public boolean delete(String name){
		
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		
		// Removes every row with this name and returns true if at least one row was deleted.
		int result = db.delete("collection", "name=?", new String[] { name });
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 *删除kind为0的收藏
	 */
	public void init(){
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		// Every row added through the public insertCollection has kind 0, so this removes all of
		// them; rows of other kinds stay.
		db.delete("collection", "kind=?", new String[] { "0" });
	}
}
