/*
 * Callback for pushing a progress image, percentage and message text to a progress dialog.
 */
package com.evleria.download.service;

/**
 * 向进度条对话框UI通知更新
 */
public interface DownloadProgressListener
{

	public void onUpdateProgress(int progressImg,int percentage,String msgTitle,String msgBody);


}
