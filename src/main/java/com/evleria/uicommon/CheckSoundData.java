/*
 * Finds a TTS voice data file either under external storage or under the app's private data
 * directory, tells the traffic service which directory to use through setTTSDir, and saves the
 * chosen voice folder name under the preference key "tts". getCurSoundDataIfExist_InApp is the
 * full search and reports its outcome to the handler as a TTS_CHECK_* message; it falls back to
 * setResCurSound, which scans every voice folder under a root. getCurSoundDataIfExist_Download
 * only checks one named folder and sends nothing. Both searches record in m_nIsDataPathT which
 * root held the file, and getDataPathT exposes it.
 */
package com.evleria.uicommon;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.evleria.traffic.service.ITIService;

import java.io.File;

public class CheckSoundData {

	public static final int SOUNDDATA_BASE = 0;
	
	//自己定义的消息区
	public static final int TTS_CHECH_BASE = 1536;
	/**
	 * Handler message codes are offsets from 1536: TTS_CHECK_SUCCESS is 1539, TTS_CHECK_SOUND_IT
	 * is 1540 and TTS_CHECK_SOUND_NOT is 1541.
	 */
	public static final int TTS_CHECK_T = TTS_CHECH_BASE + 1;
	public static final int TTS_CHECK_T_SOUND = TTS_CHECH_BASE + 2;
	public static final int TTS_CHECK_SUCCESS = TTS_CHECH_BASE + 3; //成功返回文件存在
	public static final int TTS_CHECK_SOUND_IT = TTS_CHECH_BASE + 4; //文件加载成功
	public static final int TTS_CHECK_SOUND_NOT = TTS_CHECH_BASE + 5;//文件没有，没加载成功
	
	private ITIService mTIService;
	private Context mContext;
	private static String[] soundlist = null;
	private static CheckSoundData m_checksound = null;
	private Handler m_handler = null;
	/**
	 * True when the last successful lookup used the root from getStringT(true), false when it used
	 * the private data root; it starts true, and failed lookups leave it unchanged.
	 */
	private boolean m_nIsDataPathT = true;
	
	/**
	 * Keeps the context for resources and preferences, the service that receives the chosen TTS
	 * directory, and the handler that receives TTS_CHECK_* messages.
	 */
	public CheckSoundData(Context context,ITIService mTrafficService,Handler handler){
		super();
		mContext = context;
		m_handler = handler;
		mTIService = mTrafficService;
	}
	//得到语音文件夹的列表
	public  String[] getSoundData(){
			return soundlist;
	}
	
