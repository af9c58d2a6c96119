/*
 * Measures how many bytes the app sends and receives, split into Wi-Fi and mobile, for each named
 * network request, and uploads the results to a configured server as a binary record. netStart
 * takes a counter snapshot for a URL and netFinish takes another, turns the difference into bytes,
 * takes off traffic already credited to overlapping requests, and adds the result under the
 * current date and hour through addData. constructData serializes that date→URL→hour tree, upload
 * posts it, and saveFile keeps failed or leftover records as private files. A one-shot timer task
 * later posts those files, and separate running totals are updated by updateTotalCount whenever a
 * broadcast arrives.
 */
package com.evleria.flowcount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Instances share their counters, connectivity service and last snapshot through static fields, so
 * a receiver built with the no-argument constructor reads the state that a fully constructed
 * instance set up in Init.
 */
public class FlowCount extends BroadcastReceiver {
	/**
	 * Network type codes used by addData and lastNetType; the mobile code is chosen only when the
	 * active network is available and is not Wi-Fi, otherwise Wi-Fi is assumed.
	 */
	public final static int FLOWCOUNT_NETTYPE_MOBILE = 0;
	public final static int FLOWCOUNT_NETTYPE_WIFI = 1;
	
	/**
	 * Its length byte and characters are written into every record header, right after the
	 * FLOWDATA tag.
	 */
	final private String protocal_version = "1.0";		//上传协议的版本
	/**
	 * Written into each record header as a single byte; the four-argument constructor overwrites
	 * it for all instances.
	 */
	private static int sys_version = Build.VERSION.SDK_INT;		//操作系统的版本
	/**
	 * Running totals shown by the getTotal getters; null before Init and after freeData, which is
	 * why onReceive checks it.
	 */
	private static FlowRecord totalCount = null;
	/**
	 * Counter snapshot from the previous updateTotalCount, used as the baseline for the next
	 * delta.
	 */
	private static FlowRecord lastRecord = null;
	/**
	 * Network type in effect since the last snapshot; the next delta is credited to this type, not
	 * to the type found afterwards.
	 */
	private static int lastNetType = FlowCount.FLOWCOUNT_NETTYPE_WIFI;
	/**
	 * Set in Init and then used by netFinish, UpTask and updateTotalCount to find the active
	 * network.
	 */
	private static ConnectivityManager cm = null;
	/**
	 * Both constructors set this to the app's own uid, which is used for the per-app TrafficStats
	 * counters.
	 */
	private static int uid = 0;
	/**
	 * Published at the end of the four-argument constructor and cleared by freeData.
	 */
	private static FlowCount instance = null;

	
	/**
	 * Snapshot of cumulative byte counters. The four network fields are filled from TrafficStats
	 * or from the proc file, and the two app fields only from TrafficStats.
	 */
	class FlowRecord {
		long wifiSent = 0;
		long wifiReceived = 0;
		long mobileSent = 0;
		long mobileReceived = 0;
		
		long appRxBytes = 0;
		long appTxBytes = 0;
		
		/**
		 * Clears only the four network counters and leaves appRxBytes and appTxBytes as they were.
		 */
		public void reset() {
			wifiSent = 0;
			wifiReceived = 0;
			mobileSent = 0;
			mobileReceived = 0;
		}
	};
	
	/**
	 * An open measurement created by netStart. startData is the snapshot taken at start, and
	 * reduseData collects bytes from other measurements that finished while this one was open, so
	 * that overlapping requests are not counted twice when this one finishes.
	 */
	class UrlCountData {
		String url = null;
		boolean bInnerApp = false;
		boolean bManual = false;	//是否为手动操作
		/**
		 * Set only by netStart, and only for the URL "getVideo"; netFinish then also adds the
		 * bytes to totalCount.
		 */
		boolean bAddToTotal = false;	//是否要统计到总流量中
		FlowRecord startData;	//开始的数据记录
		FlowRecord reduseData;	//需要减掉的记录

		public UrlCountData(String url, boolean bManual, boolean bInnerApp) {
			this.url = url;
			this.bManual = bManual;
			this.bInnerApp = bInnerApp;
			this.startData = new FlowRecord();
			this.reduseData = new FlowRecord();
		}
	};
	
	/**
	 * Sends the record files that saveFile left behind. Init schedules it once, so each instance
	 * runs it a single time, 60 seconds after construction.
	 */
	class UpTask extends TimerTask {

		@Override
		public void run() {
			// Without a server address there is nothing to send, and the files stay on disk.
			if(null == statUrl || 0 == statUrl.length()) {
				return;
			}
			//do up data
			String [] filelist = context.fileList();
			if(null == filelist || 0 >= filelist.length) {
				return;
			}
			// With no available network the task returns before any attempt; otherwise the network
			// type decides which counters the upload's own traffic is charged to.
			NetworkInfo info = cm.getActiveNetworkInfo();
			int netType = FLOWCOUNT_NETTYPE_WIFI;
			if(null == info || !info.isAvailable()) {
				return;
			}
			if(ConnectivityManager.TYPE_WIFI != info.getType()) {
				netType = FLOWCOUNT_NETTYPE_MOBILE;
			} 
			
			for(int i = 0; i < filelist.length; ++i) {
				// Only names with the flowcount prefix are taken, which are the names saveFile
				// creates; other app files are left alone.
				if(null != filelist[i] && filelist[i].startsWith("flowcount")) {
					byte [] updata = readFile(filelist[i]);	
					if(null == updata || 0 >= updata.length) {
						continue;
					}
					// Each file's bytes are posted exactly as stored; a file whose upload fails is
					// not deleted and stays on disk.
					boolean bUpOk = upload(updata, updata.length);
					if(bUpOk) {
						// Locks the same monitor as addData and freeData. freeData nulls context
						// and data, so checking them inside the lock stops the task from using
						// them after the instance has been released.
						synchronized(FlowCount.this) {
							if(null == context || null == data) {
								break;
							}
							//本次流量不计入总流量
							addData(statUrl, netType, updata.length + statUrl.length(), 0, false);
							context.deleteFile(filelist[i]);
						}
					}						
				}	
			}
			filelist = null;
			
		}
		
	}
	/**
	 * Created in Init and cancelled in freeData, which also drops a task that has not run yet.
	 */
	private Timer tt;
	/**
	 * Keyed by the local date formatted as yyyy-MM-dd. Each value holds a map from URL to per-hour
	 * entries, and constructData serializes the tree in that order.
	 */
	private Map <String, FlowCountDateData> data = null;		//数据
	/**
	 * Kept in start order; netFinish depends on this order to decide how overlap is charged to the
	 * other open entries.
	 */
	private ArrayList<UrlCountData> urlList = null;	//记录开始的流量数据列表
	private Context context = null;		//应用程序上下文
	
