/*
 * Holds the shared numeric codes, intent-extra keys and runtime-set static values used by the
 * download service, its binder and the two dialog activities. Result codes, environment-check
 * codes and update-status codes each count up from 0 by chaining off the previous constant, so
 * inserting one shifts every later value in its group.
 */
package com.evleria.download.service;

/**
 * 下载相关的常量定义
 *
 */
public class DownloadConstants
{
	public static final int REQUEST_CODE_DOWNLOAD = 100;
	
	
	/**
	 * Result codes run 0 for success and 1 for other errors, then each later one is the previous
	 * plus one: TYPENOTDEF 2, NOCONTENT 3, XMLPARSE 4, PARAM 5, NET 6, SERVER 7.
	 */
	public static final int RESCODE_SUCCESS = 0;
	public static final int RESCODE_ERRO_OTHER = 1;
	public static final int RESCODE_ERRO_TYPENOTDEF = 2;
	public static final int RESCODE_ERRO_NOCONTENT = RESCODE_ERRO_TYPENOTDEF + 1;
	public static final int RESCODE_ERRO_XMLPARSE = RESCODE_ERRO_NOCONTENT + 1;
	public static final int RESCODE_ERRO_PARAM = RESCODE_ERRO_XMLPARSE + 1;
	public static final int RESCODE_ERRO_NET = RESCODE_ERRO_PARAM + 1;
	public static final int RESCODE_ERRO_SERVER = RESCODE_ERRO_NET + 1;

	public static final int CHECK_ENV_NOMAL = 0;
	public static final int CHECK_ENV_NOSDCARD = CHECK_ENV_NOMAL + 1;
	public static final int CHECK_ENV_NOSPACE = CHECK_ENV_NOSDCARD + 1;
	

	/**
	 * Update status values are 0, 1 and 2; DownloadPromptDialog closes on 0 and treats 2 as a
	 * forced update.
	 */
	public static final int UPDATE_NOUPDATE = 0;
	public static final int UPDATE_HAVE = UPDATE_NOUPDATE + 1;
	public static final int UPDATE_FORCE = UPDATE_HAVE + 1;

	public static final int MSG_FINISH_ACTIVITY = 1000;

	/**
	 * These strings are intent extra keys; both dialog activities read their inputs under exactly
	 * these names.
	 */
	public static final String EXTRA_UPDATE_STATUS = "UPDATE_STATUS";
	public static final String EXTRA_UPDATE_CATALOG = "UPDATE_CATALOG";
	public static final String EXTRA_DOWNLOAD_URL = "DOWNLOAD_URL";
	public static final String EXTRA_DOWNLOAD_FILENAME = "DOWNLOAD_FILENAME";
	public static final String EXTRA_DOWNLOAD_FILESIZE = "DOWNLOAD_FILESIZE";
	public static final String EXTRA_UPDATE_VERSION = "UPDATE_VERSION";
	public static final String EXTRA_SHOWDIALOG_TITLE = "SHOWDIALOG_TITLE";
	public static final String EXTRA_SHOWDIALOG_BODY = "SHOWDIALOG_BODY";
	

	
	/**
	 * These are non-final protected statics, so classes in this package can assign them at runtime
	 * rather than at compile time.
	 */
	protected static String SERVERADDR = "";
	protected static String APPNAME = "";    
	
	

	// 模拟progressdialog的控件ID值
	protected static int APPICON = 0x0;
	/**
	 * The resource id fields start at 0x0; APPICON is passed to setBackgroundResource by both
	 * dialogs.
	 */
	protected static int layout_progressId = 0x0;// progress需要显示的layout
	protected static int drawable_downloadIconId = 0x0;
	protected static int progress_textId = 0x0;
	protected static int progress_descriptionId = 0x0;// 文字说明
	protected static int progress_barId = 0x0;// 进度条

}
