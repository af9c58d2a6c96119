/*
 * Drives update checks for the whole app through static state. init reads the CheckUpdate
 * annotation on the Application class, copies its settings into DownloadConstants, reads the
 * installed version and binds DownloadService. Once connected, a listener is registered so that
 * service messages arrive through mMsgCallback. checkUpdate runs on a worker thread that waits for
 * that binding before asking the service to check, and onDestroy releases the binding. init has to
 * run first, because without it no binding exists and a check never reaches the service.
 */
package com.evleria.download.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * 检测是否存在新版本
 * 
 * 
 */
public class CheckUpdateManager {
	public static final String UPDATE_BROADCAST = "com.evleria.download.service.CheckUpdateManager";
	/** 更新检测注解 */
	private static CheckUpdate mUpdateCheckInfo;
	/** context */
	private static Application mApplication;
	/** 应用软件的ID标 */
	private static String m_appid = "";
	/** 当前软件版本 */
	private static String m_appver = "";
	/** 软件名称 */
	private static String m_appName = "";
	/** 软件包名 */
	private static String m_packageName = "";

	private static final String TAG = "CheckUpdateManager";
	/** 联网更新检测消息通知接口 */
	private static IDownloadMsgObserver mMsgCallback = new IDownloadMsgObserver.Stub() {

		@Override
		public void onGetServiceMsg(int what, String obj) throws RemoteException {
			// 1000：通知应用关闭
			if (what == 1000) {
				// Other message codes are ignored; for 1000 the app is told to close through a
				// broadcast with the UPDATE_BROADCAST action and an ACTION extra of closeApp.
				Intent it = new Intent(UPDATE_BROADCAST);
				it.putExtra("ACTION", "closeApp");
				mApplication.sendBroadcast(it);
			}
		}

	};
	/** 下载服务端处理接口 */
	private static IDownloadService mDownloadService = null;
	/** 下载服务端连接 */
	private static ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Only a connection to DownloadService is accepted, and mMsgCallback is then
			// registered so that service messages reach this class.
			if (className.getClassName().equals(DownloadService.class.getName())) {
				mDownloadService = IDownloadService.Stub.asInterface(service);
				if (mDownloadService != null) {
					try {
						mDownloadService.registeDownloadMsgListener(mMsgCallback);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (className.getClassName().equals(DownloadService.class.getName())) {
				if (mDownloadService != null) {
					try {
						mDownloadService.unregisteDownloadMsgListener(mMsgCallback);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				mDownloadService = null;
			}
		}
	};

	/******************************************* 公共方法 ****************************************/
	/**
	 * 读取更新检测配置并绑定下载服务
	 * 
	 * @param app
	 */
	public static void init(Application app) {
		// mApplication is never cleared, not even by onDestroy, so any second call throws.
		if (mApplication != null) {
			throw new IllegalStateException("ACRA#init called more than once");
		}
		mApplication = app;
		mUpdateCheckInfo = mApplication.getClass().getAnnotation(CheckUpdate.class);
		// Without the annotation, nothing is configured or bound, and later checks give up after
		// waiting for the service.
		if (mUpdateCheckInfo != null) {
			m_appid = mUpdateCheckInfo.appid();
			m_appName = mUpdateCheckInfo.appName();
			// These shared constants are what CancelDownloadDialog reads for its title icon and
			// name.
			DownloadConstants.SERVERADDR = mUpdateCheckInfo.serverAddr();
			DownloadConstants.APPICON = mUpdateCheckInfo.appIconResId();
			DownloadConstants.APPNAME = m_appName;

			DownloadConstants.progress_barId = mUpdateCheckInfo.progress_barId();
			DownloadConstants.progress_descriptionId = mUpdateCheckInfo.progress_descriptionId();
			DownloadConstants.progress_textId = mUpdateCheckInfo.progress_textId();
			DownloadConstants.drawable_downloadIconId = mUpdateCheckInfo.drawable_downloadIconId();
			DownloadConstants.layout_progressId = mUpdateCheckInfo.layout_progressId();
			// 获取版本信息
			getApplicationInfo();
			// 绑定更新检测服务
			mApplication.bindService(new Intent(mApplication.getApplicationContext(), DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public static void onDestroy() {
		if (mApplication != null && mConnection != null) {
			try {
				// Failures are swallowed, such as an unbind after init never bound because the
				// annotation was missing.
				mApplication.unbindService(mConnection);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 获取版本信息
	 * 
	 */
	private static void getApplicationInfo() {
		PackageManager pm = mApplication.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(mApplication.getPackageName(), 0);
			if (pi != null) {
				if (pi.versionName != null)
					m_appver = pi.versionName;
			}
			m_packageName = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static Thread m_thread = null;

	/**
	 * 检测一次更新
	 * 
	 * @param showResult
	 *            是否显示结果,true 显示，false 仅仅在主动提示的时候显示
	 * @param delay
	 *            延时
	 */
	public static synchronized void checkUpdate(final boolean showResult, final int delay) {
		// Interrupting a previous check stops it only while it is still sleeping in the wait loop,
		// where it returns without checking.
		if (m_thread != null && m_thread.isAlive()) {
			m_thread.interrupt();
		}
		m_thread = new Thread() {
			@Override
			public void run() {
				try {
					int iCount = 0;
					// 等待下载服务连接，最多尝试5次
					while (mDownloadService == null && iCount < 5) {
						try {
							// The null test runs before each one-second sleep, so a service that
							// connects at 2.5 s is seen after the third sleep, about 3 s in; after
							// five sleeps the thread gives up without checking.
							Thread.sleep(1000);
							iCount++;
						} catch (InterruptedException e) {
							return;
						}
					}

					// Version, name and package come from init, and delay is passed to the service
					// unchanged.
					if (mDownloadService != null)
						mDownloadService.checkUpdate(m_appid, m_appver, m_appName, m_packageName, showResult, delay);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		m_thread.start();
	}
}