	//先从%appname%:RAW中查找，再在存储卡和data/data中查找当前选择的语音文件
	public void getCurSoundDataIfExist_InApp(String path,String m_sfileName){
		//R.raw.putonghua_f1
		int id = mContext.getResources().getIdentifier(mContext.getPackageName() + ":raw/putonghua_f1", null, null);
		// getIdentifier returns 0 when the raw resource is absent, so a non-zero id means the
		// bundled voice resource exists; this branch then reports success without checking
		// m_sfileName on disk.
		if(id != 0 ){//找到了putonghua_f1，说明已经安装过了
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("tts", "/data/data/"+mContext.getPackageName()+"/ttsdata/");
				try {
					mTIService.setTTSDir("/data/data/"+mContext.getPackageName()+"/ttsdata/");
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			else{
				try {
					// With storage mounted, the directory is "/sdcard/antTTS/" plus the stored
					// "tts" folder name, for example "/sdcard/antTTS/putonghua" when nothing has
					// been stored yet.
					mTIService.setTTSDir(getStringT(true)+PreferenceManager.getDefaultSharedPreferences(mContext).getString("tts", "putonghua"));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			m_handler.sendEmptyMessage(TTS_CHECK_SUCCESS);
			return ;
		}
		// The first fixed candidate is the putonghua folder under the external root, which is
		// checked before the private root.
		File hMediaDataFile = new File(getStringT(true)+"/putonghua/"+m_sfileName);
		if(hMediaDataFile.exists()){
				m_nIsDataPathT  = true;
				if(m_handler != null)
			    	   m_handler.sendEmptyMessage(TTS_CHECK_SUCCESS);
				try {
					mTIService.setTTSDir(getStringT(true)+"putonghua");
					// Saving "putonghua" here keeps later reads of "tts" pointing at the same
					// folder that was just handed to the service.
					PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("tts", "putonghua").commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		else {//否则判断data/data中是否有语音文件
			File hMediaDataFile1 = new File(getStringT(false)+"/putonghua/"+m_sfileName);
			if(hMediaDataFile1.exists()){
				m_nIsDataPathT  = false;
				if(m_handler != null)
			    	   m_handler.sendEmptyMessage(TTS_CHECK_SUCCESS);
				try {
					mTIService.setTTSDir(getStringT(false)+"putonghua");
					PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("tts", "putonghua").commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				// Neither putonghua folder holds the file, so any voice folder is scanned,
				// external root first when it is mounted; a folder found by scanning reports
				// TTS_CHECK_SOUND_IT rather than TTS_CHECK_SUCCESS.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					if(setResCurSound(getStringT(true),m_sfileName)){
						m_nIsDataPathT  = true;
						try {
							// setResCurSound has just committed the matching folder name under
							// "tts", so this read returns that name and the default string is not
							// used.
							mTIService.setTTSDir(getStringT(true)+PreferenceManager.getDefaultSharedPreferences(mContext).getString("tts", "/sdcard/antTTS/putonghua/"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(m_handler != null)
					    	   m_handler.sendEmptyMessage(TTS_CHECK_SOUND_IT);
					}
					else {
						if(setResCurSound(getStringT(false),m_sfileName)){
						m_nIsDataPathT  = false;
						try {
							mTIService.setTTSDir(getStringT(false)+PreferenceManager.getDefaultSharedPreferences(mContext).getString("tts", "/sdcard/antTTS/putonghua/"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(m_handler != null)
					    	   m_handler.sendEmptyMessage(TTS_CHECK_SOUND_IT);
						   
					    }
						else{
							if(m_handler != null)
								m_handler.sendEmptyMessage(TTS_CHECK_SOUND_NOT);
						}
					}
				}
				else{
					// Without mounted storage, only the private root is scanned.
					if(setResCurSound(getStringT(false),m_sfileName)){
						m_nIsDataPathT  = false;
						try {
							mTIService.setTTSDir(getStringT(false)+PreferenceManager.getDefaultSharedPreferences(mContext).getString("tts", "/sdcard/antTTS/putonghua/"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(m_handler != null)
					    	   m_handler.sendEmptyMessage(TTS_CHECK_SOUND_IT);
					}
					else{
						if(m_handler != null)
							m_handler.sendEmptyMessage(TTS_CHECK_SOUND_NOT);
					}
				}
	         }
	    }
	}
	
	//在给定目录的子文件夹中查找语音文件，找到则保存该文件夹名
	public boolean setResCurSound(String m_strTTSDataPath_temp,String m_sfileName){
		// Lists the root, keeps directory names at the same indexes (files leave null slots), and
		// returns true at the first folder, in listFiles order, where root+name+"/"+file exists,
		// after committing that name under "tts". The root must end with "/". A root that cannot
		// be listed yields false. Example: folders a and b under "/sdcard/antTTS/", file only in
		// b, gives "tts" = "b" and true.
		boolean bIt = false;
		 File files = new File(m_strTTSDataPath_temp);
		   if(files != null){
		   File[] listfile = files.listFiles();
		   if(listfile != null){
		   
		   String[] m_strTTSDataPaths = new String[listfile.length];
		   for(int i = 0;i < listfile.length;i++){
			   if(listfile[i].isDirectory())
				   m_strTTSDataPaths[i] = listfile[i].getName();
		   }
		   for(int i = 0;i<m_strTTSDataPaths.length;i++){
			   if(m_strTTSDataPaths[i] != null){
			    	File hMediaDataFile = new File(m_strTTSDataPath_temp +m_strTTSDataPaths[i]+ "/"+m_sfileName);
			        if(hMediaDataFile.exists()){
			        	PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("tts", m_strTTSDataPaths[i]).commit();
			        	return true;
			        }
			   }
			}
		}
		}
		return bIt;
	}
	/**
	 * Checks root+folder+"/"+file, where folder has no leading slash (for example "putonghua").
	 * With storage unmounted only the private root is tried; otherwise the external root comes
	 * first. It returns true and sets m_nIsDataPathT to the root that matched, and it neither
	 * messages the handler nor calls the service.
	 */
	public boolean getCurSoundDataIfExist_Download(String m_strTTSDataPath_temp,String m_sfileName){
		boolean bIt = true;
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File hMediaDataFile = new File(getStringT(false)+m_strTTSDataPath_temp+"/"+m_sfileName);
			if(hMediaDataFile == null || !hMediaDataFile.exists()){
				bIt = false;
			}
			else
				m_nIsDataPathT  = false;
		}
		else{
		File hMediaDataFile = new File(getStringT(true)+m_strTTSDataPath_temp+"/"+m_sfileName);
		if(hMediaDataFile == null || !hMediaDataFile.exists()){
			File hMediaDataFile1 = new File(getStringT(false)+m_strTTSDataPath_temp+"/"+m_sfileName);
			if(hMediaDataFile1 == null || !hMediaDataFile1.exists()){
				bIt = false;
			}
			else
				m_nIsDataPathT  = false;
		}
		else
			m_nIsDataPathT  = true;
		}
		return bIt;
	}
	
	public boolean getDataPathT(){
		return m_nIsDataPathT;
	}
	/**
	 * Both roots end with "/", so callers append folder names directly; the private root is fixed
	 * to the com.evleria.traffic package.
	 */
	public String getStringT(boolean m_bIsT){
		String m_sresult = "";
		if(m_bIsT){
			m_sresult = "/sdcard/antTTS/";
		}
		else{
			m_sresult = "/data/data/com.evleria.traffic/ttsdata/";
		}
		return m_sresult;
	}
	
}
