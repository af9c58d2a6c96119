/*
 * Logging contract with one method per level, verbose through error, each taking a tag and message
 * with an optional throwable, plus a helper that formats a stack trace.
 */
package com.evleria.cra.log;

/**
 * 
 * 日志输出接口
 */
public interface ACRALog {

	public  int v(String tag, String msg);
	public  int v(String tag, String msg, Throwable tr);
	
	public  int d(String tag, String msg);
	public  int d(String tag, String msg, Throwable tr);
	
	public  int i(String tag, String msg);
	public  int i(String tag, String msg, Throwable tr);
	
	public  int w(String tag, String msg);
	public  int w(String tag, String msg, Throwable tr);
	/**
	 * Only the warn level also accepts a throwable without any message.
	 */
	public  int w(String tag, Throwable tr);
	
	public  int e(String tag, String msg);
	public  int e(String tag, String msg, Throwable tr);
	
	public  String getStackTraceString(Throwable tr);
}
