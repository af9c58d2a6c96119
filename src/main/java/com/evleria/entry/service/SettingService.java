/*
 * Reads and writes user settings in the application's default SharedPreferences under fixed string
 * keys. getSettings gathers most of them into one Setting snapshot, while each getter reads one
 * key with its own default. Each setter writes one key, commits it synchronously and returns
 * commit's success flag. Boolean flags default to true except the registered flag, strings default
 * to empty, and the two map-position integers default to fixed constants.
 */
package com.evleria.entry.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evleria.entry.Setting;

public class SettingService {
	/**
	 * Changing any key string makes values saved under the old key unreadable through this class.
	 */
	private static final String PREFERENCES_BG_MUSIC = "bg_music";
	private static final String PREFERENCES_AUTO_PLAY = "auto_play";
	private static final String PREFERENCES_ALWAYS = "always";
	private static final String PREFERENCES_USER_NAME = "userName";
	private static final String PREFERENCES_EMAIL = "eMail";
	/**
	 * This value is stored as a string and parsed to an int when read.
	 */
	private static final String PREFERENCES_ADDR_DESTRIBE = "list_preference";
	private static final String PREFERENCES_SHOW_DISCLAIMER = "disclaimer";
	private static final String PREFERENCES_IS_REGISTED = "isRegisted";
	private static final String PREFERENCES_IS_DOWNLOAD_MAP_SHOW = "downloadMap";
	private static final String PREFERENCES_LOCATION_LON = "MapCenterX";
	private static final String PREFERENCES_LOCATION_LAT = "MapCenterY";

