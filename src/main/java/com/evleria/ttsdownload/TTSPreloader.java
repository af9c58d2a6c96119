/*
 * Watches connectivity broadcasts and downloads missing voice packages over Wi-Fi. The downloads
 * only start after checktts has found fewer than two installed packages on mounted external
 * storage. On no network or a non-Wi-Fi network, the current download is cancelled. The inner
 * receiver starts downloads through the shared TTSDownloadManager instance and listens to its
 * progress. Each completed download is recorded in the "tts" or "tts2" preference slot and the
 * next download is queued. Call order: construct, call checktts, then call onDestroy with the same
 * Context.
 */
package com.evleria.ttsdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 监听网络情况，并在wifi情况下自动下载TTS
 */
public class TTSPreloader{
	private static final String TAG = "TTSPreloader";
	/**
	 * Gate for all broadcast handling. It is set only by checktts and cleared once two packages
	 * are present, so without checktts the receiver ignores every broadcast.
	 */
	private boolean m_bNeedListen = false;
	/**
	 * Download order: the first id whose folder lacks Resource.irf is fetched first.
	 */
	private List<String> m_ttsList = new ArrayList<String>(2);
	/**
	 * Null until checktts runs; every file check in this class is built on it, which is why
	 * m_bNeedListen must stay false until then.
	 */
	private String m_ttsFolderPath;
	private SharedPreferences prefs;

	private ConnectionChangeReceiver m_connReceiver;
	
	public TTSPreloader(Context context){
		m_ttsList.add("putonghua");
		m_ttsList.add("putonghua_man");
		if(m_connReceiver == null){
			m_connReceiver = new ConnectionChangeReceiver();
		}
        IntentFilter filter = new IntentFilter(); 
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(m_connReceiver, filter);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Pass the Context used in the constructor, because unregisterReceiver throws for a receiver
	 * that Context never registered.
	 */
	public void onDestroy(Context context){
		context.unregisterReceiver(m_connReceiver);
		m_connReceiver.onDestroy();
	}
	
	public void checktts(){
		m_ttsFolderPath  = Environment.getExternalStorageDirectory()+"/antTTS";
		// 判断是否存在外部设备
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// Counts any subfolder holding a Resource.irf, so two complete packages of any ids
			// keep listening off.
			if(getTTSCount() < 2){
				m_bNeedListen = true;
			}
		}
	}
	
	private class ConnectionChangeReceiver extends BroadcastReceiver implements TTSDownloadManager.DoanloadProgressListener {
		TTSDownloadManager m_ttsdownloadmgr;
		String m_downloadttsid;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Wi-Fi starts or resumes the download; no active network or a non-Wi-Fi one cancels
			// it through the manager.
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && m_bNeedListen){
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
				if(netInfo ==null){
					TTSDownloadManager.getInstance().cancleDownload(false);
				}else if(netInfo.getType() == ConnectivityManager.TYPE_WIFI){
					downloadtts();
				}else{
					TTSDownloadManager.getInstance().cancleDownload(false);
				}
			}
		}
		
		/**
		 * Built with the no-argument constructor, so it runs on the thread that constructed this
		 * preloader. It starts the next download after the completion callback has returned.
		 */
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					downloadtts();
					break;
				default:
					break;
				}
			};
		};
		
		/**
		 * The count is re-checked first, so the chain of downloads started by completions ends at
		 * two packages.
		 */
		public void downloadtts(){
			if(getTTSCount() >= 2){
				m_bNeedListen = false;
				return;
			}
			m_downloadttsid = getDownloadTTSid();
			m_ttsdownloadmgr = TTSDownloadManager.getInstance();
			m_ttsdownloadmgr.registDownloadListener(this);
			// When the manager does not start the download, the listener registered just above is
			// removed again.
			if(!m_ttsdownloadmgr.download(m_downloadttsid, m_ttsFolderPath, false)){
				m_ttsdownloadmgr.removeDownloadListener(this);
			}
		}
		
		public void onDestroy(){
			TTSDownloadManager.getInstance().cancleDownload(false);
			TTSDownloadManager.getInstance().removeDownloadListener(this);
		}
		
		@Override
		public void onDownloadProgressChanged(String ttsid, int what, Object info) {
			// Progress for other ids, such as a download started from the dialog, is ignored.
			if(!ttsid.equals(m_downloadttsid))
				return;
			switch (what) {
			case 0:
				// 下载完成
				clearPrefs();
				// After stale slots are cleared, the new id fills "tts" if it is empty, else
				// "tts2" if that is empty. With both slots filled, the id is not recorded.
				String tts1 = prefs.getString("tts", "");
				if(tts1.equals("")){
					prefs.edit().putString("tts", ttsid).commit();
				}else{
					//已经有一个语音了
					String tts2 = prefs.getString("tts2", "");
					if(tts2.equals("")){
						prefs.edit().putString("tts2", ttsid).commit();
					}
				}
				// Message 1 calls downloadtts, which fetches the next missing voice or stops
				// listening once two are present.
				handler.sendEmptyMessage(1);
				break;
			default:
				break;
			}
		}
		
		/**
		 * Example: "tts"=putonghua with no Resource.irf and "tts2"=putonghua_man present ends as
		 * "tts"=putonghua_man and "tts2" empty.
		 */
		private void clearPrefs() {
			//清除不存在的tts文件配置
			String tts1 = prefs.getString("tts", "");
			if(!tts1.equals("")){
				File file = new File(m_ttsFolderPath+"/"+tts1,"Resource.irf");
				if(!file.exists())
					prefs.edit().putString("tts", "").commit();
			}
			// Re-read so the move below sees a slot that was just cleared.
			tts1 = prefs.getString("tts", "");
			
			String tts2 = prefs.getString("tts2", "");
			if(!tts2.equals("")){
				File file = new File(m_ttsFolderPath+"/"+tts2,"Resource.irf");
				if(!file.exists())
					prefs.edit().putString("tts2", "").commit();
				else{
					if(tts1.equals("")){
						prefs.edit().putString("tts", tts2).commit();
						prefs.edit().putString("tts2", "").commit();
					}
				}
			}
		}
	}
	
	/**
	 * 获取待下载的语音，普通话优先
	 */
	private String getDownloadTTSid(){
		// Returns null when every listed voice already has its file.
		for (String ttsid : m_ttsList) {
			File file = new File(m_ttsFolderPath+"/"+ttsid,"Resource.irf");
			if(!file.exists())
				return ttsid;
		}
		return null;
	}
	
	/**
	 * Returns 0 when the folder is missing or empty; plain files in it are not counted.
	 */
	private int getTTSCount() {
		int size = 0;
		File f = new File(m_ttsFolderPath);
		if (!f.exists()) 
			return 0; 
		File files[] = f.listFiles(); 
		if(files != null && files.length > 0){
			for(int i =0;i<files.length;i++){
				File file = files[i];
				if (file.isDirectory()){
					File ttsfile = new File(file.getPath(),"Resource.irf");
					if(ttsfile.exists()){
						size++;
					}
				}
			}
		}
		return size;
	}

	private boolean isDownLoad(String ttsid){
		File file = new File(m_ttsFolderPath+"/"+ttsid,"Resource.irf");
		return file.exists();
	}

}
