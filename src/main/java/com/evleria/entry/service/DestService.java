/*
 * Stores saved destinations in the collection table and reads them back as DestObj objects that
 * wrap a PoiBase. All access goes through the helper returned by
 * TrafficSqliteOpenHelper.createInstance, the same factory the history and search services use.
 * Inserting keeps the counted rows near MAX by evicting the oldest first. Lookup, update and
 * delete match rows by name, and deleteById matches by _id. init copies rows from a separate
 * legacy database file into collection through the private insertDest, then removes that file.
 */
package com.evleria.entry.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evleria.entry.DestObj;
import com.evleria.obj.PoiBase;
import com.evleria.traffic.data.DestManager;
import com.evleria.traffic.data.sqlite.TrafficSqliteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DestService {
	/**
	 * Cap on counted rows: when MAX or more exist, insertDest deletes the oldest one before adding
	 * the new row.
	 */
	private static final int MAX = 100;
	private final TrafficSqliteOpenHelper mTrafficSqliteOpenHelper;
	private Context mContext;

	public DestService(Context context) {
		mContext = context;
		mTrafficSqliteOpenHelper = TrafficSqliteOpenHelper
				.createInstance(context);
	}

	/**
	 * 获得所有的收藏
	 */
	public List<DestObj> getDests() {
		// The query has no ORDER BY, so rows come back in SQLite's order; an empty table gives an
		// empty list.
		List<DestObj> list = new ArrayList<DestObj>();
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from collection", null);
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
				int kind = cursor.getInt(cursor.getColumnIndex("kind"));
				String strCreateDate = cursor.getString(cursor
						.getColumnIndex("createDate"));
				// Each row's lon and lat become the PoiBase x and y, the same mapping insertDest
				// and update use when writing, so coordinates survive a round trip.
				PoiBase poi = new PoiBase(name, address, tel, x, y, poiID);
				DestObj c = new DestObj();
				c.setId(destID);
				c.setPoi(poi);
				c.setKind(kind);
				c.setCreateDate(strCreateDate);
				list.add(c);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	/**
	 * 增加要收藏的目的地
	 * 
	 * @return
	 */
	public boolean insertDest(PoiBase poi, int kind) {
		// Stamps the entry with the current local time in this fixed pattern; migrated rows skip
		// this and keep their stored time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		String strCreateDate = sdf.format(new Date());
		return insertDest(poi, kind, strCreateDate);
	}

	private boolean insertDest(PoiBase poi, int kind, String strCreateDate) {
		boolean isSuc = false;
		// Rejects a null POI or one whose name is blank after trimming; a null name would throw
		// here, so callers must set it.
		if (poi == null || poi.name.trim().equals(""))
			return false;
		// Changes the caller's PoiBase: a null or blank address is replaced by the name, so name
		// "Station" with address "  " is stored with address "Station".
		if (poi.address == null
				|| (poi.address != null && poi.address.trim().equals("")))
			poi.address = poi.name;

		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		// Rows of kind 10001 or 10002 are left out of the count and so never chosen for eviction;
		// ordering by _id puts the oldest counted row first.
		String sql = "select name from collection where kind != 10001 and kind != 10002 order by _id";
		Cursor cursor = db.rawQuery(sql, null);
		// With 100 counted rows, the first cursor row's name is read and every row with that name
		// is deleted before the insert, so the count returns to 100 when that name occurs once.
		if (cursor.getCount() >= MAX) {
			// 超过最大个数 删除最旧的一个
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
		// insert returns -1 on failure, which becomes false; any non-negative row id means
		// success.
		long rowID = db.insert("collection", null, values);
		if (rowID < 0) {
			isSuc = false;
		} else {
			isSuc = true;
		}

		return isSuc;
	}

	/**
	 * 根据名称查找目的地
	 * 
	 * @param poiName
	 * @return
	 */
	public DestObj find(String poiName) {
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getReadableDatabase();
		String sql = "select * from collection WHERE name =?";
		Cursor cursor = db.rawQuery(sql, new String[] { poiName });
		DestObj c = null;
		// When several rows share the name, only the first is returned; no match gives null.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int destID = cursor.getInt(cursor.getColumnIndex("_id"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String address = cursor.getString(cursor.getColumnIndex("address"));
			String tel = cursor.getString(cursor.getColumnIndex("tel"));
			int x = cursor.getInt(cursor.getColumnIndex("lon"));
			int y = cursor.getInt(cursor.getColumnIndex("lat"));
			int poiID = cursor.getInt(cursor.getColumnIndex("poiid"));
			int kind = cursor.getInt(cursor.getColumnIndex("kind"));
			String strCreateDate = cursor.getString(cursor
					.getColumnIndex("createDate"));
			PoiBase poi = new PoiBase(name, address, tel, x, y, poiID);
			c = new DestObj();
			c.setId(destID);
			c.setPoi(poi);
			c.setKind(kind);
			c.setCreateDate(strCreateDate);
			cursor.close();
		} else {
			cursor.close();
			c = null;
		}
		return c;
	}

	/**
	 * 根据Name更新收藏
	 * 
	 * @param destObj
	 * @return
	 */
	public boolean update(DestObj destObj, String oldPOIName) {
		boolean isSuc = false;
		PoiBase poi = destObj.getPoi();
		// Both the new name and oldPOIName must be non-null, because trim is called on them.
		if (poi == null || poi.name.trim().equals("")
				|| oldPOIName.trim().equals(""))
			return false;

		ContentValues values = new ContentValues();
		values.put("name", poi.name);
		values.put("address", poi.address);
		values.put("lon", poi.x);
		values.put("lat", poi.y);
		values.put("tel", poi.tel);
		values.put("poiid", poi.id);
		values.put("kind", destObj.getKind());
		values.put("createDate", destObj.getCreateDate());

		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		// Every row named oldPOIName is overwritten, including the kind and createDate taken from
		// destObj; the result is true when at least one row changed.
		long rowID = db.update("collection", values, "name=?",
				new String[] { oldPOIName });
		db.close();
		if (rowID <= 0) {
			isSuc = false;
		} else {
			isSuc = true;
		}
		return isSuc;
	}

	/**
	 * 根据poi的Name删除目的地
	 * 
	 * @param name
	 * @return
	 */
	public boolean deleteByName(String name) {
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		int rowID = db.delete("collection", "name=?", new String[] { name });
		boolean isSuc = rowID > 0 ? true : false;
		return isSuc;
	}

	/**
	 * 根据poi的ID删除目的地
	 * 
	 * @param Id
	 * @return
	 */
	public boolean deleteById(long Id) {
		SQLiteDatabase db = mTrafficSqliteOpenHelper.getWritableDatabase();
		// The numeric id is passed as a string selection argument, so 42 becomes "42".
		int rowID = db.delete("collection", "_id=?",
				new String[] { Id + "" });
		boolean isSuc = rowID > 0 ? true : false;
		return isSuc;
	}

	/**
	 * 将旧收藏夹中的收藏数据迁移到新收藏夹，完成后删除旧数据库文件。
	 */
	public void init() {
		String path = "/data/data/com.evleria.traffic/databases/com.evleria.channel.db";
		String backpath = "/data/data/com.evleria.traffic/databases/com.evleria.channel.old.db";
		File file = new File(path);
		File oldfile = new File(backpath);
		try {
			if (file.exists()) {
				// The live file is first renamed to the backup path, and the backup is the file
				// that gets opened and read.
				file.renameTo(oldfile);
				SQLiteDatabase oldDb = SQLiteDatabase.openOrCreateDatabase(
						backpath, null);

				String[] columns = new String[] { "id", "cname", "destname",
						"destx", "desty", "createTime" };
				Cursor cur = oldDb.query("t_channel", columns, "1=1", null,
						null, null, null);
				List<DestObj> cnlList = null;
				if (cur.getCount() > 0) {
					cnlList = new ArrayList<DestObj>();
					cur.moveToFirst();
					// Migrated entries get consecutive kinds starting at
					// DestManager.USERDEST_CHANNEL_BASE, so three old rows get base, base+1 and
					// base+2.
					int kind = DestManager.USERDEST_CHANNEL_BASE;
					do {
						// Columns are read by their position in the columns array, so index 0 (id)
						// is skipped and 1 to 5 map to cname, destname, destx, desty and
						// createTime.
						String cName = cur.getString(1);
						String destName = cur.getString(2);
						int x = cur.getInt(3);
						int y = cur.getInt(4);
						String time = cur.getString(5);

						DestObj dest = new DestObj();
						dest.setKind(kind++);
						dest.setCreateDate(time);
						dest.setPoi(new PoiBase(cName, destName, x, y));

						cnlList.add(dest);
					} while (cur.moveToNext());
				}
				// All old rows are gathered and the old database closed before any insert into
				// collection begins.
				cur.close();
				oldDb.close();

				if (cnlList != null) {
					for (DestObj dest : cnlList) {
						// The private overload keeps each row's old createTime, while the rows
						// still pass through the blank-name check, the address fallback and MAX
						// eviction.
						insertDest(dest.getPoi(), dest.getKind(),
								dest.getCreateDate());
					}
				}
			}
		} catch (Exception e) {
			// 若迁移不成功则清空旧收藏。
			file.delete();
			oldfile.delete();
		} catch (Error e) {
			// 若迁移不成功则清空旧收藏。
			file.delete();
			oldfile.delete();
		} finally {
			// Runs on success and failure alike, so both the original and the backup file are
			// removed after every call; the catch blocks repeat the same deletes.
			file.delete();
			oldfile.delete();
		}
	}

	int i = 0;
}