	private SharedPreferences mSharedPreferences;
	public SettingService(Context context) {
		// Preferences come from the application context, so every instance reads and writes the
		// same default store.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
	
	/**
	 * 获得所有的设置信息
	 */
	public Setting getSettings(){
		Setting mSetting = new Setting();
		// Parsing falls back to 0 on non-numeric text: "2" gives 2 and "abc" gives 0.
		String addDescribe  = mSharedPreferences.getString(
				PREFERENCES_ADDR_DESTRIBE, "0");
		int addDescribeValue = 0;
		try{
			addDescribeValue = Integer.parseInt(addDescribe);
		}catch(NumberFormatException ex){}
		mSetting.setAddrDescribe(addDescribeValue);
		mSetting.setAlways(mSharedPreferences.getBoolean(PREFERENCES_ALWAYS,true));
		mSetting.setAuto_play(mSharedPreferences.getBoolean(PREFERENCES_AUTO_PLAY,true));
		mSetting.setBg_music(mSharedPreferences.getBoolean(PREFERENCES_BG_MUSIC,true));
		mSetting.setDisclaimer(mSharedPreferences.getBoolean(PREFERENCES_SHOW_DISCLAIMER,true));
		mSetting.seteMail(mSharedPreferences.getString(PREFERENCES_EMAIL, ""));
		mSetting.setUserName(mSharedPreferences.getString(PREFERENCES_USER_NAME, ""));
		// The download-map flag and the saved map position are not part of the snapshot; read them
		// through their own getters.
		mSetting.setRegisted(mSharedPreferences.getBoolean(PREFERENCES_IS_REGISTED, false));
		return mSetting;
	}
	
	/**
	 * 是否播放背景音乐，默认值为 true 播放。
	 * @return
	 */
	public boolean isShowBGMusic() {
		return mSharedPreferences.getBoolean(
				PREFERENCES_BG_MUSIC, true);
	}
	
	/**
	 * 更新是否播放背景音乐设置。
	 * @param show
	 * @return
	 */
	public boolean updateShowBGMusic(boolean show) {
		// commit writes synchronously and returns false if the write failed.
		return mSharedPreferences.edit().putBoolean(PREFERENCES_BG_MUSIC, show).commit();
	}
	
	/**
	 * 是否显示免责声明，默认值为 true 显示。
	 * @return
	 */
	public boolean isShowDisclaimer() {
		return mSharedPreferences.getBoolean(
				PREFERENCES_SHOW_DISCLAIMER, true);
	}
	
	/**
	 * 更新免责声明选项。
	 * @param show
	 * @return
	 */
	public boolean updateShowDisclaimer(boolean show) {
		return mSharedPreferences.edit().putBoolean(PREFERENCES_SHOW_DISCLAIMER, show).commit();
	}
	
	/**
	 * 获取是否显示自动播放设置，默认值为 true，自动播放。
	 * @return
	 */
	public boolean isShowAutoPlay() {
		return mSharedPreferences.getBoolean(
				PREFERENCES_AUTO_PLAY, true);
	}
	
	/**
	 * 更新是否自动播放设置。
	 * @param show
	 * @return
	 */
	public boolean updateAutoPlay(boolean show) {
		return mSharedPreferences.edit().putBoolean(PREFERENCES_AUTO_PLAY, show).commit();
	}
	
	/**
	 * 获取是否显示让屏幕保持常亮设置，默认值为  true ，让屏幕保持常亮。
	 * @return
	 */
	public boolean isShowAllwaysScreenOn() {
		return mSharedPreferences.getBoolean(
				PREFERENCES_ALWAYS, true);
	}
	
	/**
	 * 更新是否让屏幕保持常亮设置。
	 * @param show
	 * @return
	 */
	public boolean updateShowAllwaysScreenOn(boolean show) {
		return mSharedPreferences.edit().putBoolean(PREFERENCES_ALWAYS, show).commit();
	}
	
	/**
	 * 获取用户名
	 * @return
	 */
	public String getUserName() {
		return mSharedPreferences.getString(
				PREFERENCES_USER_NAME, "");
	}
	
	/**
	 * 设置 用户名
	 * @param userName
	 * @return
	 */
	public boolean setUserName(String userName) {
		return mSharedPreferences.edit().putString(PREFERENCES_USER_NAME, userName).commit();
	}
	
	/**
	 * 获取 Email
	 * @return
	 */
	public String getEmail() {
		return mSharedPreferences.getString(
				PREFERENCES_EMAIL, "");
	}
	
	/**
	 * 设置 Email
	 * @param eMail
	 * @return
	 */
	public boolean setEmail(String eMail) {
		return mSharedPreferences.edit().putString(PREFERENCES_EMAIL, eMail).commit();
	}
	
	/**
	 * 获取地址描述信息设置，默认值为 0
	 * @return
	 */
	public int getAddrDescribe() {
		// Uses the same parse-with-fallback as getSettings, so both report 0 for a missing or
		// malformed value.
		String addDescribe = mSharedPreferences.getString(
				PREFERENCES_ADDR_DESTRIBE, "0");
		int addDescribeValue = 0;
		try{
			addDescribeValue = Integer.parseInt(addDescribe);
		}catch(NumberFormatException ex){}
		return addDescribeValue;
	}
	
	/**
	 * 设置地址描述
	 * @param addDescribe
	 * @return
	 */
	public boolean setAddrDescribe(int addDescribe) {
		// Written with putString because both readers use getString; an int stored under this key
		// would make getString throw ClassCastException.
		return mSharedPreferences.edit().putString(PREFERENCES_ADDR_DESTRIBE, String.valueOf(addDescribe)).commit();
	}
	
	/**
	 * 设置用户注册信息
	 * @param isRegisted
	 * @return
	 */
	public boolean setRegisted(boolean isRegisted) {
		return mSharedPreferences.edit().putBoolean(PREFERENCES_IS_REGISTED, isRegisted).commit();
	}
	
	/**
	 * 是否注册过
	 * @return
	 */
	public boolean isRegisted() {
		// Defaults to false, unlike the display flags, so a fresh install reports not registered.
		return mSharedPreferences.getBoolean(
				PREFERENCES_IS_REGISTED, false);
	}
	
	/**
	 * 是否显示下载地图，默认值为 true 显示
	 * 
	 * @return
	 */
	public boolean isDownloadMapShow() {
		return mSharedPreferences.getBoolean(
				PREFERENCES_IS_DOWNLOAD_MAP_SHOW, true);
	}
	
	/**
	 * 设置是否显示下载地图
	 * 
	 * @return
	 */
	public boolean setDownloadMapShow(boolean isDownloadMapShow) {
		return mSharedPreferences.edit().putBoolean(PREFERENCES_IS_DOWNLOAD_MAP_SHOW, isDownloadMapShow).commit();
	}
	
	/**
	 * 获取上次退出时的所在地图位置Lon，未设置时返回默认值
	 * 
	 * @return
	 */
	public int getLocationLon() {
		// Returns a fixed default when no position has been saved; setLocationLon stores with
		// putInt to match this getInt.
		return mSharedPreferences.getInt(
				PREFERENCES_LOCATION_LON, 419031495);
	}
	
	/**
	 * 设置上次退出时的所在地图位置Lon
	 * 
	 * @return
	 */
	public boolean setLocationLon(int LocLon) {
		return mSharedPreferences.edit().putInt(PREFERENCES_LOCATION_LON, LocLon).commit();
	}
	
	/**
	 * 获取上次退出时的所在地图位置Lat，未设置时返回默认值
	 * 
	 * @return
	 */
	public int getLocationLat() {
		// Longitude and latitude are saved separately, so one can hold a saved value while the
		// other still returns its default.
		return mSharedPreferences.getInt(
				PREFERENCES_LOCATION_LAT, 143664145);
	}
	
	/**
	 * 设置上次退出时的所在地图位置Lat
	 * 
	 * @return
	 */
	public boolean setLocationLat(int LocLat) {
		return mSharedPreferences.edit().putInt(PREFERENCES_LOCATION_LAT, LocLat).commit();
	}

}
