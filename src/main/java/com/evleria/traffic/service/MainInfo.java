/*
 * Holds process-wide state behind one lazily created instance: the application Context, its
 * default SharedPreferences, a UI Handler, the remote ITIService, the last reported speed and a
 * logging switch. SetContext must run before the preference-backed getters return stored values;
 * until then they return fixed defaults ("" for the user name, 1 for bus info, true for background
 * music). The three log methods append timestamped text to files only after setUserLog(true),
 * writing to external storage when it is mounted and to the app's internal files directory
 * otherwise. Navigation events leave either as empty messages to the registered Handler or as
 * broadcasts through a TIDataService passed in by the caller.
 */
package com.evleria.traffic.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.evleria.uicommon.Constant;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/// 公共信息数据管理类（单例）
public class MainInfo
{
	//T 实用中请设为false
	private static boolean mbDebug = false;

	/** 单例 */
	private static MainInfo m_hinst 				= null;
	/**
	 * Gives each log line a timestamp down to milliseconds, e.g. "yyyy-MM-dd HH:mm:ss:SSS"
	 * followed by a space and the text.
	 */
	private SimpleDateFormat dateFormat 			= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	private Context 		m_oContext 				= null;
	private Handler				handler			= null;
	
	/**
	 * Off by default, so AddLog and AddFlowLog return at once until setUserLog(true) is called.
	 */
	private boolean mbUserLog							= false;
	
	public void setUserLog(boolean use_log){
		mbUserLog	=	use_log;
	}
	
	///	构造一个实例
	public static MainInfo GetInstance()
	{
		final MainInfo hinst;
		// The first call creates the instance and every later call returns that same object.
		if (m_hinst != null)
		{
			hinst = m_hinst;
		}
		else
		{
			m_hinst = new MainInfo();
			hinst = m_hinst;
		}
		return hinst;
	}
	
	private SharedPreferences prefs=null;
	public void SetContext(Context context){
		// Only the first context is kept, stored as its application context; later calls still
		// pass the kept context to Constant.setContext.
		if(m_oContext == null)
			m_oContext = context.getApplicationContext();
		Constant.setContext(m_oContext);
		// Preferences are bound once to the default preferences of the kept context.
		if(prefs == null)
			prefs	=	PreferenceManager.getDefaultSharedPreferences(m_oContext);
	}
	
	public Context GetContext(){
		return m_oContext;
	}

	
	private ITIService mTrafficService = null;
	
	public void setTrafficService(ITIService service){
		this.mTrafficService = service;
	}
	
	public ITIService getTrafficService(){
		return mTrafficService;
	}

	public void AddLog(String text)
	{
		if(!mbUserLog)	return;
		String LogFile = getLogDirectory();
		if (LogFile == null) return;
		try
		{
			// Opens in append mode and ends each entry with CRLF, so the file grows across calls
			// and runs.
			FileWriter fw= new FileWriter(LogFile+"log.txt", true);
			String strTime = dateFormat.format(new Date());
			fw.write(strTime+" "+text+"\r\n");
			fw.close();
		}
		catch (Exception e)
		{
			
		}
	}

	///	日志
	public void AddLog(Exception e)
	{
		if(!mbUserLog)	return;
		String LogFile = getLogDirectory();
		if (LogFile == null) return;
		try
		{
			FileWriter fw= new FileWriter(LogFile+"log.txt", true);
			PrintWriter pw = new PrintWriter(fw);
			// Stack traces are written without a timestamp; any I/O failure is swallowed like in
			// the text overload.
			e.printStackTrace(pw);
			fw.close();
		}
		catch (Exception e1)
		{
			
		}
	}
	
	/// 获取日志目录
	private String getLogDirectory()
	{
		String logDirectory = null;
		// Returns null only when external storage is not mounted and no context has been set,
		// which makes each log method skip writing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.evleria.traffic/log/";
		}
		else
		{
			if (m_oContext == null) 
				return logDirectory;
			logDirectory = m_oContext.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
		}
		