	//读Android系统流量状态文件
	private String DEV_FILE = "/proc/self/net/dev";
	
	//服务器地址
	private String statUrl;
	/**
	 * When true, which is the default, freeData uploads pending data before saving what is left.
	 */
	private boolean bUploadOnFree;

	/**
	 * Filled from the TelephonyManager subscriber ID when one is available.
	 */
	private String imsi = null;			//用户ID
	private String app_name = null;		//应用程序名称
	private String app_version = null;	//应用程序版本
	
	/**
	 * Baseline for the device-wide deltas in each record header; constructData replaces it with
	 * its own snapshot every time it serializes.
	 */
	private FlowRecord startRecord;
	/**
	 * True when the API level is at least 8 and TrafficStats reports the app's received bytes as
	 * something other than -1. It chooses between TrafficStats and the proc file for every
	 * snapshot.
	 */
	private boolean bTrafficStat = false;

	/**
	 * Counts finished measurements; freeData serializes and saves data only when it is above zero.
	 */
	private int statCount = 0;
	
	/**
	 * Does not set a context and does not call Init, so this instance has no data map or timer of
	 * its own. Its onReceive relies on the static totalCount, lastRecord and cm that an Init-ed
	 * instance already created.
	 */
	public FlowCount() {
		super();
		
		this.data = null;
		this.urlList = null;
		this.context = null;
		this.DEV_FILE = "/proc/self/net/dev";
		this.imsi = null;
		this.app_name = null;
		this.app_version = null;
		this.bUploadOnFree = true;
		this.bTrafficStat = false;
		this.statCount = 0;
		this.statUrl = null;
		
		uid = android.os.Process.myUid();
		this.startRecord = null;
		
		if(8 <= sys_version) {	//max api level >= 8, this method has been added 
			if(-1 != TrafficStats.getUidRxBytes(uid)) {	//not supported = -1
				this.bTrafficStat = true;
			}
		}
	}
	
	/**
	 * The main constructor. Init calls getSystemService on the stored context, so a non-null
	 * context is required here, and the static sys_version is overwritten for every instance.
	 */
	public FlowCount(Context context, int sys_version, String app_name, String app_version) {
		super();
		
		this.data = null;
		this.urlList = null;
		this.context = null;
		this.DEV_FILE = "/proc/self/net/dev";
		this.imsi = null;
		this.app_name = null;
		this.app_version = null;
		this.bUploadOnFree = true;
		this.bTrafficStat = false;
		this.statCount = 0;
		this.statUrl = null;
		
		uid = android.os.Process.myUid();
		this.startRecord = null;		
		
		this.context = context;
		
		if(null != context) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// When no subscriber ID is available, imsi stays null and constructData writes a
			// placeholder in the header instead.
			if(null != tm.getSubscriberId()) {
				this.imsi = tm.getSubscriberId();
			}		
		}
		
		FlowCount.sys_version = sys_version;
		this.app_name = app_name;
		this.app_version = app_version;
		
		if(8 <= FlowCount.sys_version) {	//max api level >= 8, this method has been added 
			if(-1 != TrafficStats.getUidRxBytes(uid)) {	//not supported = -1
				this.bTrafficStat = true;
			}
		}		
		
		// Init must finish before the instance is published, so that getInstance never returns an
		// object without its maps and timer.
		this.Init();
	
