package com.evleria.cra;

/**
 * Fields of a crash report. The constant's name is the key it is posted under.
 */
public enum ReportField
{
	// 异常堆栈
	STACK_TRACE,
	// 崩溃时间 yyyy-MM-dd HH:mm:ss
	USER_CRASH_DATE,
	// 手机型号
	PHONE_MODEL,
	// 手机品牌
	BRAND,
	// Android版本号
	ANDROID_VERSION
}