		// Guarantees a trailing slash so callers can append a file name directly.
		if (!logDirectory.endsWith("/"))
		{
			logDirectory += "/";
		}
		
		File File = new File(logDirectory);
		if (!File.exists())
		{
			// The mkdirs result is ignored; if the directory cannot be created, the following
			// FileWriter throws and the caller's catch discards it.
			File.mkdirs();
		}
		
		return logDirectory;
	}
	
	public String getUserName(){
		return prefs==null ? "" : prefs.getString("userName", "");
	}
	
	public void setHandler(Handler handler){
		this.handler	=	handler;
	}
	
	public Handler getHandler(){
		return handler;
	}
	
	public void UpdateNaviLine(){
		if(handler != null){
			// Sends message code 2003 to whichever Handler was set; does nothing if none is set.
			handler.sendEmptyMessage(2003);
		}
	}
	
	/**
	 * Passes slat and slon in the maxLevel and id slots of notifyCallbacks, with type 2001.
	 */
	public void UpdateCar(TIDataService mBinder, int slat, int slon){
		if(mBinder != null)
			mBinder.notifyCallbacks("", slat, slon, 2001);
	}
	
	public void NaviFinish(TIDataService mBinder){
		if(mBinder != null)
			mBinder.notifyCallbacks("", 0,0, 2005);
	}
	
	public void NaviRequest(TIDataService mBinder){
		if(mBinder != null)
			mBinder.notifyCallbacks("", 0,0, 2006);
	}
	
	public void DisableLocation(){
		if(handler != null){
			handler.sendEmptyMessage(2002);
		}
	}
	
	
	public void SetBusInfo(boolean enable){
		if(prefs != null)
			prefs.edit().putInt("businfo", enable ? 1 : 0).commit();
	}
	
	public int GetBusInfo(){
		if(prefs != null){
			// An unset value reads as 1, the same value SetBusInfo stores for enabled.
			return prefs.getInt("businfo",1);
		}
		return 1;
	}
	
	public boolean getBGMusicStat(){
		return prefs==null ? true : prefs.getBoolean("bg_music", true);
	}

	public void Close(){
	}
	
	public boolean isDebug(){
		return mbDebug;
	}
	
	public void setDebug(boolean d){
		mbDebug	=	d;
	}
	
	public void SimNaviStart(int start,int end){
		if(mTrafficService!=null){
			try {
				mTrafficService.SimNaviStart(start,end);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private int mSpeed=-1;
	private long mLastGPSTime=0;
	public void setSpeed(int speed){
		this.mSpeed	=	speed;
		// Records when the speed arrived so getSpeed can expire it.
		mLastGPSTime	=	System.currentTimeMillis();
	}
	
	public int getSpeed(){
		// A speed older than 5000 ms reads as -1: set 40 at t=0, then t=4000 gives 40 and t=6000
		// gives -1; before any setSpeed the zero timestamp also yields -1.
		return System.currentTimeMillis()-mLastGPSTime>5*1000 ? -1 : mSpeed;
	}
	
	public void commandPlay(String message,int id){
		try{
			// Any exception, including the one raised when no service has been set, is discarded.
			mTrafficService.commandPlay(message, id);
		}catch(Exception e){
		}
	}
	
	
	public void AddFlowLog(String text,String filename)
	{
		if(!mbUserLog)	return;
		String LogFile = getLogDirectory();
		if (LogFile == null) return;
		try
		{
			// Works like AddLog(String) but appends to the caller-named file inside the log
			// directory.
			FileWriter fw= new FileWriter(LogFile+filename, true);
			String strTime = dateFormat.format(new Date());
			fw.write(strTime+" "+text+"\r\n");
			fw.close();
		}
		catch (Exception e)
		{
			
		}
	}
}
