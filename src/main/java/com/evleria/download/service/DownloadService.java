/*
 * Checks a remote server for a newer build of an app, downloads the package to external storage
 * and then opens the system package installer. checkUpdate builds an XML request and posts it,
 * first with HttpClient and then with HttpURLConnection if that fails. The parsed reply is kept in
 * the static m_info, and the method then starts a prompt or message activity.
 * downloadUpdate(String) checks the URL against m_info and checks the storage, then
 * downloadUpdate(UpdateInfo) starts a DownloadThread that resumes with a Range header and sends
 * progress to bound clients and to a notification. checkUpdate must run first, because every
 * download path reads m_info.
 */
package com.evleria.download.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.evleria.flowcount.FlowCount;
import com.evleria.tools.ApnHelper;
import com.evleria.tools.ApnInfo;
import com.evleria.traffic.R;
import com.evleria.uicommon.Constant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DownloadService extends Service {

	private NotificationManager mNM;
	private final static String TAG = "downloadService";

	/**
	 * Milliseconds, used as both the connect timeout and the read timeout on the HttpClient paths,
	 * and as the connect timeout on the HttpURLConnection paths.
	 */
	private static final int TIMEOUT = 50000;
	/**
	 * Set by stopDownload and cleared just before a new DownloadThread starts. Both read loops
	 * check it once per chunk of up to 1024 bytes, so a stop takes effect only after the current
	 * read returns.
	 */
	private static boolean mBCancle = false;
	/**
	 * Decides whether checkUpdate shows a dialog when the request fails or when the app is already
	 * current.
	 */
	private static boolean mBneedReport = false;
	/**
	 * Set while a read loop is running. downloadUpdate(UpdateInfo) refuses to start another thread
	 * while it is true, so every exit after the loop clears it again.
	 */
	private static boolean mBIsDownloading = false;

	/**
	 * Used to show, replace and cancel the single progress notification.
	 */
	private static final int notifycationID = DownloadConstants.layout_progressId;
	/**
	 * Replaced in onCreate; getUpdateInfo adds "type=check" to the end.
	 */
	private static String serveraddr = "http://update-server.example:8082/AntUpdate/update.do?";
	
	/**
	 * The latest server reply. The download entry points and the progress notifications read the
	 * URL, size and file name from it, and every check replaces it.
	 */
	private static UpdateInfo m_info = null;
	private DownloadThread m_downloadThread = null;
	
	/**
	 * Root of external storage, set in onCreate; the package is saved directly in it under the
	 * file name sent by the server.
	 */
	private static String mLocalFolder= "";

	/**
	 * Result codes returned by the two download methods; the last failing code is sent to
	 * m_handler, which shows text only for FAIL and the two CONTINUE error codes.
	 */
	final int DOWNLOAD_FLAG_SUCCESS                       = 1;
	public static final int DOWNLOAD_FLAG_URL_WRONG       = 0;
	public static final int DOWNLOAD_FLAG_FAIL            = 2;
	public static final int DOWNLOAD_FLAG_CANCLE          = 3;
	public static final int DOWNLOAD_FLAG_FILE_NOT_FOUND  = 4;
	public static final int DOWNLOAD_FLAG_CONTINUE_WRONG  = 5;
	public static final int DOWNLOAD_FLAG_CONTINUE_FILE_WRONG = 6;
	public static final int DOWNLOAD_FLAG_CONTINUE_SUCCESS    = 7;
	public static final int DOWNLOAD_FLAG_START               = 8;
	public static final int DOWNLOAD_FLAG_DATA_UPDATA         = 9;
	public static final int DOWNLOAD_FLAG_CONTINUED           =10;

	private static final int BUFFER_SIZE = 1024;
	
	/**
	 * Created in onCreate and handed out by onBind; it receives progress values and the code-1000
	 * callbacks, and onDestroy closes it.
	 */
	private DownloadDataService mBinder = null;
	
	private CheckDownEnvironment m_checkDownload = null;
	
	/**
	 * Created when the service is constructed, so DownloadThread can post its final failure code
	 * here and the dialog is started from this handler's thread rather than from the download
	 * thread.
	 */
	private Handler m_handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String msgStr = null;
			switch(msg.what){
			case DOWNLOAD_FLAG_CONTINUE_WRONG:
				msgStr = "断点续传失败。";
				break;
			case DOWNLOAD_FLAG_CONTINUE_FILE_WRONG:
				msgStr = "断点续传失败。";
				break;
			case DOWNLOAD_FLAG_FAIL:
				msgStr = "下载更新失败,请检查网络。";
				break;
			}
			// Once stopDownload has set the cancel flag, no failure dialog is shown for the
			// download that was stopped.
			if(msgStr!=null && !mBCancle){
				Intent it = new Intent(DownloadService.this, DownloadConfirmDialog.class);
				it.putExtra("SHOWDIALOG_TITLE","不能升级");
				it.putExtra("SHOWDIALOG_BODY", msgStr);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mBinder = new DownloadDataService(this);
		
		// Read once per service instance; the free-space check and the file path both use this
		// folder.
		mLocalFolder = Environment.getExternalStorageDirectory().getPath();
		
		serveraddr = DownloadConstants.SERVERADDR + "/AntUpdate/update.do?";
	}

	@Override
	public void onDestroy() {
		// Releases the binder before the service is torn down, then removes any progress
		// notification that is still showing.
		mBinder.close();
		super.onDestroy();
		mNM.cancel(notifycationID);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * 接口的使用者，可异步调用此函数检查更新并自动做出处理
	 * @param appid：程序的标识
	 * @param appver :程序的版本号
	 * @param dispName :程序的显示的名字
	 * @param packageName :程序的包名
	 * @param needReport：当没有更新或者访问参数有错误时，是否显示提示信息
	 * @param delay：延迟执行检查的时间 
	 */
	public void checkUpdate(String appid, String appver, String dispName, String packageName,
			boolean needReport, int delay){

		// Sleeps on the calling thread, so callers should use a worker thread; if the sleep is
		// interrupted, the check is dropped without any report.
		if(delay>0){
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
		}
		mBneedReport = needReport;

		// Blocking network call; afterwards m_info is never null, because every path in
		// getUpdateInfo and postRequest returns a new UpdateInfo.
		getUpdateInfo(appid,appver,dispName,packageName);

		// A prompt is shown only when the request succeeded (result 0) and the server reported an
		// update (status not 0); the prompt gets every field it needs to call downloadUpdate
		// later.
		if(m_info!=null && m_info.getRequestResult()== 0 
				&& m_info.getUpdateStatus()!=0){
			Intent promptIntent = new Intent(DownloadService.this, DownloadPromptDialog.class);
			promptIntent.putExtra("UPDATE_STATUS", m_info.getUpdateStatus());
			promptIntent.putExtra("DOWNLOAD_FILENAME", m_info.getFileName());
			promptIntent.putExtra("DOWNLOAD_FILESIZE", m_info.getFileSize());
			promptIntent.putExtra("DOWNLOAD_URL", m_info.getDownloadUrl());
			promptIntent.putExtra("UPDATE_CATALOG", m_info.getCatalog());
			promptIntent.putExtra("UPDATE_VERSION", m_info.getVersion());
			promptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(promptIntent);
		} else if(mBneedReport){
			// A non-zero result covers bad arguments (5), no response (1), parse errors (4),
			// connection failures (6) and error codes from the server.
			if(m_info.getRequestResult()!=0){
				Intent it = new Intent(DownloadService.this, DownloadConfirmDialog.class);
				String msgStr = "网络链接错误,请检查后再试";
				it.putExtra("SHOWDIALOG_TITLE",dispName);
				it.putExtra("SHOWDIALOG_BODY", msgStr);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			} else if(m_info.getUpdateStatus()==0){
				Intent it = new Intent(DownloadService.this, DownloadConfirmDialog.class);
				String msgStr = "您的程序已是最新版本:V"+appver;
				it.putExtra("SHOWDIALOG_TITLE",dispName);
				it.putExtra("SHOWDIALOG_BODY", msgStr);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
		}
	}

	private static int m_icon;
	private static String m_dispName;
	/**
	 * Builds a requestup element of type check with APP, PLATFORM, VER and PACKAGE children, and
	 * adds DEVID, IMSI, SCR, MODEL and PHONETYPE only when Utils returns a value for them. It also
	 * stores the icon and display name that the progress notifications use later.
	 */
	private UpdateInfo getUpdateInfo(String appid, String appver,String dispName, String packageName) {
		m_info = new UpdateInfo();
		m_icon = R.drawable.balloon_center;
		m_dispName = dispName;

		// Any argument that is null or blank gives result code 5 without touching the network.
		if(appid==null || appver==null || dispName==null || packageName==null 
				||"".equals(appid.trim()) || "".equals(appver.trim()) || "".equals(dispName.trim()) || "".equals(packageName.trim())){
			// 参数无效
			m_info.setRequestResult(5);
			return m_info;
		}
		
		Utils tools = new Utils(this.getApplicationContext());
		Document document = DocumentHelper.createDocument();
		Element elemRequestupElement = document.addElement("requestup");
		elemRequestupElement.addAttribute("type", "check");

		Element item = null;
		item = elemRequestupElement.addElement("APP");
		item.addText(appid);
		
		if(tools.GetIccid()!=null){
			item = elemRequestupElement.addElement("DEVID");
			item.addText(tools.GetIccid());
		}
		if(tools.GetImsi()!=null){
			item = elemRequestupElement.addElement("IMSI");
			item.addText(tools.GetImsi());
		}

		item = elemRequestupElement.addElement("PLATFORM");
		item.addText(String.valueOf(Utils.sysVersion));
		item = elemRequestupElement.addElement("VER");
		item.addText(appver);
		
		if(tools.Getdisplaly()!=null){
			item = elemRequestupElement.addElement("SCR");
			item.addText(tools.Translate(tools.Getdisplaly()));
		}

		item = elemRequestupElement.addElement("PACKAGE");
		item.addText(packageName);
		
		if(Utils.type!=null){
			item = elemRequestupElement.addElement("MODEL");
			// The model string is URL-encoded before it goes into the element text.
			item.addText(URLEncoder.encode(Utils.type));
		}

		if(tools.GetPhoneType()!=null){
			item = elemRequestupElement.addElement("PHONETYPE");
			item.addText(tools.GetPhoneType());
		}

		m_info = postRequest(serveraddr+"type=check", document.asXML());

		return m_info;
	}

	/**
	 * 下载升级包
	 * @param downloadUrl 升级包的下载地址
	 */
	public synchronized void downloadUpdate(String downloadUrl){
		// Acts only when the URL matches the current m_info, so a prompt left over from an earlier
		// check cannot start a download.
		if(downloadUrl!=null && m_info!=null && downloadUrl.equals(m_info.getDownloadUrl()) ){
			/*
			 * 强制更新时通知回调
			 */
			if(m_info.getUpdateStatus() == 2){
				new Thread(){
					public void run(){
						try {//做成异步的
							Thread.sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mBinder.notifyCallbacks(1000, "需要先更新才能继续使用");
					}
				}.start();
			}
			
			// Returns 1 when there is no SD card and 2 when there is too little space for the
			// reported file size; either case shows a dialog and stops here.
			int downloadEnvCode = checkDownloadEnvIsAvilable(mLocalFolder, m_info.getFileSize());
			if(downloadEnvCode!=0){
				String showBody = "";
				switch(downloadEnvCode){
				case 1: // 没有SDCard
					showBody = "没有检测到SDCard,不能下载.";
					break;
				case 2: // 空间不足
					showBody = "SDCard空间不足,请释放一些空间后再试";
					break;
				}
				Intent it = new Intent(this, DownloadConfirmDialog.class);
				it.putExtra("SHOWDIALOG_TITLE","不能升级");
				it.putExtra("SHOWDIALOG_BODY", showBody);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
				return;
			}
			
			// Calls the UpdateInfo overload; both are synchronized on this service, so the nested
			// call takes the same lock again without blocking.
			downloadUpdate(m_info);
		}
	}
	
	/**
	 * 用户取消下载
	 * @param downloadUrl
	 */
	public void cancelDownload(String downloadUrl){
		/*
		 * 强制更新时通知回调
		 */
		if(downloadUrl!=null && m_info!=null && downloadUrl.equals(m_info.getDownloadUrl())){
			// Cancelling here does not stop a transfer; for a forced update it only tells clients,
			// after 800 ms, that the update is required.
			if(m_info.getUpdateStatus() == 2){
				new Thread(){
					public void run(){
						try {//异步的
							Thread.sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mBinder.notifyCallbacks(1000,"必须更新");
					}
				}.start();
			}
		}
	}
	
	public void stopDownload(){
		// The download thread reads this flag; the join waits at most one second, and the
		// notification is removed whether or not the thread has ended.
		mBCancle = true;
		if(m_downloadThread!=null && m_downloadThread.isAlive()){
			try {
				m_downloadThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		mNM.cancel(notifycationID);
	}

	/**
	 * 启动线程，异步的做更新
	 * @param res
	 */
	public synchronized void downloadUpdate(UpdateInfo res) {
		// A null argument passes both checks and nothing happens.
		if (res != null && res.getRequestResult()!=0) {
			return;
		}
		
		if(res != null && res.getUpdateStatus()!=0
				&& !mBIsDownloading){
			// An older thread that is still alive is interrupted and then replaced by the new one.
			if(m_downloadThread!=null && m_downloadThread.isAlive()){
				m_downloadThread.interrupt();
			}
			// Cleared before the new thread starts, so an earlier stopDownload does not end this
			// download right away.
			mBCancle = false;
			m_downloadThread = new DownloadThread(res);
			m_downloadThread.start();//线程开始下载
		}
	}

	/**
	 *   发送请求到服务器
	 * @param url
	 * @param params
	 * @return 
	 */
	private UpdateInfo postRequest(String url, String params) {
		// Result 1 means no URL or no response body. On an HTTP status of 400 or more, or on any
		// exception, the method returns what getUpDataByUrlConn returns. The finally block shuts
		// down the client even after that fallback has run.
		UpdateInfo res = new UpdateInfo();
		if (url == null) {
			res.setRequestResult(1);
			return res;
		}
		HttpClient client = null;
		try {
			BasicHttpParams httpParameters = new BasicHttpParams();  
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);  
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
			client = new DefaultHttpClient(httpParameters); 
			
			ApnHelper apn = new ApnHelper(getApplicationContext());
			int network_id = apn.getNetWorkType();
			ApnInfo apn_info = apn.getDefaultAPN();
			
			// When ApnHelper reports network type 0 and the default APN user name has the checked
			// prefix, requests go through the APN proxy host on port 80.
			if(network_id==0 && apn_info!=null
						&& apn_info.getUser()!=null && apn_info.getUser().toLowerCase().startsWith("ctwap")){
				String host = apn_info.getProxy();
				if(host!=null && !host.equals("")){
					HttpHost proxy =  new HttpHost(host,80);
					client.getParams().setParameter(  
			                ConnRoutePNames.DEFAULT_PROXY, proxy); 
				}
			}

			HttpPost owblogsendpost = new HttpPost(url);

			// Constant gets the context before its getters are used for the custom x_ headers.
			Constant.setContext(this.getApplicationContext());
			owblogsendpost.addHeader("x_ipaddress", Constant.GetIPAddress());
			owblogsendpost.addHeader("x_up_imsi", Constant.getIMSI());
			owblogsendpost.addHeader("x_up_mdn", Constant.getMDN());
			owblogsendpost.addHeader("x_soft_from", Constant.getSoftChannel());
			owblogsendpost.addHeader("x_soft_version", Constant.getSoftVersion());
			owblogsendpost.addHeader("x_cell_code",	Constant.getPhoneTypeCode());
			owblogsendpost.addHeader("x_android_version", Constant.getAndroidVersion());
			owblogsendpost.addHeader("x_up_deviceid", Constant.getDeviceID());

			/**
			 * 流量统计分析
			 */
			FlowCount fc = FlowCount.getInstance();
			try {
				if (fc != null)
					fc.netStart(url, true, true);
				StringEntity entity = null;
				// A body is attached only when the request is not blank; it is sent as UTF-8
				// text/xml.
				if(params!=null && !"".equals(params.trim())){
					entity = new StringEntity(params, "utf8");
					entity.setContentType("text/xml");
					owblogsendpost.setEntity(entity);
				}
				
				HttpResponse response = client.execute(owblogsendpost);
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode>=400){
					// Releases the connection before the same request is sent again through
					// HttpURLConnection.
					owblogsendpost.abort();
					return getUpDataByUrlConn(url,params);
				}
				HttpEntity resultEntity = response.getEntity();
				String cont = null;
				if (resultEntity != null) {
					cont = EntityUtils.toString(resultEntity);
				}

				if (cont != null) {
					res.setRequestResult(0);
					// The parser can replace the 0 set here with the server's own result code, or
					// with 4 when the XML cannot be parsed.
					res = getUpdateInfo(cont, res);
				} else {
					System.out.println("unsolved response");
					res.setRequestResult(1);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return getUpDataByUrlConn(url,params);
			}
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return res;
	}

	/**
	 * 采用HttpUrlConnection实现,作为httpclient的备选
	 * 
	 * @param url
	 * @param reqstr
	 * @return
	 */
	private UpdateInfo getUpDataByUrlConn(String url, String reqstr) {
		// Any exception gives result 6, and no response text gives result 1. Setting a body
		// enables output, and the connection is set to POST.
		InputStream is = null;
		UpdateInfo res = new UpdateInfo();
		BufferedInputStream bis = null;
		try {
			
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();  
			
			connection.setConnectTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			Constant.setContext(this.getApplicationContext());
			connection.setRequestProperty("x_ipaddress", Constant.GetIPAddress());
			connection.setRequestProperty("x_up_imsi", Constant.getIMSI());
			connection.setRequestProperty("x_up_mdn", Constant.getMDN());
			connection.setRequestProperty("x_soft_from", Constant.getSoftChannel());
			connection.setRequestProperty("x_soft_version", Constant.getSoftVersion());
			connection.setRequestProperty("x_cell_code",	Constant.getPhoneTypeCode());
			connection.setRequestProperty("x_android_version", Constant.getAndroidVersion());
			connection.setRequestProperty("x_up_deviceid", Constant.getDeviceID());
			
			if(!(null == reqstr || ("").equals(reqstr))){
				connection.setRequestProperty("Content-Type","text/xml");
				connection.setDoOutput(true);  
		
				byte[] bypes = reqstr.getBytes("UTF-8");  
				
				connection.getOutputStream().write(bypes);  
				connection.getOutputStream().flush();  
				connection.getOutputStream().close(); 
			}
			
			is =connection.getInputStream();  
	
			int read = 0;
			int size = 8192;
			bis = new BufferedInputStream(is, size);
		 
			int rbyte = size;
			int tmpSize = 0;
			
			/**
			 * 收数据
			 */
				byte[] tmpBuf = new byte[rbyte];
	
				// The buffer starts at 8192 bytes and grows by 4096 bytes each time it fills. For
				// a 10000-byte reply read in full chunks, the first read fills 8192 bytes, the
				// buffer grows to 12288, and the next read takes the remaining 1808 bytes before
				// returning -1.
				read = bis.read(tmpBuf, 0, rbyte);
				while (read != -1) {
					tmpSize += read;
					if (tmpSize >= rbyte) {
						rbyte += 4096;
						byte[] tmpTmpBuf = new byte[rbyte];
						ByteBuffer bb = ByteBuffer.wrap(tmpTmpBuf);
						bb.put(tmpBuf, 0, tmpSize);
						tmpBuf = tmpTmpBuf;
					}
					read = bis.read(tmpBuf, tmpSize, rbyte - tmpSize);
				}
				
			if(tmpBuf.length == 0){
				res.setRequestResult(1);
				return res;
			}

			// Decodes the whole buffer, including unused zero bytes at the end. trim() removes
			// them because they are at or below the space character: for example, 10000 bytes in a
			// 12288-byte buffer leave 2288 trailing zeros that trim drops.
			String cont = new String( tmpBuf,0,rbyte,"UTF-8").trim();
			if(cont==null || cont.length() == 0){
				res.setRequestResult(1);
			}else{
				res.setRequestResult(0);
				res = getUpdateInfo(cont, res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res.setRequestResult(6);
		}finally{
			try{
				if (is != null)
					is.close();
				if (bis != null)
					bis.close();
			} catch(IOException e){
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * 解析xml信息并设置到UpdateInfo
	 * @param xmlstr
	 * @param res
	 * @return
	 */
	private UpdateInfo getUpdateInfo(String xmlstr, UpdateInfo res) {
		// Expects a root element with a res element carrying a numeric type attribute, a status
		// element, and an appinfo element holding catalog, url, filename, size and ver. Only
		// DocumentException is caught here, so a missing res or appinfo element or a non-numeric
		// value is thrown back to the caller's catch block.
		int requestResult =  1;
		int updateStatus = 0;
		String catalog = null;
		String downLoadUrl = null;
		String fileName = null;
		int fileSize = 0;
		
		try {
			SAXReader reader = new SAXReader();
			try {
				// Turns off resolution of external entities; if the parser does not support these
				// features, it keeps its default settings.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException se) {
				// 解析器不支持时沿用默认设置
			}
			Document document = reader.read(new StringReader(xmlstr));
			Element root = document.getRootElement();
			if (null ==  root) {
				res.setRequestResult(1);
				return res;
			}
			
			Element elemRes = root.element("res");
			
			if(null!=elemRes.attributeValue("type"))
				requestResult = Integer.parseInt(elemRes.attributeValue("type"));
			
			// A non-zero type from the server is passed on as the request result, and the update
			// status stays 0.
			if(requestResult!=0){//对返回的结果有问题
				res.setRequestResult(requestResult);
				return res;
			}

			if(null!=root.elementText("status"))
				updateStatus = Integer.parseInt(root.elementText("status"));
			
			res.setUpdateStatus(updateStatus);
			
			// Application details are read only when an update is reported.
			if(updateStatus!=0){
				Element elemAppinfo = root.element("appinfo");
				catalog = elemAppinfo.elementText("catalog");
				
				downLoadUrl = elemAppinfo.elementText("url");
				
				fileName = elemAppinfo.elementText("filename");
				
				fileSize = 0;
				if(null!=elemAppinfo.elementText("size"))
					fileSize = Integer.parseInt(elemAppinfo.elementText("size"));
				
				res.setCatalog(catalog);
				res.setDownloadUrl(downLoadUrl);
				res.setFileName(fileName);
				res.setFileSize(fileSize);
				res.setVersion(elemAppinfo.elementText("ver"));
			}
		} catch (DocumentException de) {
			de.printStackTrace();
			res.setRequestResult(4);
		}
		return res;
	}

	/**
	 * 采用内部线程更新，通知mBinder更新进度
	 * 
	 */
	private class DownloadThread extends Thread{
		/**
		 * The reply captured when the thread was created; its URL, file name and size drive both
		 * download attempts.
		 */
		private UpdateInfo m_downloadInfo = null;
		public DownloadThread(UpdateInfo info){
			m_downloadInfo = info;
		}
				
		@Override
		public void run() {
			String localFile = mLocalFolder;
			String localFile_name = m_downloadInfo.getFileName();
			
			// Any result other than success, including cancel, leads to a second try through
			// HttpURLConnection. Only the result of that second try is sent to the handler.
			int res = download(m_downloadInfo.getDownloadUrl(), localFile, localFile_name);
			if(res!=DOWNLOAD_FLAG_SUCCESS){
				res = downloadWidthHttpUrlConn(m_downloadInfo.getDownloadUrl(), localFile, localFile_name);
				if(res!=DOWNLOAD_FLAG_SUCCESS){
					m_handler.sendEmptyMessage(res);
				}
			}
			mNM.cancel(DownloadService.notifycationID);
		}
		
		/**
		 * 
		 * 当文件不存在时，下载不断点续传
		 * 当长度一致时，认为下载完成,不再断点续传
		 * 
		 */
		private int download(String url, String patchName, String fileName) {
			// Resumes from the size of the file already on disk. For example, a 300000-byte file
			// and a reported size of 1000000 send "bytes=300000-". A 206 reply is appended to the
			// file; any other reply restarts the count and overwrites the file from the start.
			if (!URLUtil.isNetworkUrl(url)) {
				return DOWNLOAD_FLAG_URL_WRONG;
			}

			File tmpFile = new File(patchName, fileName);
			HttpClient client = null;
			FileOutputStream outStream = null;
			try {
				long hadDownSize = 0;
				if (!tmpFile.exists()) {
					try {
						tmpFile.createNewFile();
					} catch (Exception e) {
						return DOWNLOAD_FLAG_FILE_NOT_FOUND;
					}
				} else {
					hadDownSize = tmpFile.length();
				}

				// If the file on disk is at least the reported size, the network is skipped and
				// the installer opens at once; a reported size of 0 always takes this path.
				if((int)m_downloadInfo.getFileSize()<=hadDownSize){//已下载大小不小于总文件大小
					int type = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setFlags(type);
					it.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
					startActivity(it);
					
					mBIsDownloading = false;
					return DOWNLOAD_FLAG_SUCCESS;
				}
				
				int allSize = (int)m_downloadInfo.getFileSize();
				
				BasicHttpParams httpParameters = new BasicHttpParams();  
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);  
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);  
				client = new DefaultHttpClient(httpParameters);  
				
				ApnHelper apn = new ApnHelper(getApplicationContext());
				int network_id = apn.getNetWorkType();
				ApnInfo apn_info = apn.getDefaultAPN();
				
				if(network_id==0 && apn_info!=null
							&& apn_info.getUser()!=null && apn_info.getUser().toLowerCase().startsWith("ctwap")){
					String host = apn_info.getProxy();
					if(host!=null && !host.equals("")){
						HttpHost proxy =  new HttpHost(host,80);
						client.getParams().setParameter(  
				                ConnRoutePNames.DEFAULT_PROXY, proxy); 
					}
				}

				HttpPost owblogsendpost = new HttpPost(url);
				Constant.setContext(getApplicationContext());
				owblogsendpost.addHeader("x_ipaddress", Constant.GetIPAddress());
				owblogsendpost.addHeader("x_up_imsi", Constant.getIMSI());
				owblogsendpost.addHeader("x_up_mdn", Constant.getMDN());
				owblogsendpost.addHeader("x_soft_from", Constant.getSoftChannel());
				owblogsendpost.addHeader("x_soft_version", Constant.getSoftVersion());
				owblogsendpost.addHeader("x_cell_code",	Constant.getPhoneTypeCode());
				owblogsendpost.addHeader("x_android_version", Constant.getAndroidVersion());
				owblogsendpost.addHeader("x_up_deviceid", Constant.getDeviceID());

				/**
				 * 是否需要断点续传
				 */
				if(hadDownSize>0){
					// HTTP header names are case-insensitive, so this header works as a Range
					// request.
					owblogsendpost.addHeader("RANGE", "bytes="+hadDownSize+"-");
				}
				
				HttpResponse response = null;
				response = client.execute(owblogsendpost);

				if(response!=null){
					int statusCode = response.getStatusLine().getStatusCode();
					if(statusCode>=400){
						return DOWNLOAD_FLAG_FAIL;
					}
					// Any status other than 206 Partial Content means the full body is coming, so
					// the count is reset and the file is opened for overwriting rather than
					// appending.
					if(statusCode!=HttpURLConnection.HTTP_PARTIAL){
						hadDownSize = 0;
					}
					
					InputStream inStream = response.getEntity().getContent();
					
					if(hadDownSize>0){
						outStream = new FileOutputStream(tmpFile, true);
					}else{
						outStream = new FileOutputStream(tmpFile);
					}

					byte[] buf = new byte[BUFFER_SIZE];
					int len = -1;
					mBIsDownloading = true;
					while ((len = inStream.read(buf)) > 0) {
						// The chunk that was just read is still written before returning, so the
						// file length matches the bytes received and a later download can resume
						// from it.
						if(mBCancle){
							outStream.write(buf, 0, len);
							outStream.flush();
							mBIsDownloading = false;
							return DOWNLOAD_FLAG_CANCLE;
						}else{
							outStream.write(buf, 0, len);
							outStream.flush();
							hadDownSize = hadDownSize + len;
						}
						
						// Uses long arithmetic before the int cast. For example, 512000 of 1024000
						// bytes gives 50. A count above the total that still works out to 100 is
						// shown as 99.
						int tempPerosent = (int) (hadDownSize * 100 / allSize);
						if(tempPerosent == 100){
							if(hadDownSize==allSize){
								notifyProgressChanged(100);
								Log.e(TAG,"下载完成，退出");
							}
							else
								notifyProgressChanged(99);
						}else{
							notifyProgressChanged(tempPerosent);
						}
					}
					
					// A stream that ends early returns FAIL and leaves the partial file in place
					// for the next resume.
					if(hadDownSize!=allSize){
						mBIsDownloading = false;
						return DOWNLOAD_FLAG_FAIL;
					}
					notifyProgressChanged(100);
				} else {
					return DOWNLOAD_FLAG_FAIL;
				}
			} catch (Exception e) {
				mBIsDownloading = false;
				e.printStackTrace();
				return DOWNLOAD_FLAG_FAIL;
			}finally{
				// Closes the file and shuts down the client before the installer is opened below,
				// so the file is complete when it opens.
				try {
					if(outStream!=null){
						outStream.close();
					}
					if(client!=null){
						client.getConnectionManager().shutdown();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			// Opens the saved file with the APK MIME type so that the system package installer
			// handles it.
			int type = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setFlags(type);
			it.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
			startActivity(it);
			mBIsDownloading = false;
			return DOWNLOAD_FLAG_SUCCESS;
		}
		
		/**
		 * Same resume and progress logic as download, using HttpURLConnection with its default GET
		 * method.
		 */
		private int downloadWidthHttpUrlConn(String url, String patchName, String fileName) {
			if (!URLUtil.isNetworkUrl(url)) {
				return DOWNLOAD_FLAG_URL_WRONG;
			}

			File tmpFile = new File(patchName, fileName);
			InputStream inStream = null;
			FileOutputStream outStream = null;
			try {
				long hadDownSize = 0;
				if (!tmpFile.exists()) {
					try {
						tmpFile.createNewFile();
					} catch (Exception e) {
						return DOWNLOAD_FLAG_FILE_NOT_FOUND;
					}
				} else {
					hadDownSize = tmpFile.length();
				}

				if((int)m_downloadInfo.getFileSize()<=hadDownSize){//已下载大小不小于总文件大小
					int type = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setFlags(type);
					it.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
					startActivity(it);
					
					mBIsDownloading = false;
					return DOWNLOAD_FLAG_SUCCESS;
				}
				int allSize = (int)m_downloadInfo.getFileSize();
				
				HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();  
				connection.setConnectTimeout(TIMEOUT);
				
				Constant.setContext(getApplicationContext());
				connection.setRequestProperty("x_ipaddress", Constant.GetIPAddress());
				connection.setRequestProperty("x_up_imsi", Constant.getIMSI());
				connection.setRequestProperty("x_up_mdn", Constant.getMDN());
				connection.setRequestProperty("x_soft_from", Constant.getSoftChannel());
				connection.setRequestProperty("x_soft_version", Constant.getSoftVersion());
				connection.setRequestProperty("x_cell_code",	Constant.getPhoneTypeCode());
				connection.setRequestProperty("x_android_version", Constant.getAndroidVersion());
				connection.setRequestProperty("x_up_deviceid", Constant.getDeviceID());

				/**
				 * 是否需要断点续传
				 */
				if(hadDownSize>0){
					connection.setRequestProperty("RANGE", "bytes="+hadDownSize+"-");
				}
				
				try{
					
					// Getting the input stream sends the request; HttpURLConnection throws an
					// exception for error statuses, and that is returned as FAIL.
					inStream = connection.getInputStream();
					if(connection.getResponseCode()!=HttpURLConnection.HTTP_PARTIAL){
						hadDownSize = 0;
					}
					
				}
				catch(Exception e){
					e.printStackTrace();
					return DOWNLOAD_FLAG_FAIL;
				}

				if(hadDownSize>0){
					outStream = new FileOutputStream(tmpFile, true);
				}else{
					outStream = new FileOutputStream(tmpFile);
				}

				byte[] buf = new byte[BUFFER_SIZE];
				int len = -1;
				mBIsDownloading = true;
				while ((len = inStream.read(buf)) > 0) {
					// Writes the last chunk and closes both streams before returning; the finally
					// block calls close on them again.
					if(mBCancle){
						if(inStream!=null)
							inStream.close();
						if(outStream!=null){
							outStream.write(buf, 0, len);
							outStream.flush();
							outStream.close();
						}
						mBIsDownloading = false;
						return DOWNLOAD_FLAG_CANCLE;
					}else{
						outStream.write(buf, 0, len);
						outStream.flush();
						hadDownSize = hadDownSize + len;
					}
					
					int tempPerosent = (int) (hadDownSize * 100 / allSize);
					if(tempPerosent == 100){
						if(hadDownSize==allSize){
							notifyProgressChanged(100);
						}
						else
							notifyProgressChanged(99);
					}else{
						notifyProgressChanged(tempPerosent);
					}
				}
				
				if(hadDownSize!=allSize){
					mBIsDownloading = false;
					return DOWNLOAD_FLAG_FAIL;
				}
				notifyProgressChanged(100);
			} catch (Exception e) {
				mBIsDownloading = false;
				e.printStackTrace();
				return DOWNLOAD_FLAG_FAIL;
			}finally{
				try {
					if(inStream!=null){
						inStream.close();
					}
					if(outStream!=null){
						outStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			int type = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setFlags(type);
			it.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
			startActivity(it);
			mBIsDownloading = false;
			return DOWNLOAD_FLAG_SUCCESS;
		}
	}
	
	/**
	 * Builds a fresh notification with a custom layout on every call and posts it under the same
	 * id, replacing the last one. The bar has a maximum of 100, and a progress of -1 makes it
	 * indeterminate. The notification cannot be swiped away, and tapping it opens
	 * CancelDownloadDialog.
	 */
	private void showProgress(int iconid, int progress, String title, String description) {
		int icon = iconid; // icon from resources
		CharSequence tickerText = null; // ticker-text
		long when = 0;
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_NO_CLEAR;

		notification.contentView = new RemoteViews(getPackageName(),DownloadConstants.layout_progressId);
		notification.contentView.setTextViewText(DownloadConstants.progress_textId, progress + "%");
		notification.contentView.setTextViewText(DownloadConstants.progress_descriptionId, description);
		notification.contentView.setProgressBar(DownloadConstants.progress_barId, 100, progress, progress == -1);
		Intent it = new Intent();
		it.setClass(this, CancelDownloadDialog.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,it, 0);
		notification.contentIntent = contentIntent;
		mNM.notify(notifycationID, notification);
	}

	/**
	 * Bound clients get every progress value, while the notification goes through the throttle in
	 * onUpdateProgress; both use the file name in the static m_info.
	 */
	private void notifyProgressChanged(int progress) {
		mBinder.notifyProgress(m_icon, progress, m_dispName, m_info.getFileName());
		onUpdateProgress(m_icon, progress, m_dispName, m_info.getFileName());
	}

	private int m_iProgress=0;
	private long timestamp = 0;
	/**
	 * The notification is redrawn only when the percentage changes and at least 1100 ms have
	 * passed since the last redraw, except that 100 is always drawn. For example, a change to 42
	 * that comes 500 ms after the last redraw is skipped, and m_iProgress stays at the old value.
	 */
	private void onUpdateProgress(int iconid, int progress, String text, String description) {
		boolean refreshProgressDialog = false;

		// progess changed, check if refresh
		if (m_iProgress != progress) {
			refreshProgressDialog = true;
			if ((System.currentTimeMillis() - timestamp) < 1100 && progress != 100) {
				refreshProgressDialog = false;
			}
			if (refreshProgressDialog) {
				timestamp = System.currentTimeMillis();
				showProgress(DownloadConstants.drawable_downloadIconId, progress, text,description);
				if (progress == 100) {
					// After the final 100% is drawn, the notification is removed straight away.
					mNM.cancel(notifycationID);
				}
				m_iProgress = progress;
			}
		}
	}
	
	/**
	 * @return 0 可以下载，1 没有SDCard，2 空间不足
	 */
	private int checkDownloadEnvIsAvilable(String savePath,long fileSize){
		// The environment checker is created on first use and reused for later checks.
		if(m_checkDownload==null)
			m_checkDownload = new CheckDownEnvironment();
		
		if(!m_checkDownload.check_T_exist())
			return 1;
		
		if(!m_checkDownload.check_Available(savePath, fileSize))
			return 2;
		
		return 0;
	}
}