		instance = this;
	}

	public static FlowCount getInstance() {
		return instance;
	}
	
	//删除本地所有缓存文件
	public void deleteAll() {
		String [] filelist = context.fileList();
		if(null != filelist && 0 < filelist.length) {
			for(int i = 0; i < filelist.length; ++i) {
				if(null != filelist[i] && filelist[i].startsWith("flowcount")) {
					context.deleteFile(filelist[i]);
				}	
			}
			filelist = null;
		}
	}
	
	/**
	 * Creates the empty tree and the list of open entries, takes the baseline snapshot, resets the
	 * totals, detects the starting network type and schedules the one-shot upload task.
	 */
	private void Init() {
		
		this.data = new HashMap <String, FlowCountDateData> ();
		this.urlList = new ArrayList<UrlCountData>();
        
		cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.startRecord = new FlowRecord();
		getSysRecord(this.startRecord);	//get the start system record
		// startRecord and lastRecord start as the same object. Both are later replaced by new
		// snapshots and never changed in place, so replacing one does not affect the other.
		lastRecord = this.startRecord;
		
		totalCount = new FlowRecord();
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When the network is unavailable or is Wi-Fi, lastNetType keeps its earlier static value.
		if(null != info && info.isAvailable() && ConnectivityManager.TYPE_WIFI != info.getType()) {
			lastNetType = FLOWCOUNT_NETTYPE_MOBILE;
		}
		
		//创建定时器
		final FlowCount.UpTask upTask = new FlowCount.UpTask();
		tt = new Timer();
		// schedule with only a delay runs the task exactly once.
		tt.schedule(upTask, 60000);	//60s后启动
		
	}
	
	/**
	 * Moves lastRecord forward to now and then zeroes the totals, so the getters report only
	 * traffic from this call onward.
	 */
	public void onAppStart() {
		this.updateTotalCount();
		totalCount.mobileReceived = totalCount.mobileSent = totalCount.wifiReceived = totalCount.wifiSent = 0;
	}
	
	//释放流量统计相关的系统资源
	public synchronized void freeData() {		
		//在没网络请求时才允许此操作
		this.netCancel();
		//是否要上传数据
		if(this.statCount > 0) {
			if(bUploadOnFree && null != this.statUrl && this.statUrl.length() > 0) {
				//上传日志
				netStart(this.statUrl, false, true);
				uploadData(true);
				netFinish(this.statUrl);
			}
			// dataSize gives an upper bound for what constructData writes. When the tree is empty,
			// constructData returns 0 and saveFile writes nothing.
			byte [] data = new byte[dataSize()];
			int size = constructData(data, true);	//构造数据
			this.saveFile(data, size);			//保存数据到文件中
		}
		
		//清空数据
		clearData(true);
		
		if(data != null) {
			data.clear();
			data = null;
		}
		if(urlList != null) {
			urlList.clear();
			this.urlList = null;
		}	
		
		if(null != tt) {
			tt.cancel();
			tt = null;
		}
		// With totalCount null, onReceive stops updating; getInstance returns null from here on.
		totalCount = null;
		this.context = null;
		instance = null;
	}
	
	/**
	 * Prunes the date→URL→hour tree bottom-up. With bAll every hour goes, otherwise only hours
	 * that constructData marked toRemove. URLs left without hours and dates left without URLs are
	 * then removed. Keys are collected first and removed after each loop, because removing from a
	 * HashMap while iterating its keySet would throw ConcurrentModificationException.
	 */
	private void clearData(boolean bAll)
	{
		Iterator<String> diter = this.data.keySet().iterator();
		ArrayList<String> removeList = new ArrayList<String> ();
		while(diter.hasNext()) {
			String date = diter.next();
			FlowCountDateData item = this.data.get(date);
			if(null != item) {
				if(item.data.size() > 0) {
					Iterator<String>uiter = item.data.keySet().iterator();
					ArrayList<String> removeurlList = new ArrayList<String> ();
					while(uiter.hasNext()) {
						String url = uiter.next();
						FlowCountUrlData utmp = item.data.get(url);
						if(null != utmp) {
							if(utmp.data.size() > 0) {
								Iterator<Integer> hiter = utmp.data.keySet().iterator();
								ArrayList<Integer> removehourlist = new ArrayList<Integer>();
								while(hiter.hasNext()) {
									int hour = hiter.next();
									FlowCountHourData hitem = utmp.data.get(hour);
									if(null != hitem) {
										if(bAll || hitem.toRemove) {
											removehourlist.add(hour);
										}
									}
								}
								for(int i = 0; i < removehourlist.size(); ++i) {
									utmp.data.remove(removehourlist.get(i));
								}
								removehourlist.clear();
							}
							if(utmp.data.size() == 0) {
								removeurlList.add(url);
							}
						}
					}
					//删除URL项
					for(int i = 0; i < removeurlList.size(); ++i) {
						item.data.remove(removeurlList.get(i));
					}
					removeurlList.clear();
				}
				if(item.data.size() == 0) {
					removeList.add(date);
				}
			}
		}
		
		//删除日期数据
		for(int i = 0; i < removeList.size(); ++i) {
			data.remove(removeList.get(i));
		}
		removeList.clear();		
	
	}
	
	/**
	 * upload refuses addresses shorter than 6 characters, and UpTask does nothing while this is
	 * null or empty.
	 */
	public void setServer(String url) {
		this.statUrl = url;
	}
	
	public void setUploadOnFree(boolean bUpload) {
		this.bUploadOnFree = bUpload;
	}
	
    //保存当前数据到文件中
    private void saveFile(byte [] data, int size) {
        if (0 == size) {
            return ;
        }
    	try {
    		String str = "flowcount" + System.currentTimeMillis() + ".dat";
	        FileOutputStream fos = this.context.openFileOutput(str, Context.MODE_PRIVATE);
	        if(null != fos) {
	            fos.write(data, 0, size);
	            fos.close();
	        }
    	}catch(Exception e) {
    	}
    }
 
    //读取大部分文件到内存中
    private byte[] readFile(String filename) {
    	byte [] data = null;
    	try {
    		FileInputStream fis = this.context.openFileInput(filename);
	        if(null != fis) {
	            if(fis.available() > 0) {
	                data = new byte[fis.available()];
	                fis.read(data, 0, fis.available());
	                fis.close();
	            }
	        }
    	}catch(Exception e) {
    	}
        return data;
    }
 
    /**
     * Removes the query part, so "list/items?page=2" becomes "list/items"; null, or a URL without
     * '?', is returned unchanged.
     */
    private String cutUrl(String url) {
    	String tmp = url;
    	if(!(null != url && -1 != url.indexOf('?'))) {
    		return url;
    	}
    	
    	tmp = url.substring(0, url.indexOf('?'));
    	return tmp;
    }
    
    //网络流量统计开始
    public void netStart(String url, boolean bManual, boolean bInnerApp) {
    	this.netStop(url);		//清空相同url名称的开始记录
    	if(this.urlList != null) {
    		UrlCountData item = new UrlCountData(url, bManual, bInnerApp);
    		this.urlList.add(item);
    		if(url.equals("getVideo")) {
    			item.bAddToTotal = true;
    		}
			getSysRecord(item.startData);
    	}
    }
    
    /**
     * Returns the index of the first open entry with an equal URL, or -1 if there is none.
     */
    private int getUrlIndex(String url) {
    	int curID = -1;
    	if(null != this.urlList && this.urlList.size() > 0) {
			for(int i = 0; i < this.urlList.size(); ++i) {
				UrlCountData tmp = this.urlList.get(i);
				if(null != tmp && tmp.url.equals(url)) {
					//开始计算
					curID = i;
					break;
				}	
			}
    	}
    	return curID;
    }
    
    //网络流量统计结束
    public void netFinish(String url) {
    	UrlCountData tmp = null;
    	int curID = this.getUrlIndex(url);
		if(curID >= 0 && null != this.urlList) {
			tmp = this.urlList.get(curID);
		}
    	
    	if(null != tmp) {
    		int netType = FLOWCOUNT_NETTYPE_WIFI;
    		//get current network type
    		
    		NetworkInfo info = cm.getActiveNetworkInfo();
    		// The whole measurement is credited to the network type found at finish, even if the
    		// network changed while the request was open.
    		if(null != info && info.isAvailable() && ConnectivityManager.TYPE_WIFI != info.getType()) {
    			netType = FLOWCOUNT_NETTYPE_MOBILE;
    		} 
    		
    		long mobileReceived = 0;
    		long mobileSent = 0;
    		long wifiReceived = 0;
    		long wifiSent = 0;
    		
    		//calc
      		FlowRecord stopData = new FlowRecord();
    		getSysRecord(stopData);
    			
    		boolean bUseTotal = true;
    		// The per-app uid counters are used only when TrafficStats works and the request is
    		// marked as in-app; all other requests use the device-wide counters.
    		if(bTrafficStat && tmp.bInnerApp) {
    			bUseTotal = false;
    		}
   			// The uid path takes the plain difference, with no handling for a counter that went
   			// down.
   			if(!bUseTotal) {
    			long up = stopData.appTxBytes - tmp.startData.appTxBytes;
    			long down = stopData.appRxBytes - tmp.startData.appRxBytes;
    			if(FlowCount.FLOWCOUNT_NETTYPE_WIFI == netType) {
    				wifiReceived = down;
    				wifiSent = up;
    			}else {
    				mobileReceived = down;
    				mobileSent = up;    				
    			}
    		}else {
        		if(FlowCount.FLOWCOUNT_NETTYPE_WIFI == netType) {
        			// A stop value below the start value is taken to mean the counters were reset,
        			// and the stop value itself is used. For example, start 1000 and stop 300
        			// counts 300.
        			if(stopData.wifiReceived >= tmp.startData.wifiReceived) {
        				wifiReceived = stopData.wifiReceived - tmp.startData.wifiReceived;
        			}else {	//reset
        				wifiReceived = stopData.wifiReceived;
        			}
        			if(stopData.wifiSent >= tmp.startData.wifiSent) {
        				wifiSent = stopData.wifiSent - tmp.startData.wifiSent;
        			}else {	//reset
            			wifiSent = stopData.wifiSent;
        			}
        		}else { 
        			if(stopData.mobileReceived >= tmp.startData.mobileReceived) {
        				mobileReceived = stopData.mobileReceived - tmp.startData.mobileReceived;
        			}else {	//reset
        				mobileReceived = stopData.mobileReceived;
        			}
        			if(stopData.mobileSent >= tmp.startData.mobileSent) {
        				mobileSent = stopData.mobileSent - tmp.startData.mobileSent;
        			}else {	//reset
        				mobileSent = stopData.mobileSent;
        			}
        		}
    		}
    		
    		// Example: a request starts with wifiReceived at 1000 and finishes at 5000, giving
    		// 4000. If a nested request finished in between and added 1500 to this entry's
    		// reduseData, 2500 is recorded.
    		mobileReceived -= tmp.reduseData.mobileReceived;
    		mobileSent -= tmp.reduseData.mobileSent;
    		wifiReceived -= tmp.reduseData.wifiReceived;
    		wifiSent -= tmp.reduseData.wifiSent;
    		
    		// Overlap can be larger than the measured delta, so each value is clamped at zero
    		// rather than recorded as negative.
    		if(0 > mobileReceived) {
    			mobileReceived = 0;
    		}
    		if(0 > mobileSent) {
    			mobileSent = 0;
    		}
    		if(0 > wifiReceived) {
    			wifiReceived = 0;
    		}
    		if(0 > wifiSent) {
    			wifiSent = 0;
    		}
 
    		//去掉问号后的参数
    		String newUrl = cutUrl(url);	
    		
    		// Only the pair for the current network type is recorded, and nothing is recorded when
    		// that pair adds up to zero.
    		if(FlowCount.FLOWCOUNT_NETTYPE_WIFI == netType) {
    			if(0 < wifiSent + wifiReceived) {
    				addData(newUrl, FLOWCOUNT_NETTYPE_WIFI, wifiSent, wifiReceived, tmp.bManual);
    			}
    		}else {
    			if(0 < mobileSent + mobileReceived) {
    				addData(newUrl, FLOWCOUNT_NETTYPE_MOBILE, mobileSent, mobileReceived, tmp.bManual);
    			}
    		}
    		
    		// Only getVideo measurements that are not in-app, on devices with TrafficStats, also
    		// add to the running totals.
    		if(tmp.bAddToTotal && this.bTrafficStat && !tmp.bInnerApp) {	
    			this.totalCount.wifiReceived += wifiReceived;
    			this.totalCount.wifiSent += wifiSent;
    			this.totalCount.mobileReceived += mobileReceived;
    			this.totalCount.mobileSent += mobileSent;
    		}
       		
    		// Index of the finishing entry, which is still in the list. Entries before it started
    		// earlier and spanned this whole request, so they get its final net bytes. Entries
    		// after it started later, so all device traffic they have seen so far happened while
    		// this one was open, and that growth since their own start is added.
    		curID = this.getUrlIndex(url);
    		//calc reduse data
    		
    		for(int i = 0; i < curID; ++i) {
    			UrlCountData utmp = urlList.get(i);
    			if(null != utmp) {
    				utmp.reduseData.mobileReceived += mobileReceived;
    				utmp.reduseData.mobileSent += mobileSent;
    				utmp.reduseData.wifiReceived += wifiReceived;
    				utmp.reduseData.wifiSent += wifiSent;
    			}
    		}
    		for(int j = curID + 1; j < urlList.size(); ++j) {
    			UrlCountData utmp = urlList.get(j);
    			if(null != utmp) {
    				utmp.reduseData.mobileReceived += stopData.mobileReceived - utmp.startData.mobileReceived;
    				utmp.reduseData.mobileSent += stopData.mobileSent - utmp.startData.mobileSent;
    				utmp.reduseData.wifiReceived += stopData.wifiReceived - utmp.startData.wifiReceived;
    				utmp.reduseData.wifiSent += stopData.wifiSent - utmp.startData.wifiSent;	
    			}
    		}
    		
    		statCount++;
    	}
    	// Removes the finished entry, so a second netFinish for the same URL records nothing.
    	netStop(url);
    }
    
    /**
     * Drops every open measurement without recording any bytes.
     */
    private void netCancel() {
    	if(null != this.urlList) {
    		this.urlList.clear();
    	}
    }
    
    /**
     * Drops one open measurement without recording anything; other open entries keep their
     * reduseData.
     */
    public void netCancel(String url) {
    	this.netStop(url);
    }
    
    /**
     * Removes only the first entry with an equal URL, which is enough because netStart never
     * leaves two entries with the same URL.
     */
    private void netStop(String url) {
    	if(null != this.urlList && this.urlList.size() > 0) {	
			for(int i = 0; i < this.urlList.size(); ++i) {
				UrlCountData tmp = this.urlList.get(i);
				if(null != tmp && tmp.url.equals(url)) {
					this.urlList.remove(i);
					return;
				}	
			}
    	}
    }

    /**
     * Calls with zero in both directions are ignored. Otherwise the bytes go into the bucket for
     * today's local date, created on first use, and are handed to that bucket together with the
     * URL and the current local hour. The method is synchronized, like UpTask's block, because the
     * timer thread also calls it.
     */
    public synchronized void addData(String url, int netType, long upCount, long downCount, boolean bManualClick) {
    	if(0 != upCount || 0 != downCount) {
    		FlowCountDateData item = null;
    		//check if date exist
    		Date date = new Date();
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    		String curDate  = sdf.format(date);
    		if(this.data.containsKey(curDate)) {
    			item = this.data.get(curDate);
    		}else {
    			item = new FlowCountDateData();
    			item.date = curDate;
    			this.data.put(curDate, item);
    		}
    		
    		if(null != item) {
    			//get the current hour
    			int curHour  = date.getHours();
    			//add to item
    			item.addData(url, curHour, netType, upCount, downCount, bManualClick);
    		}
    	}
    }
   
    //手动调用，强制上传
    public void uploadData() {
    	if(null != this.statUrl) {
    		netStart(statUrl, false, true);
			uploadData(false);
			netFinish(statUrl);   			
    	}
    }
    
    //重试，上传3次，如果还不成则保存到本地 
    private synchronized void uploadData(boolean bAllData) {
    	byte [] data = new byte[dataSize()];
    	int size = constructData(data, bAllData);
    	if(size > 0) {
    		//clear data
    		clearData(false);
    		boolean success = false;
	    	int count = 0;
	        while(count < 3) {
	        	if(upload(data, size)) {
	        		success = true;
	        		break;
	        	}
	            count ++;
	        }
	    
	        if(!success) {
	        	saveFile(data, size);
	        }
    	}
    	data = null;
    }
    
    //上传数据
    private boolean upload(byte [] data, int size) {
    	boolean bResult = false;
    	try {
			if(null == this.statUrl || 6 > this.statUrl.length()) {
				return bResult;
			}
	        HttpClient httpclient = new DefaultHttpClient();

	        String uri = this.statUrl;
	 
	        HttpPost httppost = new HttpPost(uri);
	        httppost.addHeader("Content-Type", "application/octet-stream");
	        // Only the first size bytes of the buffer are sent.
	        byte [] senddata = new byte[size];
	        System.arraycopy(data, 0, senddata, 0, size);
	        ByteArrayEntity byteEntity = new ByteArrayEntity(senddata);
	        httppost.setEntity(byteEntity);

	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        
	        int retcode = response.getStatusLine().getStatusCode();
	        // When HttpClient instance is no longer needed,
	        // shut down the connection manager to ensure
	        // immediate deallocation of all system resources
	        httpclient.getConnectionManager().shutdown();
	        if(200 == retcode) {
	        	bResult = true;
	        }
    	}catch(Exception e) {
    		bResult = false;
    	}
        return bResult;
    }
    
    /**
     * Upper bound for the buffer that constructData fills: a 10 KiB base that covers the header,
     * plus 5 bytes per date, 3 plus the URL length per URL and 21 bytes per hour. Example: one
     * date with "getVideo" and two hours gives 10240 + 5 + 11 + 42 = 10298.
     */
    private int dataSize() {
    	int size = 10*1024;
    	Iterator<String> diter = this.data.keySet().iterator();
    	while(diter.hasNext()) {
    		FlowCountDateData item = this.data.get(diter.next());
    		if(null != item) {
    			size += 5;
    			Iterator<String> uiter = item.data.keySet().iterator();
    			while(uiter.hasNext()) {
    				FlowCountUrlData utmp = item.data.get(uiter.next());
    				if(null != utmp) {
    					size += 3 + (null != utmp.url ? utmp.url.length() : 0) + 21 * utmp.data.size();
    				}
    			}
    		}
    	}
    	return size;
    }
    
    /**
     * Writes one record and returns its length, or 0 when the tree is empty. Strings go out as a
     * length byte and then the low byte of each character. Counters are written as 4 bytes,
     * big-endian, so only their low 32 bits are kept. Single-byte counts keep only the low 8 bits,
     * so 300 dates would be written as 44.
     */
    private int constructData(byte [] data, boolean bAllData) {
    	int index = 0;
    	if(this.data.size() == 0) {
    		return index;
    	}   
    	
    	if(null != data) {
    		String strHead = "FLOWDATA";	//操作类型
    		int i = 0;
    		while(i < strHead.length()) {
    			data[index++] = (byte)strHead.charAt(i);
    			i++;
    		}
    		
    		data[index++] = (byte)protocal_version.length();
    		for(i = 0; i < protocal_version.length(); ++i) { 
    			data[index++] = (byte)protocal_version.charAt(i);
    		}
    		
    		data[index++] = (byte)sys_version;
    		
    		// An empty name is replaced on the field itself, so later records reuse "unknown".
    		if(null == this.app_name || 0 == this.app_name.length()) {
    			this.app_name = "unknown";
    		}
    		data[index++] = (byte)this.app_name.length();
    		for(i = 0; i < this.app_name.length(); ++i) { 
    			data[index++] = (byte)this.app_name.charAt(i);
    		}
    		
    		if(null == this.app_version || 0 == this.app_version.length()) {
    			this.app_version = "unknown";
    		}
    		data[index++] = (byte)this.app_version.length();
    		for(i = 0; i < this.app_version.length(); ++i) { 
    			data[index++] = (byte)this.app_version.charAt(i);
    		}    		
    		if(null == this.imsi || 0 == this.imsi.length()) {
    			this.imsi = "000000000000000";	//unknown user
    		}
    		data[index++] = (byte)this.imsi.length();
    		for(i = 0; i < this.imsi.length(); ++i) {
    			data[index++] = (byte)this.imsi.charAt(i);
    		}
    		
    		//flow statics
    		
    		FlowRecord curRecord = new FlowRecord();
    		getSysRecord(curRecord);
    		long mobileReceived = 0, mobileSent = 0, wifiReceived = 0, wifiSent = 0;
    		// Same reset rule as in netFinish: a current value below the baseline is taken as a
    		// counter reset, and the current value is used.
    		if(curRecord.mobileReceived >= this.startRecord.mobileReceived) {
    			mobileReceived = curRecord.mobileReceived - this.startRecord.mobileReceived;
    		}else {
    			mobileReceived = curRecord.mobileReceived;
    		}
    		if(curRecord.mobileSent >= this.startRecord.mobileSent) {
    			mobileSent = curRecord.mobileSent - this.startRecord.mobileSent;
    		}else {
    			mobileSent = curRecord.mobileSent;
    		}

    		if(curRecord.wifiReceived >= this.startRecord.wifiReceived) {
    			wifiReceived = curRecord.wifiReceived - this.startRecord.wifiReceived;
    		}else {
    			wifiReceived = curRecord.wifiReceived;
    		}
    		if(curRecord.wifiSent >= this.startRecord.wifiSent) {
    			wifiSent = curRecord.wifiSent - this.startRecord.wifiSent;
    		}else {
    			wifiSent = curRecord.wifiSent;
    		}
        		
    		// The four device-wide deltas are written in this order: mobile received, mobile sent,
    		// Wi-Fi received, Wi-Fi sent.
    		data[index++] = (byte)((mobileReceived >> 24)&0xFF);
    		data[index++] = (byte)((mobileReceived >> 16)&0xFF);
    		data[index++] = (byte)((mobileReceived >> 8)&0xFF);
    		data[index++] = (byte)(mobileReceived&0xFF);

    		data[index++] = (byte)((mobileSent >> 24)&0xFF);
    		data[index++] = (byte)((mobileSent >> 16)&0xFF);
    		data[index++] = (byte)((mobileSent >> 8)&0xFF);
    		data[index++] = (byte)(mobileSent&0xFF);

    		data[index++] = (byte)((wifiReceived >> 24)&0xFF);
    		data[index++] = (byte)((wifiReceived >> 16)&0xFF);
    		data[index++] = (byte)((wifiReceived >> 8)&0xFF);
    		data[index++] = (byte)(wifiReceived&0xFF);

    		data[index++] = (byte)((wifiSent >> 24)&0xFF);
    		data[index++] = (byte)((wifiSent >> 16)&0xFF);
    		data[index++] = (byte)((wifiSent >> 8)&0xFF);
    		data[index++] = (byte)(wifiSent&0xFF);
    		
    		//update start record
    		startRecord = curRecord;
    		//get current hour, current hour's data can't up
    		Calendar curTime = Calendar.getInstance();
    		int curHour = curTime.get(Calendar.HOUR_OF_DAY);
    		data[index++] = (byte)this.data.size();
    		Iterator<String> diter = this.data.keySet().iterator();
    		while(diter.hasNext()) {
    			String date = diter.next();
    			FlowCountDateData item = this.data.get(date);
    			if(null != item) {
    				// The key comes from addData's yyyy-MM-dd format, so splitting on '-' yields
    				// year, month and day. The year goes out as 2 bytes and the month and day as
    				// one byte each.
    				String [] sD = item.date.split("-");
    				
    				int year = Integer.parseInt(sD[0]);
    				int month = Integer.parseInt(sD[1]);
    				int day = Integer.parseInt(sD[2]);
    				
    				data[index++] = (byte)((year >> 8) & 0xFF);
    				data[index++] = (byte)(year & 0xFF);
    				data[index++] = (byte)(month & 0xFF);
    				data[index++] = (byte)(day & 0xFF);
    				data[index++] = (byte)item.data.size();
    				
    				if(item.data.size() > 0) {
    					Iterator<String>uiter = item.data.keySet().iterator();
    					while(uiter.hasNext()) {
    						String url = uiter.next();
    						FlowCountUrlData utmp = item.data.get(url);
    						if(null != utmp) {
    							int urlLength = 0;
    							if(null != utmp.url) {
    								urlLength = utmp.url.length();
    							}
    							data[index++] = (byte)((urlLength >> 8) & 0xFF);
    							data[index++] = (byte)(urlLength & 0xFF);
    			    			for(i = 0; i < urlLength; ++i) {
    			    				data[index++] = (byte)utmp.url.charAt(i);
    			    			}
    			    			// The hour count is not known until skipped hours have been passed
    			    			// over, so a byte is reserved here and filled in after the loop.
    			    			// When a URL has no hours, the slot keeps the 0 of the freshly
    			    			// allocated buffer.
    			    			int hourPos = index;
    			    			index++;
    			    			int hourCount = 0;
    			    			if(utmp.data.size() > 0) {
    			    				Iterator<Integer> hiter = utmp.data.keySet().iterator();
    			    				while(hiter.hasNext()) {
    			    					int hour = hiter.next();
    			    					FlowCountHourData hitem = utmp.data.get(hour);
    			    					if(null != hitem) {
    			    						//当天的当前小时数据不上传
    			    						if(!bAllData && year == curTime.get(Calendar.YEAR) && (month) == (curTime.get(Calendar.MONTH)+1) && day == curTime.get(Calendar.DAY_OF_MONTH) && curHour == hitem.hour) {
    			    							continue;
    			    						}
    			    						// Each written hour is flagged toRemove, so that
    			    						// clearData(false) prunes exactly the hours that went
    			    						// into this record.
    			    						hourCount++;	//上传
    			    						data[index++] = (byte) hitem.hour;

    			    			    		// After the hour byte come clickCount, wifiUp,
    			    			    		// wifiDown, mobileUp and mobileDown, each as 4 bytes:
    			    			    		// 21 bytes per hour, matching dataSize.
    			    			    		data[index++] = (byte)((hitem.clickCount >> 24)&0xFF);
    			    			    		data[index++] = (byte)((hitem.clickCount >> 16)&0xFF);
    			    			    		data[index++] = (byte)((hitem.clickCount >> 8)&0xFF);
    			    			    		data[index++] = (byte)(hitem.clickCount&0xFF);
    			    			    		
    			    			    		data[index++] = (byte)((hitem.wifiUp >> 24)&0xFF);
    			    			    		data[index++] = (byte)((hitem.wifiUp >> 16)&0xFF);
    			    			    		data[index++] = (byte)((hitem.wifiUp >> 8)&0xFF);
    			    			    		data[index++] = (byte)(hitem.wifiUp&0xFF);

    			    			    		data[index++] = (byte)((hitem.wifiDown >> 24)&0xFF);
    			    			    		data[index++] = (byte)((hitem.wifiDown >> 16)&0xFF);
    			    			    		data[index++] = (byte)((hitem.wifiDown >> 8)&0xFF);
    			    			    		data[index++] = (byte)(hitem.wifiDown&0xFF);

    			    			    		data[index++] = (byte)((hitem.mobileUp >> 24)&0xFF);
    			    			    		data[index++] = (byte)((hitem.mobileUp >> 16)&0xFF);
    			    			    		data[index++] = (byte)((hitem.mobileUp >> 8)&0xFF);
    			    			    		data[index++] = (byte)(hitem.mobileUp&0xFF);

    			    			    		data[index++] = (byte)((hitem.mobileDown >> 24)&0xFF);
    			    			    		data[index++] = (byte)((hitem.mobileDown >> 16)&0xFF);
    			    			    		data[index++] = (byte)((hitem.mobileDown >> 8)&0xFF);
    			    			    		data[index++] = (byte)(hitem.mobileDown&0xFF);
    			    			    		
    			    			    		//set remove flag
    			    			    		hitem.toRemove = true;
    			    					}
    			    				}
   			    		   			data[hourPos] = (byte) hourCount;
    			    			}			
    						}
    					}
    				}
    			}
    		}
    	}
		return index;
    }

    /**
     * Sums counters from the proc net/dev file. Lines naming rmnet or ppp count as mobile and
     * lines naming wlan or eth count as Wi-Fi. After the colon, the first number is bytes received
     * and the ninth is bytes sent. For example, "wlan0: 1200 10 0 0 0 0 0 0 800 8" adds 1200
     * received and 800 sent. Values are added with +=, so the record has to start at zero.
     */
    private boolean readSysFile(FlowRecord curRecord) {
    	boolean bRes = false;
		try{
			FileReader fstream = new FileReader(DEV_FILE);
			if(null != fstream)	{// Get the object of DataInputStream
				BufferedReader in = new BufferedReader(fstream, 500);
				if(null != in) {
					String line;
					while ((line = in.readLine()) != null)	{
						if(line.indexOf("rmnet") != -1 || line.indexOf("ppp") != -1) {
							// Splitting on single spaces leaves empty strings between runs of
							// spaces, so only non-empty fields are counted toward the first and
							// ninth positions.
							String [] data = line.trim().split(":")[1].trim().split(" ");
							int count = 0;
							for(int i = 0; i < data.length; ++i) {
								if(data[i].length() > 0) {
									if(0 == count) {
										curRecord.mobileReceived += Long.parseLong(data[i]);
									}else if(8 == count) {
										curRecord.mobileSent += Long.parseLong(data[i]);
									}
									count++;
								}
							}
						}else if (line.indexOf("wlan") != -1 || line.indexOf("eth") != -1) {
							String [] data = line.trim().split(":")[1].trim().split(" ");
							int count = 0;
							for(int i = 0; i < data.length; ++i) {
								if(data[i].length() > 0) {
									if(0 == count) {
										curRecord.wifiReceived += Long.parseLong(data[i]);
									} else if(8 == count) {
										curRecord.wifiSent += Long.parseLong(data[i]);
									}
									count++;
								}
							}						
						}
					}
					in.close();
					fstream.close();
					bRes = true;
				}
			}
		}		catch (IOException e)		{ 
			//Catch exception if any
		}
		return bRes;
    }

    /**
     * Mobile counts come straight from TrafficStats, and Wi-Fi is total minus mobile; total
     * received 10000 with mobile 4000 gives 6000 Wi-Fi. If the uid counter reports -1, the proc
     * file is read instead, but the method still returns false.
     */
    private boolean getTrafficStats(FlowRecord curRecord, int uid) {
    	boolean bRes = false;
		if(-1 != TrafficStats.getUidRxBytes(uid)){	//not supported = -1
			curRecord.mobileReceived = TrafficStats.getMobileRxBytes();
			curRecord.mobileSent = TrafficStats.getMobileTxBytes();
    		curRecord.wifiReceived = TrafficStats.getTotalRxBytes() - curRecord.mobileReceived;
    		curRecord.wifiSent = TrafficStats.getTotalTxBytes() - curRecord.mobileSent;
			
			curRecord.appRxBytes = TrafficStats.getUidRxBytes(uid);
			curRecord.appTxBytes = TrafficStats.getUidTxBytes(uid);
			bRes = true;
		}else {	//not support message, consult the sys flow file detail
			readSysFile(curRecord);
		}
		return bRes;
		
    }
    
    /**
     * The source is fixed by bTrafficStat, which is set at construction, so start and stop
     * snapshots always come from the same source.
     */
    private boolean getSysRecord(FlowRecord curRecord) {    
    	boolean bRes = false;
    	
    	if(bTrafficStat) {
    		bRes = getTrafficStats(curRecord, uid);
    	}else {
    		bRes = readSysFile(curRecord);	//read from system file
    	}
    	
    	return bRes;
    }
    
	/**
	 * Any broadcast delivered here adds the traffic since the last snapshot to the totals. Nothing
	 * happens before Init or after freeData.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if(null != totalCount) {
	        this.updateTotalCount();
		}
	}
	
	/**
	 * The delta since lastRecord is credited to lastNetType, the type in effect during that
	 * interval, and the current type is then stored for the next interval. Example: with Wi-Fi,
	 * appRxBytes going from 5000 to 7000 adds 2000 to wifiReceived, and a drop to 1000 is treated
	 * as a reset and adds 1000.
	 */
	public void updateTotalCount() {
        FlowRecord curRecord = new FlowRecord();
        getSysRecord(curRecord);		
		// The per-app counters are used when TrafficStats still reports them; otherwise the
		// device-wide counter for the last type is used.
		if(this.bTrafficStat && -1 != TrafficStats.getUidRxBytes(uid)){
			if(FlowCount.FLOWCOUNT_NETTYPE_WIFI == lastNetType) {
				totalCount.wifiReceived += ((curRecord.appRxBytes >= lastRecord.appRxBytes) ?  
						curRecord.appRxBytes - lastRecord.appRxBytes : curRecord.appRxBytes);
				totalCount.wifiSent += ((curRecord.appTxBytes >= lastRecord.appTxBytes) ?  
						curRecord.appTxBytes - lastRecord.appTxBytes : curRecord.appTxBytes);			
			}else {
				totalCount.mobileReceived += ((curRecord.appRxBytes >= lastRecord.appRxBytes) ?  
						curRecord.appRxBytes - lastRecord.appRxBytes : curRecord.appRxBytes);
				totalCount.mobileSent += ((curRecord.appTxBytes >= lastRecord.appTxBytes) ?  
						curRecord.appTxBytes - lastRecord.appTxBytes : curRecord.appTxBytes);
			}
		}else {
			if(FlowCount.FLOWCOUNT_NETTYPE_WIFI == lastNetType) {
				totalCount.wifiReceived += ((curRecord.wifiReceived >= lastRecord.wifiReceived) ?  
						curRecord.wifiReceived - lastRecord.wifiReceived : curRecord.wifiReceived);
				totalCount.wifiSent += ((curRecord.wifiSent >= lastRecord.wifiSent) ?  
						curRecord.wifiSent - lastRecord.wifiSent : curRecord.wifiSent);
			}else {
				totalCount.mobileReceived += ((curRecord.mobileReceived >= lastRecord.mobileReceived) ?  
						curRecord.mobileReceived - lastRecord.mobileReceived : curRecord.mobileReceived);
				totalCount.mobileSent += ((curRecord.mobileSent >= lastRecord.mobileSent) ?  
						curRecord.mobileSent - lastRecord.mobileSent : curRecord.mobileSent);
			}			
		}	
		//record the last bytes
	    lastRecord = curRecord;
	    //update net type
        int curNetType = FlowCount.FLOWCOUNT_NETTYPE_WIFI;
		NetworkInfo info = cm.getActiveNetworkInfo();
        if(null != info && info.isAvailable() && ConnectivityManager.TYPE_WIFI != info.getType()) {
        	curNetType = FlowCount.FLOWCOUNT_NETTYPE_MOBILE;
        }
        lastNetType = curNetType;
	}
	
	/**
	 * These getters read the static totals, which count from Init or the last onAppStart, plus any
	 * getVideo additions from netFinish.
	 */
	public long getTotalWifiUp() {
		return totalCount.wifiSent;
	}
	
	public long getTotalWifiDown() {
		return totalCount.wifiReceived;
	}
	
	public long getTotalMobileUp() {
		return totalCount.mobileSent;
	}
	
	public long getTotalMobileDown() {
		return totalCount.mobileReceived;
	}
}
