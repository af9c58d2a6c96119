/*
 * Declares an observer that registers and removes download listeners and is told each file's
 * progress changes along with its previous state.
 */
package com.evleria.ttsdownload;

public interface DownloadProgressObserver {
	/**
	 * 注册监听器
	 */
	public void registDownloadListener(TTSDownloadManager.DoanloadProgressListener listener);

	/**
	 * 移除监听器
	 */
	public void removeDownloadListener(TTSDownloadManager.DoanloadProgressListener listener);

	/**
	 * 当下载状态发生改变
	 */
	public void onProgressChanged(String filePath, int preState,
			Object notifyData);

}
