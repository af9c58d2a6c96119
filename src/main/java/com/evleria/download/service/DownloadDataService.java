/*
 * Serves as the binder object clients call through IDownloadService. Command calls are forwarded
 * unchanged to the owning DownloadService. Two RemoteCallbackLists hold message observers and
 * progress listeners, and the service pushes to them through notifyCallbacks and notifyProgress.
 * Counters track registrations so hasClients can report whether any message observer remains;
 * close kills both lists and zeroes the counters.
 */
package com.evleria.download.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

class DownloadDataService extends IDownloadService.Stub
{

	private DownloadService m_service = null;// 引用service
	/**
	 * The counters change only when register or unregister reports success, so null listeners and
	 * calls after close leave them as they are.
	 */
	private int callbackCnt = 0;// 回调监听个数

	private int progressCallbackCnt = 0;// 更新进度的回调监听个数
	private final RemoteCallbackList<IDownloadMsgObserver> mCallbacks = new RemoteCallbackList<IDownloadMsgObserver>();
	private final RemoteCallbackList<IDownloadProgressListener> mProgressCallbacks = new RemoteCallbackList<IDownloadProgressListener>();

	public DownloadDataService(DownloadService d_service)
	{
		m_service = d_service;
	}

	public void close()
	{
		mCallbacks.kill();
		mProgressCallbacks.kill();
		callbackCnt = 0;
		progressCallbackCnt = 0;
	}

	/**
	 * Only message observers count here; registered progress listeners alone still give false.
	 */
	public boolean hasClients()
	{
		return (callbackCnt > 0);
	}

	/**
	 * Synchronized because RemoteCallbackList allows one broadcast at a time and each
	 * beginBroadcast must be matched by finishBroadcast. A RemoteException from one client is
	 * swallowed so the remaining clients still get the event.
	 */
	public synchronized void notifyCallbacks(int eventType, String eventMsg)
	{
		final int N = mCallbacks.beginBroadcast();
		for (int i = 0; i < N; ++i)
		{
			try
			{
				mCallbacks.getBroadcastItem(i).onGetServiceMsg(eventType,
						eventMsg);
			}
			catch (RemoteException e)
			{
			}
		}
		mCallbacks.finishBroadcast();
	}
	/**
	 * Uses the same paired begin/finish broadcast over the progress list, passing image id,
	 * percentage, title and body to each listener.
	 */
	public synchronized void notifyProgress(int progressImg,int percentage,String msgTitle,String msgBody)
	{	
		final int N = mProgressCallbacks.beginBroadcast();
		for (int i = 0; i < N; ++i)
		{
			try
			{
				mProgressCallbacks.getBroadcastItem(i).onUpdateProgress(progressImg, percentage, msgTitle, msgBody);
			}
			catch (RemoteException e)
			{
			}

		}
		mProgressCallbacks.finishBroadcast();
	}

	public void registeDownloadMsgListener(IDownloadMsgObserver listener)
			throws RemoteException
	{
		if (listener != null && mCallbacks.register(listener))
		{
			callbackCnt++;
		}
	}

	public void unregisteDownloadMsgListener(IDownloadMsgObserver listener)
			throws RemoteException
	{
		if (listener != null && mCallbacks.unregister(listener))
		{
			callbackCnt--;
		}
	}
	/**
	 * Forwards straight to DownloadService.checkUpdate with the arguments unchanged.
	 */
	public void checkUpdate(String appid, String appver, String dispName,
			String packageName, boolean needReportRes, int delay)
			throws RemoteException
	{
		m_service.checkUpdate(appid, appver, dispName, packageName, needReportRes,
				delay);

	}

	public void downloadUpdate(String url) throws RemoteException
	{
		m_service.downloadUpdate(url);
	}


	public void registeDownloadProgressListener(
			IDownloadProgressListener listener) throws RemoteException
	{
		if (listener != null && mProgressCallbacks.register(listener))
		{
			progressCallbackCnt++;
		}
	}

	public void unregisteDownloadProgressListener(
			IDownloadProgressListener listener) throws RemoteException
	{
		if (listener != null && mProgressCallbacks.unregister(listener))
		{
			progressCallbackCnt--;
		}
	}

	
	public void cancelUpdate(String url) throws RemoteException
	{
		m_service.cancelDownload(url);
	}

	public void stopDownload() throws RemoteException
	{
		m_service.stopDownload();
	}

	

}
