/*
 * Table and column names shared by the SQLite helper's CREATE TABLE statements. The history and
 * collection tables share the name, address, tel, lon, lat and poiid columns, and the collection
 * table adds kind and createDate. Implementing BaseColumns supplies _ID for each table's primary
 * key.
 */
package com.evleria.traffic.data.sqlite;

import android.provider.BaseColumns;

import com.evleria.obj.PoiBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 列定义
 * @see BaseColumns
 */
public final class TrafficBaseColumns  implements BaseColumns {
    /**
     * The helper declares lat and lon as INTEGER columns.
     */
    public static final String COLUMN_HISTORY_COLLECTION_LAT  = "lat";
    public static final String COLUMN_HISTROY_COLLECTION_NAME = "name";
    public static final String COLUMN_HISTORY_COLLECTION_TEL  = "tel";
    public static final String COLUMN_HISTORY_COLLECTION_ADDRESS = "address";
    public static final String COLUMN_HISTORY_COLLECTION_POIID = "poiid";
    public static final String COLUMN_HISTORY_COLLECTION_LON  = "lon";
    
    public static final String COLUMN_COLLECTION_KIND = "kind";
    public static final String COLUMN_COLLENCTION_CREATEDATE = "createDate";
    /**
     * The search table's only text column reuses the same "name" column name.
     */
    public static final String COLUMN_SEARCH_HISTROY_NAME = "name";
    
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_COLLECTION = "collection";
    public static final String TABLE_SEARCH_HISTORY = "search";
    
    /** SQL语句列表*/
    public static List<String> m_SQLList = new ArrayList<String>();
    /** 表对应表索引*/
    public static Map<String, Integer> m_Table_idx = new HashMap<String, Integer>();
    /** 表对应的提示*/
    public static Map<Integer, PoiBase> m_Table_history = new HashMap<Integer, PoiBase>();
 
    /**
     * The private constructor stops instantiation, since only the static members are used.
     */
    private TrafficBaseColumns() {}
}
