/*
 * Binder interface of the download service. Clients register message and progress observers,
 * request an update check, and start, cancel or stop a download. Stub is the service side: its
 * constructor ties it to DESCRIPTOR so that asInterface can find it again through
 * queryLocalInterface.
 */
package com.evleria.download.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 更新检测及下载服务接口，DownloadService绑定后交给客户端
 */
public interface IDownloadService extends IInterface {

	public void registeDownloadMsgListener(IDownloadMsgObserver listener)
			throws RemoteException;

	public void unregisteDownloadMsgListener(IDownloadMsgObserver listener)
			throws RemoteException;

	public void checkUpdate(String appid, String appver, String dispName,
			String packageName, boolean needReportRes, int delay)
			throws RemoteException;

	public void downloadUpdate(String url) throws RemoteException;

	public void registeDownloadProgressListener(
			IDownloadProgressListener listener) throws RemoteException;

	public void unregisteDownloadProgressListener(
			IDownloadProgressListener listener) throws RemoteException;

	public void cancelUpdate(String url) throws RemoteException;

	public void stopDownload() throws RemoteException;

	/**
	 * DownloadService runs in the app's process, so a client always receives the service's own
	 * binder and calls it directly, without parceling.
	 */
	public static abstract class Stub extends Binder implements
			IDownloadService {
		/**
		 * The key under which attachInterface stores the local object and queryLocalInterface
		 * looks it up. Both calls use this one constant.
		 */
		private static final java.lang.String DESCRIPTOR = "com.evleria.download.service.IDownloadService";

		public Stub() {
			// After this, queryLocalInterface(DESCRIPTOR) on this binder returns this same object.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local object behind the binder, or null for a null binder or a binder of
		 * another process.
		 */
		public static IDownloadService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// This finds only an object attached in this process, so a proxy binder gives null
			// here.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDownloadService) {
				return (IDownloadService) iin;
			}
			return null;
		}

		/**
		 * The stub is its own binder.
		 */
		public IBinder asBinder() {
			return this;
		}
	}
}
