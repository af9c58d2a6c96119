/*
 * Records tab-separated usage events into a shared static text buffer, stamping each line with
 * local time and the subscriber ID. The buffer is written to a private app file once it passes 1
 * KB, and again on destroy. The three-argument constructor marks the app as started and logs a
 * start record, and destroy logs an exit record, flushes and clears that flag. The class is also a
 * broadcast receiver: when it fires while no app instance is running, stored data exists and the
 * active network is not mobile, it schedules a task. Ten seconds later that task posts the whole
 * file to the server URL and deletes the file only on an HTTP 200 reply.
 */
package com.evleria.statinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.evleria.flowcount.FlowCount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppInfo extends BroadcastReceiver {
	private static final char 		separator = '\t';
	/**
	 * Set by the constructor and cleared by destroy. Both onReceive and UploadTask.run return
	 * early while it is true, so uploads only happen between a destroy and the next start.
	 */
	private static boolean			appStarted = false;
	/**
	 * Pending log text shared by every instance and by the static logging methods. appendMsg
	 * creates it lazily and saveFile empties it; text here is lost if the process ends before a
	 * flush.
	 */
	private static StringBuffer		buffer = null;
	private static String			fileName = "appstat.dat";
	private static String			appletName = null;
	private static String			baseUrl = "http://stat.example/AppInfoStat/AppInfoStats";
	/**
	 * Always baseUrl, plus "?app=" and the app name once a name is known; the constructor and
	 * setServer keep the two in step.
	 */
	private static String			server = baseUrl;
	//	上下文对象
	private Context 				context = null;
	//	统计应用交互
	private int 					actionInfoCount = 0;

	/**
	 * 构造函数
	 */
	public AppInfo() {
	}

	/**
	 * A null appName leaves server unchanged, but it is still written into the start record as the
	 * text "null", because StringBuffer.append prints null that way.
	 */
	public AppInfo(Context c, String appName, String version) {
		context = c;
		appStarted = true;
		if (appName != null) {
			appletName = appName;
			server = baseUrl + "?app=" + appName; 
		}
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("appstart");
		strBuff.append(separator);
		strBuff.append(appName);
		strBuff.append(separator);
		strBuff.append(version);
		appendMsg(c, strBuff);
	}

	/**
	 * The exit record is appended before the flush so it goes out in the same file write. With a
	 * null context the record stays buffered with the fallback IMSI, because saveFile is skipped.
	 * Resetting actionInfoCount lets the next session log ten more actions.
	 */
	public void destroy() {
		StringBuffer strBuff = new StringBuffer("appexit");
		appendMsg(context, strBuff);
		if (context != null) {
			saveFile(context);
		}
		context = null;
		actionInfoCount = 0;
		appStarted = false;
	}

	public static void setServer(String newServer) {
		// Null and values of 10 characters or fewer are ignored and keep the current URL, so a
		// 9-character string changes nothing. Otherwise the app query is reattached if a name was
		// set earlier.
		if (newServer != null && 10 < newServer.length()) {
			baseUrl = newServer;
			if (appletName != null) {
				server = baseUrl + "?app=" + appletName; 
			} else {
				server = baseUrl;
			}
		}
	}

	/**
	 * 未公开调用接口
	 * 
	 * @param c
	 * @param dst
	 */
	private static void appendMsg(Context c, StringBuffer dst) {
		// Each record becomes one line: yyyyMMdd HH:mm:ss:SSS, a tab, the subscriber ID, a tab,
		// the caller's text, then a newline.
		if (buffer == null) {
			buffer = new StringBuffer();
		}
		//	记录生成日期
		Calendar cal = Calendar.getInstance();
		buffer.append(cal.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so the +1 makes the first month print as 01.
		buffer.append(String.format("%02d", cal.get(Calendar.MONTH) + 1));
		buffer.append(String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
		//	记录生成时间
		buffer.append(" ");
		buffer.append(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)));
		buffer.append(":");
		buffer.append(String.format("%02d", cal.get(Calendar.MINUTE)));
		buffer.append(":");
		buffer.append(String.format("%02d", cal.get(Calendar.SECOND)));
		buffer.append(":");
		buffer.append(String.format("%03d", cal.get(Calendar.MILLISECOND)));
		//	记录客户imsi
		buffer.append(separator);
		buffer.append(getImsi(c));
		//	记录操作日志
		buffer.append(separator);
		buffer.append(dst);
		buffer.append("\n");
		// The threshold counts characters, not bytes. Once it is exceeded the buffer goes to disk
		// at once.
		if (buffer.length() > 1024) {
			//	超过 1KB 的话，直接存储磁盘
			saveFile(c);
		}
	}

	/**
	 * 应用视图切换调用
	 * 
	 * @param view		视图名称
	 * @param action	触发动作
	 * @param desc
	 */
	public void addActionInfo(String view, String action, String desc) {
		// The cap is per instance: only the first ten calls are logged, and later ones are
		// dropped. addActionInfoEx has no cap.
		if (actionInfoCount < 10) {
			actionInfoCount++;
			addActionInfoEx(view, action, desc);
		}
	}
	
	public void addActionInfoEx(String view, String action, String desc) {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("activity");
		strBuff.append(separator);
		strBuff.append(view);
		strBuff.append(separator);
		strBuff.append(action);
		strBuff.append(separator);
		strBuff.append(desc);
		appendMsg(context, strBuff);
	}

	public void addSearchListAction(String searchInfo, int searchTotal, int curPage, String desc) {
		//	搜索列表页
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("searchlist");
		strBuff.append(separator);
		strBuff.append(searchInfo);
		strBuff.append(separator);
		// The page is logged as curPage/searchTotal; for example, curPage 2 and searchTotal 15
		// give "2/15".
		strBuff.append(curPage);
		strBuff.append("/");
		strBuff.append(searchTotal);
		strBuff.append(separator);
		strBuff.append(desc);
		appendMsg(context, strBuff);
	}

	/**
	 * 应用错误或者严重警告
	 * 
	 * @param errorInfo
	 */
	public void addErrorInfo(String errorInfo) {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("error");
		strBuff.append(separator);
		strBuff.append(errorInfo);
		appendMsg(context, strBuff);
	}

	/**
	 * Static so it can be called without an instance; the caller's context is used for the IMSI
	 * lookup and for any flush.
	 */
	public static void addWidgetInfo(Context c, String action, String desc) {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("widget");
		strBuff.append(separator);
		strBuff.append(action);
		strBuff.append(separator);
		strBuff.append(desc);
		appendMsg(c, strBuff);
	}
	
	public static void addWidgetError(Context c, String error) {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("widgeterror");
		strBuff.append(separator);
		strBuff.append(error);
		appendMsg(c, strBuff);
	}
	/**
	 * 统计数据文件大小
	 * 
	 * @param c
	 * @return
	 */
	private long checkDataSize(Context c) {
		// Uses available() on a freshly opened stream as the file size. It returns 0 when the file
		// is missing or cannot be opened, and onReceive treats that as nothing to send.
		long result = 0;
		try {
			FileInputStream in = c.openFileInput(fileName);;
			if (in != null) {
				result = in.available();
				in.close();
			}
		} catch(Exception e) {
		} 
		return result;
	}

	/**
	 * Reads the file with a single read sized by available(). It returns null for a missing or
	 * empty file, and run() then skips the upload.
	 */
	private byte[] readFile(Context c) {
		byte[] result = (byte[]) null;
		try {
			FileInputStream in = c.openFileInput(fileName);;
			if (in != null) {
				if (0 < in.available()) {
					result = new byte[in.available()];
					in.read(result, 0, in.available());
				}
				in.close();
			}
		} catch(Exception e) {
		} 
		return result;
	}

	private static void saveFile(Context c) {
		if (c == null || buffer == null || buffer.length() == 0) {
			return;
		}
		// The buffer is taken and cleared before the space check and the write. If either fails,
		// the pending text is dropped rather than kept for a retry.
		String data = buffer.toString();
		buffer.setLength(0);
		try {
			File fp = Environment.getDataDirectory();
			if (fp != null) {
				StatFs stat = new StatFs(fp.getPath());
				if (stat != null) {
					long blockSize = stat.getBlockSize();
					long availableBlocks = stat.getAvailableBlocks();
					long datasize = blockSize * availableBlocks;
					// Free space on the data partition must exceed the text length plus 5 KB. For
					// example, 1000 free blocks of 4096 bytes give 4096000 bytes, so text up to
					// 4090880 characters is written.
					if (data.length() + 5 * 1024 > datasize) {
						return;
					}
				}
			}

			// MODE_APPEND keeps earlier records until a successful upload deletes the file.
			FileOutputStream out = c.openFileOutput(fileName, Context.MODE_APPEND);
			if (out != null) {
				out.write(data.getBytes());
				out.close();
			}
		} catch(Exception e) {
		} 
	}

	private static String getImsi(Context c) {
		// This fallback of fifteen zeros is used when there is no context or when the telephony
		// service reports no subscriber ID.
		String imsi = "000000000000000";
		if (c != null) {
			TelephonyManager  mTelephonyMgr = (TelephonyManager)  c.getSystemService(Context.TELEPHONY_SERVICE); 
			if (mTelephonyMgr.getSubscriberId() != null) {
				imsi = mTelephonyMgr.getSubscriberId();
			}
		}
		return imsi;
	}

	@Override
	public void onReceive(Context c, Intent arg1) {
		//	网络连接检测
		if (server == null || server.length() == 0) {
			return;
		}
		if (appStarted) {
			return;
		}
		// The cheap checks run first: a missing server or a running app stops the receiver before
		// any file or network access.
		if (0 < checkDataSize(c)) {
			//	检测数据存在
			ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isAvailable()) {
					// Only non-mobile connections, such as Wi-Fi, start an upload; mobile data
					// never does.
					if (netInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
						//	非移动网络才允许上传
						uploadStat(c);
					}
				}
			}
		}
	}

	/**
	 * Each qualifying broadcast creates its own Timer. The task keeps a reference to it so run()
	 * can cancel it and end that timer thread.
	 */
	private void uploadStat(Context c) {
		UploadTask upTask = new UploadTask(c);
		Timer timer = new Timer();
		upTask.timer = timer;
		// 0x2710 ms is 10000 ms, so the upload starts ten seconds after the broadcast.
		timer.schedule(upTask, 0x2710);
	}

	class UploadTask extends TimerTask {
		private Context tmpContext = null;
		private Timer timer = null;

		public UploadTask(Context tmpContext) {
			super();
			this.tmpContext = tmpContext;
		}

		//	发布上传
		private boolean upload(byte[] buffer, int length) {
			boolean result = false;
			try {
				if (server == null || 6 > server.length()) {
					return result;
				}
				FlowCount fc = FlowCount.getInstance();
				HttpClient httpclient = new DefaultHttpClient();
				String url = server;
				if (fc != null) {
					// netStart and netFinish bracket the request on the FlowCount instance;
					// netFinish is reached only after a response has arrived.
					fc.netStart(url, false, true);
				}
				HttpPost httppost = new HttpPost(url);
				httppost.addHeader("Content-Type", "application/octet-stream");
				byte[] data = new byte[length];
				System.arraycopy(buffer, 0, data, 0, length);
				ByteArrayEntity e = new ByteArrayEntity(data);
				httppost.setEntity(e);
				HttpResponse response = httpclient.execute(httppost);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = true;
				}
				httpclient.getConnectionManager().shutdown();
				if (fc != null) {
					fc.netFinish(url);
				}
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		public void run() {
			// Gives the timer thread a Looper. Looper.prepare throws if called twice on one
			// thread, which does not happen here because each task runs on its own new Timer
			// thread.
			Looper.prepare();
			if (timer != null) {
				timer.cancel();
			}
			// appStarted is checked again because the app may have started during the ten-second
			// delay.
			if (!appStarted) {
				if (server == null || server.length() == 0) {
					return;
				}
				byte[] buffer = readFile(tmpContext);
				if (buffer != null && 0 < buffer.length) {
					if (upload(buffer, buffer.length)) {
						// The file is deleted only after a 200 reply, so a failed upload leaves it
						// in place for a later broadcast.
						tmpContext.deleteFile(fileName);
					}
				}
			}
		}
	}
}
