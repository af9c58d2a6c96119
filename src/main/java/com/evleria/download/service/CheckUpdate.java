/*
 * Class-level update-check settings that CheckUpdateManager.init reads at runtime from the
 * Application class. The int members are resource IDs, copied into DownloadConstants for the
 * download UI.
 */
package com.evleria.download.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckUpdate
{
	// 软件ID
	String appid();
	// 更新检测服务器地址
	String serverAddr();
	// 程序icon
	int appIconResId();
	// 程序名称
	String appName();
	
	// 下载进度条
	int progress_barId();
	// 进度条描述
	int progress_descriptionId();
	// 进度值
	int progress_textId();
	// 请求更新状态图标
	int drawable_downloadIconId();
	// Progress
	int layout_progressId();
}
