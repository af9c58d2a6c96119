/*
 * Queues one text at a time for speech, renders it to a wave file on a worker thread, and plays
 * that file on the main thread. playString stores the text and timing, then wakes mTTSGenerThread.
 * That thread loads or switches the voice package, cleans the text through ttsStringProcess, and
 * asks TTSEngine to generate. It then posts MSG_PLAY_TTS after the lead-in delay. The handler
 * plays ttsResFile and reports the duration through Callback. Voice choice is kept in the "tts"
 * and "tts2" preferences, which are checked against subfolders of antTTS that hold a Resource.irf
 * file.
 */
package com.evleria.traffic.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.evleria.tts.TTSEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TTSPlayer {
	/**
	 * Indexed by digit value, so ChStr[7] is the character spoken for 7.
	 */
	public static char[] ChStr = { '零', '一', '二', '三', '四', '五', '六', '七', '八',
			'九' };
	/**
	 * A digit run followed directly by any of these characters is left as digits by
	 * resetDescription.
	 */
	public static char[] EndStr = { '个', '.', ':', '-', '月', '日', '分', '小', '公',
			'到', '摄', '号', '米' };
	public static char[] StartStr = { ':', '-' };
	/**
	 * Matches 着, a run of up to four characters, then a clothing word; ttsStringProcess rewrites
	 * the leading character of each match.
	 */
	private static final Pattern mClothesPattern = Pattern
			.compile(
					"着[^x00-xff]{0,4}(衣|外套|夹克|衫|服|装|马甲|背心|吊带|裙|旗袍|裤)",
					Pattern.CASE_INSENSITIVE);
	private static final Pattern mClothesPattern2 = Pattern
			.compile(
					"呢[^x00-xff]{0,3}(衣|外套|夹克|衫|服|装|马甲|背心|吊带|裙|旗袍|裤)",
					Pattern.CASE_INSENSITIVE);
	
	/**
	 * Finds a point where fullwidth (U+FF00–FF5F) and other text meet; ttsStringProcess puts 、
	 * between the two matched characters. It runs before ToDBC, so fullwidth forms are still
	 * present.
	 */
	private static final Pattern mCommaPattern = Pattern
	.compile("([^\uff00-\uff5f][\uff21-\uff3a\uff41-\uff5a])|([\uff10-\uff19\uff21-\uff3a\uff41-\uff5a][^\u7c73\uff00-\uff5f])");
	private static final int MSG_PLAY_TTS = 1;
	private static final int MSG_INCREAS_VOL = 2;
	/**
	 * Path of the wave file that generate writes and the handler plays. It stays null until
	 * initTTS or reInitTTS succeeds, and the worker uses that null as its signal to load a voice.
	 */
	private String ttsResFile = null;
	private MediaPlayer mTTSPlayer = null;
	private MediaPlayer mCommPlayer;
	private MediaPlayer mCommMusic;
	private Context mContext;
	private Callback mCallback;
	private SharedPreferences prefs;
	private boolean mPlayerOn = true; // true:播放提示音，false:不播放提示音
	private String currentTTSPath = "";
	private int nParamID = 1280;
	private int nParamValue = 0;
	private String mStrGuangDongMan = "/mnt/sdcard/antTTS/guangdonghua_man";
	private long miAfter = 0; // after tts string played, delay time .
	private long miBefore = 0; // before tts string played, delay time .
	private long miDuration = 0; // music duration
	private long mtStartedTime = 0; // when start playing the music
	private String mText = null; // TTS descption
	private boolean mbTTSThreadStoped = false;
	/**
	 * Set to 1, not incremented, so several playString calls before the worker wakes collapse into
	 * one task with the latest mText.
	 */
	private int mTTSTaskCnt = 0;
	private static final int DIALECT_PUTONGHUA = 0;
	private Object mTTSTaskLock = new Object();
	/**
	 * Output id for TTSEngine; the wave file is named after it, so each render overwrites the same
	 * file.
	 */
	private int ttsID = 0xffff;


	private List<String> m_TTSList = new ArrayList<String>();
	/**
	 * Position in m_TTSList of the active voice, moved by <tts id> tags.
	 */
	private int m_iCurTTSIndex = 0;
	private String m_ttsFolderPath;
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_PLAY_TTS:
				// Created lazily here because stop releases the player and sets it to null.
				if (mTTSPlayer == null) {
					mTTSPlayer = new MediaPlayer();
					mTTSPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
				try {
					
					mTTSPlayer.reset();
					mTTSPlayer.setDataSource(ttsResFile);
					mTTSPlayer.prepare();
					miDuration = mTTSPlayer.getDuration();
					if (mPlayerOn) {
						mTTSPlayer.start();
					}
				} catch (Exception e) {
				}
				// 回调播放器事件
				mCallback.onTTSStarted(mText, miDuration + miAfter);
				break;
			
			case MSG_INCREAS_VOL:
				if(null != mTTSPlayer){
					mTTSPlayer.setVolume(1.0f, 1.0f);
				}
				
				break;
			}
		}
	};

	private Thread mTTSGenerThread = new Thread() {
		public void run() {
			while (!mbTTSThreadStoped) {
				// Loops on the counter rather than a single wait, so the thread sleeps again if it
				// wakes with no task pending; close still exits through this loop only once a task
				// is queued.
				while (mTTSTaskCnt == 0) {
					try {
						synchronized (mTTSTaskLock) {
							mTTSTaskLock.wait();
						} ;
					} catch (Exception e) {
					} catch (Error e1) {
					}
				}
				mTTSTaskCnt = 0;
				try {
					// On the first task only, load a voice: the first listed package, else the
					// built-in one, then the user's chosen one if set.
					if (ttsResFile == null){
						if(m_TTSList.size() != 0)
						    reInitTTS(m_TTSList.get(0));//尝试加载默认语音提示
							
						else
						  initTTS(DIALECT_PUTONGHUA, 0);//没有语音包时使用内置语音
						
						String ttsName = PreferenceManager.getDefaultSharedPreferences(mContext)
								.getString("tts", "");
						if (!ttsName.equals(""))
						{
						  if(!reInitTTS(Environment.getExternalStorageDirectory() + "/antTTS/" + ttsName))//加载选择的语音提示
						   reInitTTS(null);//加载失败则加载默认语音提示
						}
						
						
					}
					clearPrefs();
					reloadttslist();
					// 根据<tts id="n"/>标记切换语音包：0为第一个，1为下一个，-1为上一个
					Pattern ttsPattern = Pattern.compile("<tts id=\"(-?\\d+)\"/>");
					Matcher ttsMatcher = ttsPattern.matcher(mText);
					// Example with two packages at index 0 and id -1: 0-1 is -1, +2 is 1, and 1%2
					// is 1. With id 1 from index 1: 2%2 is 0. Other ids are ignored.
					if(1<=m_TTSList.size() && ttsMatcher.find()){
						int ttsid = Integer.parseInt(ttsMatcher.group(1));
						if(0==ttsid){
							if(0!=m_iCurTTSIndex){
								m_iCurTTSIndex = 0;
								reInitTTS(Environment.getExternalStorageDirectory() + "/antTTS/" + m_TTSList.get(m_iCurTTSIndex));
							}
						}
						else if(1==ttsid){
							m_iCurTTSIndex++;
							m_iCurTTSIndex %= m_TTSList.size();
							reInitTTS(Environment.getExternalStorageDirectory() + "/antTTS/" + m_TTSList.get(m_iCurTTSIndex));
						}
						else if(-1==ttsid){
							m_iCurTTSIndex--;
							m_iCurTTSIndex += m_TTSList.size();
							m_iCurTTSIndex %= m_TTSList.size();
							reInitTTS(Environment.getExternalStorageDirectory() + "/antTTS/" + m_TTSList.get(m_iCurTTSIndex));
						}
					}
					// Rendered here, after the voice above is set up or switched.
					TTSEngine.generate(ttsStringProcess(mText), ttsID);
					handler.removeMessages(MSG_PLAY_TTS);
					// The play message waits miBefore ms, and any play message still pending is
					// dropped first so only the newest text is played.
					handler.sendEmptyMessageDelayed(MSG_PLAY_TTS, miBefore);
				} catch (Exception ee) {
					ee.printStackTrace();
				} catch (Error e1) {
					e1.printStackTrace();
				}
			}
		}
	};

	public TTSPlayer(Context context, Callback callback) {
		mContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mCallback = callback;
		mTTSGenerThread.start();
		// m_ttsFolderPath is set only when antTTS has entries; otherwise getTTSFiles returns null
		// and no package is picked from disk.
		File[] TTSList = (new File(Environment.getExternalStorageDirectory() + "/antTTS/")).listFiles();
		if(null != TTSList && 0 != TTSList.length){
			m_ttsFolderPath = Environment.getExternalStorageDirectory() + "/antTTS";
			clearPrefs();
			reloadttslist();
		}
	}
	
	/**
	 * Holds at most two names, and "tts2" is listed only when "tts" is set.
	 */
	private void reloadttslist(){
		m_TTSList.clear();
		if(!prefs.getString("tts", "").equals("")){
			m_TTSList.add(prefs.getString("tts", ""));
			if(!prefs.getString("tts2", "").equals(""))
				m_TTSList.add(prefs.getString("tts2", ""));
		}
	}
	
	/**
	 * Three passes over the preferences. First, clear any name whose folder lacks Resource.irf.
	 * Next, move a valid "tts2" up when "tts" is empty. Last, if both are empty, fill them from
	 * the first two packages found on disk.
	 */
	private void clearPrefs() {
		String tts = prefs.getString("tts", "");
		if(!tts.equals("")){
			File file = new File(m_ttsFolderPath+"/"+tts, "Resource.irf");
			if (!file.exists()){
				prefs.edit().putString("tts", "").commit();
			}
		}
		tts = prefs.getString("tts", "");
		String tts2 = prefs.getString("tts2", "");
		if(!tts2.equals("")){
			File file = new File(m_ttsFolderPath+"/"+tts2, "Resource.irf");
			if (!file.exists()){
				prefs.edit().putString("tts2", "").commit();
			}else{
				if(tts.equals("")){
					prefs.edit().putString("tts", tts2).commit();
					prefs.edit().putString("tts2", "").commit();
				}
			}
		}
		tts = prefs.getString("tts", "");
		tts2 = prefs.getString("tts2", "");
		if(tts.equals("")&&tts2.equals("")){
			List<String> ttsFiles = getTTSFiles();
			if(null != ttsFiles && ttsFiles.size() > 0){
				prefs.edit().putString("tts", ttsFiles.get(0)).commit();
				if(ttsFiles.size() > 1){
					prefs.edit().putString("tts2", ttsFiles.get(1)).commit();
				}
			}
		}
	}
	
	/**
	 * Returns names of subfolders that contain Resource.irf, in listFiles order. Returns null if
	 * there is no folder or it is empty.
	 */
	private List<String> getTTSFiles() {
		List<String> res = null;
		// 未找到语音包目录
		if (m_ttsFolderPath == null) {
			return res;
		}
		File f = new File(m_ttsFolderPath);
		if (f.exists()) {
			File[] flist = f.listFiles();
			if (flist != null && flist.length > 0) {
				res = new ArrayList<String>();
				
				for (int i = 0; i < flist.length; i++) {
					File file = flist[i];
					// 文件夹
					if (file.isDirectory()) {
						File ttsfile = new File(file.getPath(),
								"Resource.irf");
						if (ttsfile.exists()) {
							res.add(file.getName());
						}
					}
				}
			}
		}
		
		return res;
	}

	/**
	 * The interrupt ends a pending wait through the caught exception. The loop then checks
	 * mbTTSThreadStoped only after a task has been queued.
	 */
	public void close() {
		mbTTSThreadStoped = true;
		synchronized (mTTSTaskLock) {
			mTTSTaskLock.notify();
		}
		try {
			mTTSGenerThread.interrupt();
		} catch (Exception e) {
		}

	}

	/**
	 * Example: before 500, duration 2000 and after 300 give true for 2800 ms after playString.
	 * miDuration is 0 until the handler prepares the file.
	 */
	public boolean isPlaying() {
		long t = System.currentTimeMillis() - mtStartedTime;
		return t < miDuration + miBefore + miAfter;
	}

	/**
	 * 获取音乐持续时间
	 * 
	 * @return
	 */
	public long getDuration() {
		return miDuration + miBefore + miAfter;
	}

	public void playString(String text, long before, long after) {
		// Timings are cleared before new values are stored, so isPlaying and getDuration never mix
		// the old text's duration with the new delays.
		ttsID = 0xffff;
		miAfter = 0;
		miBefore = 0;
		miDuration = 0;
		mtStartedTime = 0;
		try {
			if (mTTSPlayer != null) {
				mTTSPlayer.reset();
			}
		} catch (Exception e) {
		}

		miAfter = after;
		miBefore = before;
		mtStartedTime = System.currentTimeMillis();
		mText = text;
		synchronized (mTTSTaskLock) {
			mTTSTaskCnt = 1;
			mTTSTaskLock.notify();
		}
	}
	
	/**
	 * 停止播放
	 */
	public void stop(){
		// Dropping the pending message keeps a queued text from starting after stop.
		handler.removeMessages(MSG_PLAY_TTS);
		if(null != mTTSPlayer){
			mTTSPlayer.release();
			mTTSPlayer = null;
		}
	}
	
	private String ttsStringProcess(String str) {
		// Markup tags and bracketed asides, in ASCII or fullwidth parentheses, are removed first.
		// Then word-level substitutions run before the pattern passes.
		String playStr = str.replaceAll("<[^>]*>", "") // 移除TTS标识符
				.replaceAll("[\\(（][^\\)）]*[\\)）]", "")
				.replaceAll(" ", "、").replaceAll("京藏", "京奘")
				.replaceAll("地", "帝").replaceAll("着凉", "招凉").replaceAll("一路同行", "一路同形")
				.replaceAll("蓟门桥", "记门桥").replaceAll("车多缓慢", ",车多缓慢")
				.replaceAll("车行", "车形").replaceAll("堡", "\u7011").replaceAll("G", "g")
				.replaceAll("限行", "限形").replaceAll("环绕行", "环 绕行")
				.replaceAll("#", "号").replaceAll("风转", "风\u5b68");

		Matcher matcher = mClothesPattern.matcher(playStr);
		while (matcher.find()) {
			String matcherStr = matcher.group();
			playStr = playStr.replaceAll(matcherStr, "穿、"
					+ matcherStr.substring(1));
		}

		Matcher matcher2 = mClothesPattern2.matcher(playStr);
		while (matcher2.find()) {
			String matcherStr = matcher2.group();
			playStr = playStr.replaceAll(matcherStr, "泥"
					+ matcherStr.substring(1));
		}

		Matcher matcher3 = mCommaPattern.matcher(playStr);
		while (matcher3.find()) {
			String matcherStr = matcher3.group();
			playStr = playStr.replaceAll(matcherStr, matcherStr.substring(0, 1)
					+ "、" + matcherStr.substring(1));
		}

		// Digits are converted last, after ToDBC in resetDescription turns fullwidth digits into
		// ASCII ones.
		playStr = resetDescription(playStr);
		return playStr + "。";
	}

	private boolean initTTS(int dialect, int subtype) {
		currentTTSPath = "/data/data/" + mContext.getPackageName()
				+ "/ttsdata/";
		if (Environment.getExternalStorageState() != null
				&& Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
			currentTTSPath = "/sdcard/antTTS/";
		}
		String ttsPath = "/mnt" + currentTTSPath
				+ PreferenceManager.getDefaultSharedPreferences(mContext)
						.getString("tts", "");
		// nParamValue changes only for that one package path and is never reset, so later voices
		// keep the 56.
		if (ttsPath.equals(mStrGuangDongMan)) {
			nParamValue = 56;
		}

		synchronized (TTSEngine.m_iGenLock) {
			boolean bReturnValue = false;
			TTSEngine.cleanup();
			
			// A failed init is retried once and the second result is not checked.
			if (!TTSEngine.init("ant_tts2")) {
				TTSEngine.init("ant_tts2");
			}

			TTSEngine.setParams(nParamID, nParamValue);
			TTSEngine.setSrcDir(mContext);
			String dir = "/data/data/" + mContext.getPackageName();
			if (!(new File(dir)).isDirectory()) {
				(new File(dir)).mkdirs();
			}
			TTSEngine.setDesDir(dir);			
			ttsResFile = dir + "/" + ttsID + ".wav";
			// Renders an empty string, so the return value reports whether the engine can generate
			// at all.
			bReturnValue = TTSEngine.generate("", ttsID);
			return bReturnValue;
		}
	}

	/**
	 * Reload TTS
	 * 
	 * @param srcdir
	 *            source directory
	 */
	public boolean reInitTTS(String srcdir) {

		// Returns false only through initTTS. A folder with Resource.irf returns true without a
		// test render.
		if (mStrGuangDongMan.equals(srcdir)) {
			nParamValue = 56;
		}
		synchronized (TTSEngine.m_iGenLock) {
			boolean bReturnValue = false;
			if (srcdir == null || "".equals(srcdir)) {
				bReturnValue = initTTS(DIALECT_PUTONGHUA, 0);
				return bReturnValue;
			}
			File resfile = new File(srcdir, "Resource.irf");

			if (!resfile.exists()) {
				bReturnValue = initTTS(DIALECT_PUTONGHUA, 0);

			} else {
				TTSEngine.cleanup();
				if (!TTSEngine.init("ant_tts2")) {
					TTSEngine.init("ant_tts2");
				}
				TTSEngine.setParams(nParamID, nParamValue);
				TTSEngine.setSrcDir(srcdir);
				currentTTSPath = srcdir;
				String dir = "/data/data/" + mContext.getPackageName();
				if (!(new File(dir)).isDirectory()) {
					(new File(dir)).mkdirs();
				}
				TTSEngine.setDesDir(dir);				
				ttsResFile = dir + "/" + ttsID + ".wav";
				bReturnValue = true;
			}
			return bReturnValue;
		}
	}

	/**
	 * 删除TTS的时候，如果TTS正在被使用，则切换为默认TTS
	 * 
	 * @param srcdir
	 */
	public void deleteTTSFile(String srcdir) {
		// Suffix match, so passing the folder name alone, with or without a trailing slash, is
		// enough.
		if (srcdir != null
				&& (currentTTSPath.endsWith(srcdir) || currentTTSPath
						.endsWith(srcdir + "/"))) {
			initTTS(DIALECT_PUTONGHUA, 0);
		}
	}

	/**
	 * 是否播放提示音
	 */
	public void setPlayerOn(boolean on) {
		mPlayerOn = on;
	}

	/**
	 * 当前TTS播放器状态
	 */
	public boolean getPlayerStat() {
		return mPlayerOn;
	}

	/**
	 * Replace number in desc.
	 * 
	 * @return Result string
	 */
	public static String resetDescription(String soundname) {
		if (soundname == null)
			return soundname;
		// Example: "第12路" becomes "第一二路", since neither neighbour is listed. In "12:30", both runs
		// sit beside ':' and stay digits. Digits are spoken one by one, not as a whole number.
		String playStr = ToDBC(soundname);

		Pattern pattern = Pattern.compile("[0-9]+");
		Matcher matcher = pattern.matcher(playStr);
		String res = "";
		String matcherStr;
		int pos = 0;
		while (matcher.find()) {
			matcherStr = matcher.group();
			int start = matcher.start();
			int end = matcher.end();

			if (!(start > 0 && needChangeByStartChar(playStr
					.charAt(start - 1)))
					&& !(end < playStr.length() && needChangeByEndChar(playStr
							.charAt(end)))) {
				res += playStr.substring(pos, start) + NumToCh(matcherStr);
				pos = end;
			}
		}
		res += playStr.substring(pos);
		soundname = res;
		return soundname;
	}

	/**
	 * 两头带有这些符合的数字保持不变
	 */
	public static boolean needChangeByEndChar(char c) {
		for (int i = 0; i < EndStr.length; i++) {
			if (c == EndStr[i])
				return true;
		}
		return false;
	}

	public static boolean needChangeByStartChar(char c) {
		for (int i = 0; i < StartStr.length; i++) {
			if (c == StartStr[i])
				return true;
		}
		return false;

	}

	/**
	 * 把全角字符转换为半角字符
	 * 
	 * @param input
	 * @return
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// 12288 is the ideographic space, which becomes an ASCII space. Codes 65281–65374
			// shift down by 65248 onto ASCII 33–126, so fullwidth 'Ａ' (65313) becomes 'A' (65).
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}

			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * 数字转换
	 * 
	 * @param input
	 * @return
	 */
	public static String NumToCh(String input) {
		// Input is always a run matched by [0-9]+, so each character parses to a valid ChStr
		// index.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			c[i] = ChStr[Integer.parseInt(String.valueOf(c[i]))];
		}
		return new String(c);
	}
	
	/**
	 * 设置播放器音量
	 * @param leftVolume
	 * @param rightVolume
	 */
	public void setVolume(float leftVolume, float rightVolume){
		// Has no effect before the first play or after stop, when no player exists.
		if(null != mTTSPlayer){
			mTTSPlayer.setVolume(leftVolume, rightVolume);
		}
	}

	public interface Callback {
		/**
		 * 语音播放回调
		 * 
		 * @param text
		 *            描述
		 * @param duration
		 *            预测时长，包括后置停顿时间
		 */
		void onTTSStarted(String text, long duration);
	}
}
