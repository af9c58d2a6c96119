/*
 * Creates the SQLite database "traffic" with history, collection and search tables, and seeds the
 * collection table with two fixed destinations, home and work, whose kind values come from
 * DestManager's constants. One shared helper is handed out through createInstance.
 * SQLiteOpenHelper calls onCreate only when the database file does not exist yet. If
 * DATABASE_VERSION is raised, the empty onUpgrade runs and existing tables stay as they are.
 */
package com.evleria.traffic.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evleria.traffic.data.DestManager;

/**
 * 数据库帮助类
 * 
 */
public class TrafficSqliteOpenHelper extends SQLiteOpenHelper{

    /** 数据库版本*/
    public static final int DATABASE_VERSION = 1;
 
    /** 名字*/
    public static final String DATABASE_NAME = "traffic";
    
    /** 历史表的建表语句*/
    private static final String TABLE_HISTROY_CREATE =
            "CREATE TABLE " + TrafficBaseColumns.TABLE_HISTORY + "("
            + TrafficBaseColumns._ID + " Integer primary key, "
            + TrafficBaseColumns.COLUMN_HISTROY_COLLECTION_NAME + " TEXT, "
            + TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_ADDRESS + " TEXT, "
            + TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_TEL + " TEXT, "
            + TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_LON + " INTEGER, "
            + TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_LAT + " INTEGER, "
            + TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_POIID + " INTEGER);";
    /** 收藏表的建表语句*/
    private static final String TABLE_COLLECTION_CREATE =
            "CREATE TABLE " + TrafficBaseColumns.TABLE_COLLECTION + "("
            + TrafficBaseColumns._ID + " Integer primary key, "
            + TrafficBaseColumns.COLUMN_HISTROY_COLLECTION_NAME + " TEXT, "
            + TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_ADDRESS + " TEXT, "
            + TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_TEL + " TEXT, "
            + TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_LON + " INTEGER, "
            + TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_LAT + " INTEGER, "
            + TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_POIID + " INTEGER,"
            + TrafficBaseColumns.COLUMN_COLLECTION_KIND + " INTEGER,"
            + TrafficBaseColumns.COLUMN_COLLENCTION_CREATEDATE + " TEXT);";                                                                     
    /** 搜索历史表的建表语句*/
    private static final String TABLE_SEARCH_HISTROY_CREATE =
            "CREATE TABLE " + TrafficBaseColumns.TABLE_SEARCH_HISTORY  + "("
            + TrafficBaseColumns._ID + " Integer primary key, "
            + TrafficBaseColumns.COLUMN_SEARCH_HISTROY_NAME + " TEXT);"; 
    
    private static TrafficSqliteOpenHelper mTrafficSqliteOpenHelper = null;
    
    /**
     * Passes a null cursor factory. SQLiteOpenHelper does not open or create the file until a
     * database is first requested.
     */
    private TrafficSqliteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * 单例模式
     * @param context
     * @return
     */
    public static TrafficSqliteOpenHelper createInstance(Context context) {
        // Caches the first helper created; later calls ignore their context argument and return
        // that same helper.
        if(null == mTrafficSqliteOpenHelper) {
            mTrafficSqliteOpenHelper = new TrafficSqliteOpenHelper(context);
        }
        return mTrafficSqliteOpenHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are created before the seeding inserts, which need the collection table to
        // exist.
        db.execSQL(TABLE_HISTROY_CREATE);
        db.execSQL(TABLE_COLLECTION_CREATE);
        db.execSQL(TABLE_SEARCH_HISTROY_CREATE);
        
        // Both seed rows go in one transaction. If either insert throws, setTransactionSuccessful
        // is skipped and endTransaction rolls both back. The exception is printed and not
        // rethrown, so onCreate still finishes with an empty collection table. A failed db.insert
        // that returns -1 instead of throwing does not trigger that rollback.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // Seed rows get an empty address, no lon, lat, tel or createDate, and kind 10001 or
            // 10002. On the fresh table SQLite assigns them _id 1 and 2.
            values.put(TrafficBaseColumns.COLUMN_HISTROY_COLLECTION_NAME, "回家");
            values.put(TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_ADDRESS, "");
            values.put(TrafficBaseColumns.COLUMN_COLLECTION_KIND, DestManager.SYSDEST_BACKHOME);
            db.insert(TrafficBaseColumns.TABLE_COLLECTION, null, values);
            
            // Clearing the reused ContentValues keeps the first row's values from carrying into
            // the second insert.
            values.clear();
            values.put(TrafficBaseColumns.COLUMN_HISTROY_COLLECTION_NAME, "上班");
            values.put(TrafficBaseColumns.COLUMN_HISTORY_COLLECTION_ADDRESS, "");
            values.put(TrafficBaseColumns.COLUMN_COLLECTION_KIND, DestManager.SYSDEST_GOWORK);
            db.insert(TrafficBaseColumns.TABLE_COLLECTION, null, values);
            db.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Left empty, so a version change keeps the existing schema and data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
