/*
 * Gathers app-wide message codes, service addresses, distribution-channel tags and static helpers
 * for dialogs, device identity, screen wake, traffic-text styling and road colouring. Most device
 * and resource helpers read the static context stored by setContext, so setContext has to run
 * before getDeviceID, getMDN, getSoftVersion, getSoftChannel, the wake-lock pair or the raw-id
 * lookups; getIMSI alone checks for a missing context. Identity lookups cache their first answer
 * in static fields, so later calls skip the system services. Several dialog builders also keep the
 * dialog they create in a static field, so only the newest one is reachable there. Button handlers
 * report the user's choice by sending message codes defined here to a caller's Handler.
 */
package com.evleria.uicommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.evleria.entry.DestObj;
import com.evleria.obj.PoiBase;
import com.evleria.traffic.route.GisToolSet;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.MapActivity;
import com.evleria.traffic.R;
import com.evleria.traffic.act.UploadDetail;
import com.evleria.traffic.data.DestManager;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.service.MainInfo;
import com.evleria.ttsdownload.TTSListActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so callers use the class by name.
 */
public class Constant {
	/**
	 * Message codes start at MSG_BASE. All codes here, including the two ACT_REQ request codes,
	 * are distinct, and 518 is not assigned.
	 */
	public static final int MSG_BASE = 512;
	public static final int MSG_PROGRESS_DIALOG = 513;
	public static final int MSG_PROGRESS_DIALOG_DISMISS = 514;
	public static final int MSG_SUBMIT = 515;
	public static final int MSG_NO_RESULT = 516;
	public static final int MSG_SUCCESS = 517;
	public static final int MSG_LOC_SUCCESS = 519;


	public static final int MSG_DEL_NET_PHOTO = 520;

	public static final int MSG_SHOW_MAP = 521;

	public static final int MSG_IS_REGISTER = 522;
	public static final int MSG_UN_REGISTER = 523;

	/**
	 * 查看网络返回的图片
	 */
	public static final int MSG_SHOW_PHOTO = 524;
	/**
	 * 删除网络图片错误
	 */
	public static final int MSG_DEL_NET_PHOTO_ERROR = 525;

	/**
	 * 获取图片列表时的提示框
	 */
	public static final int MSG_PROGRESS_DIALOG_GETPHOTOLIST = 526;
	
	/**
	 * 非本SIM卡不能注册错误
	 */
	public static final int MSG_NO_MDN = 527;
	
	public static final int MSG_PROGRESS_DIALOG_CHECKNICK = 528;
	
	public static final int MSG_ERR = 529;
	
	public static final int MSG_POI_END = 530;
	
	/**
	 * Request codes share the same numbering range as the message codes, so they cannot be
	 * mistaken for one another in a shared switch.
	 */
	public static final int ACT_REQ_NEWCNL = 536;
	public static final int ACT_REQ_ADDCH = 537;
	public static final int MSG_DIALOG_STOPNAVI = 531;
	
	public static final int MSG_NET_ERR = 532;

	public static final int MSG_SEARCH_NULL = 533;
	public static final int MSG_ENTER = 534;

	public static final int MSG_CHANNEL_ADD = 535;
	
	public static final int MSG_EXPORT = 539;
	
	public static final int MSG_NET_TIMEOUT = 538;
	public static final int MSG_POI_CANCEL = 540;
	public static final int MSG_SERV_ERR = 541;
	public static final int MSG_REG_SUB = 542;
	
	
	/**
	 * Base addresses of the HTTP services, each a fixed host and port.
	 */
	public static final String URL_POI_SEARCH = "http://app2.service.example:8081"; //搜索服务器的地址
	public static final String URL_FEEDBACK = "http://app1.service.example:8083";
	public static final String URL_REGISTER="http://app1.service.example:8082";
	public static final String URL_UPLOAD = "http://app1.service.example:8081";
	public static final String URL_CURCITY = "http://app0.service.example:8081/cgi-bin";

	public static final String URL_TRAFFIC = "http://app0.service.example:8082";   //路况地址
	public static final String URL_MAP = "http://app1.service.example:8084";       //地图地址
	public static final String URL_MAP_TRAFFIC = "http://app2.service.example:8085";   
	public static final String URL_APK_UPDATE = "http://app2.service.example:8083"; //apk下载地址	
	public static final String URL_TTS_DOWNLOAD = "http://demo.service.example:8082";  //语音地址
	
	public static String mobileType;
	/**
	 * Map display states, numbered 0 to 3.
	 */
	public static final int MAP_MODE_MAIN = 0; //主地图模式
	public static final int MAP_MODE_ROUTE = 1;//规划路径模式
	public static final int MAP_MODE_NAVI = 2;//导航中模式
	public static final int MAP_MODE_NAVI_MODE = 3;//导航模式选择状态
	/**
	 * Held only while setScreen(true) is in effect; null whenever no lock is held.
	 */
	public static  PowerManager.WakeLock mWakeLock = null;
	/**
	 * Identity caches: null means not yet queried. mIMSI starts as "" instead, and getIMSI treats
	 * "" as not yet known.
	 */
	public static  String mMDN = null;
	public static  String mIMSI = "";
	public static  String mDeviceID = null;
	public static  String mIP = null;
	private static Context mContext = null;
	/**
	 * Both stay "" until checkReportApp finds the report package among launcher activities.
	 */
	public static String report_pack_name = "";
	public static String report_class_name = "";
	
	/**
	 * Holds the most recently shown progress dialog so other code can dismiss it; each new
	 * progress dialog replaces the reference.
	 */
	public static ProgressDialog progressDialog = null;
	public static Dialog viewDialog =null;
	public static int city = 110000;
	public static Dialog downloadTTSDialog = null;
	
	/**
	 * Only the first call has any effect. If MainInfo already holds a context, that context is
	 * kept in place of the argument, and every later call is ignored.
	 */
	public static void setContext(Context context)
	{
		if(mContext == null)
		{
			mContext = context;
			
			if(MainInfo.GetInstance().GetContext()!=null)
			{
				mContext = MainInfo.GetInstance().GetContext();
			}
		}
	}
	
	/**
	 * Maps a device id to the last "lon,lat" accepted by isUploadData. countMap is read for any
	 * device already present in this map.
	 */
	private static HashMap<String, String> map = new HashMap<String, String>();
	public static HashMap<String, Integer> countMap = new HashMap<String, Integer>();
	//各语音引擎的提示音
	public static String[] raw = {
		"ti_bg0","ti_bg1","ti_bg2","ti_bg3","ti_sd0","ti_sd1","ti_sd2","ti_sd3","ti_sd4","ti_sd5"};
	//语音数据下载路径
	public static String rawSdPath = "/sdcard/antRaw/";
	//背景音乐
	public static String[] bgMusic = {
		"ti_bg0","ti_bg1","ti_bg2","ti_bg3"
	};
	//背景声音
	public static String[] bgSound = {
		"ti_sd0","ti_sd1","ti_sd2","ti_sd3","ti_sd4","ti_sd5","ti_sd6"
	};
	
	
	/**
	 * Builds an unshown message dialog with one confirm button. Its empty listener is enough,
	 * because AlertDialog closes itself on any button press.
	 */
	public static Dialog getDialog(Context context,String message){
        Dialog dialog = new AlertDialog.Builder(context)

        .setMessage(message)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) {
            } 
        })
        .create();
        return dialog;
	}
	
	/**
	 * Confirm sends MSG_DIALOG_STOPNAVI to the handler; cancel only closes the dialog.
	 */
	public static Dialog getDialogHandler(Context context,String message,final Handler handler){
        Dialog dialog = new AlertDialog.Builder(context)

        .setMessage(message)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) {
            	handler.sendEmptyMessage(MSG_DIALOG_STOPNAVI);
            } 
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            }
        	
        })
        .create();
        return dialog;
	}
	
	/**
	 * Confirm only closes the dialog. The second button opens MapActivity and finishes the caller,
	 * so the context must be an Activity.
	 */
	public static Dialog getDownloadMapDialog(final Context context,String message){
        Dialog dialog = new AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) {
            } 
        })
        .setNegativeButton("以后再说", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
                context.startActivity(new Intent(context,MapActivity.class));
            	((Activity)context).finish();
            }
        })
        .create();
        return dialog;
	}
	
	/**
	 * Indeterminate progress dialog that the back key can cancel. Nothing listens for the cancel
	 * here.
	 */
	public static void getProgressDialog(Context context,String msg)
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	/**
	 * Asks whether to make the POI a new traffic channel. The map activity from
	 * ApplicationEx.getMapAct must exist, because every path except the channel-limit one posts to
	 * its handler.
	 */
	public static Dialog getAddChannleDialog(final Context context,final PoiBase poi){
        Dialog dialog = new AlertDialog.Builder(context)
        .setTitle("提示")
        .setMessage("是否将 \"" + poi.name + "\" 作为目的地建立新路况频道")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) {
            	DestManager mChannelMgr = ((ApplicationEx)context.getApplicationContext()).getmChannelManager();
            	// 频道数上限
            	if(mChannelMgr.getChannelList().size()>=32)
            	{
        			// At 32 or more channels only this warning appears; no channel is added and no
        			// bubble-reset message is sent.
        			Constant.getDialog(context, "频道数已达到上限，请先删除！").show();	
            	}
            	else
            	{
            		DestObj mDestObj = new DestObj(poi);
            		// A false result from addDest is reported to the user as a duplicate channel
            		// name.
            		boolean bResult = mChannelMgr.addDest(mDestObj);
                	if(bResult)
                	{
                		Toast.makeText(context, "频道添加成功", Toast.LENGTH_LONG).show();	
                		((ApplicationEx)Constant.mContext.getApplicationContext()).startPlayService(mDestObj);
                		// After a successful add the play service is started for the new channel.
                		// The map's panel is then told to hide, with MSG_BASE carried in arg1.
                		Message msg = new Message();
                		msg.what = HandleMsg.MESSAGE_PANEL_HIDE;
                		msg.arg1 = MSG_BASE;
                		((ApplicationEx)context.getApplicationContext()).getMapAct().getHandler().sendMessage(msg);
                		((ApplicationEx)context.getApplicationContext()).addActionInfo(context.getClass().getName(), "createChannel", poi.name);
                	}
                	else
                	{
                		Toast.makeText(context, "频道名称已存在", Toast.LENGTH_LONG).show();	
                	}
                	// Sent whether or not the add succeeded, so the map bubble is reset after
                	// every attempt below the limit.
                	Message msg = new Message();
            		msg.what = HandleMsg.MESSAGE_BUBBLE_RESET;
            		((ApplicationEx)context.getApplicationContext()).getMapAct().getHandler().sendMessage(msg);
            	}
            } 
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            	// Cancelling resets the map bubble as well, matching the confirm path.
            	Message msg = new Message();
        		msg.what = HandleMsg.MESSAGE_BUBBLE_RESET;
        		((ApplicationEx)context.getApplicationContext()).getMapAct().getHandler().sendMessage(msg);
            } 
        })
        .create();
        return dialog;
	}
	
	/**
	 * Styles a traffic sentence by scanning each start index. Connector characters such as 由, 到
	 * and 在, and words such as 行驶 and 公里, are shrunk to 70% size. The traffic-state words are
	 * coloured: 畅通 green (48,177,0), 拥堵 dark red (153,0,0) and 缓慢 yellow (255,204,0). Example
	 * "北京到天津畅通": index 2 (到) is shrunk and indexes 5–6 are green.
	 */
	public static SpannableString textSpan(String text){
		SpannableString spannableString = new SpannableString(text);
		// i stops at length-2, so substring(i, i+2) always stays inside the text. Text shorter
		// than two characters gets no spans.
		for(int i=0;i<text.length()-1;i++){
			if(text.substring(i, i+1).equals("由") || text.substring(i, i+1).equals("从")){
				spannableString.setSpan(new RelativeSizeSpan(0.7f), i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if(text.substring(i, i+1).equals("到") || text.substring(i, i+1).equals("向")){
				spannableString.setSpan(new RelativeSizeSpan(0.7f), i,i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if(text.substring(i, i+1).equals("在")){
				spannableString.setSpan(new RelativeSizeSpan(0.7f), i,i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// The three state words are exclusive at one index, so at most one colour span starts
			// at any position.
			if(text.substring(i, i+2).equals("畅通")){
				spannableString.setSpan(new ForegroundColorSpan(Color.argb(255, 48, 177, 0)), i, i+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}else if(text.substring(i, i+2).equals("拥堵")){
				spannableString.setSpan(new ForegroundColorSpan(Color.argb(255, 153, 0, 0)), i, i+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}else if(text.substring(i, i+2).equals("缓慢")){
				spannableString.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 204, 0)), i, i+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			if(text.substring(i, i+2).equals("时速")){
				// This span covers the two matched characters plus the one after them, if any.
				spannableString.setSpan(new RelativeSizeSpan(0.7f), i, Math.min(i+3, text.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
			if(text.substring(i, i+2).equals("行驶") || text.substring(i, i+2).equals("公里") || text.substring(i, i+2).equals("车多") || text.substring(i, i+2).equals("非常")){
				spannableString.setSpan(new RelativeSizeSpan(0.7f), i,i+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}
	
	/**
	 * Builds the label from the package versionName; for versionName "2.1" the result is
	 * "V2.1公测版". A failed package lookup is swallowed and version stays null.
	 */
	public static String getSoftVersion()
	{
		String version = null;
		
		try{
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		}catch (PackageManager.NameNotFoundException exception){
		 
		}
		return "V"+version+"公测版";
	}
	
	/**
	 * The context must be an Activity. The value is the default display's pixel height as reported
	 * by Display.getHeight.
	 */
	public static int getScreenHeight(Context c) {  
      Display display = ((Activity)c).getWindowManager().getDefaultDisplay();  
      return display.getHeight();
  } 
	
	/**
	 * Same Activity requirement as getScreenHeight; returns the pixel width.
	 */
	public static int getScreenWidth(Context c) {  
	      Display display = ((Activity)c).getWindowManager().getDefaultDisplay();  
	      return display.getWidth();
    } 
	
	/**
	 * Lists every launcher activity and looks for the report package. On a match the class name is
	 * built as package plus ".ReportActivity". Without a match the fields keep their previous
	 * values.
	 */
	public static void checkReportApp(Context context)
	{
		Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);       
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);   
		List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(mainIntent, 0);
		// The scan runs from last to first and does not stop at a match; only an equal package
		// name is accepted.
		for (int i = apps.size()-1; i>= 0; i--)
		{
			ResolveInfo info = apps.get(i);
			if(info.activityInfo.packageName.equals("com.evleria.traffic.report"))
			{
				report_pack_name = info.activityInfo.packageName;
				report_class_name = report_pack_name+".ReportActivity";
			}
		}
	}
	
	
	/**
	 * A non-empty cached IMSI is returned directly. An empty one is queried again on each call, so
	 * a later call can succeed after an earlier one had no SIM data.
	 */
	public static String getIMSI()
	{
		if(mIMSI!=null && !mIMSI.equals(""))
		{
			return mIMSI;
		}
		
		if(mContext != null)
		{
			TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			mIMSI = mTelephonyMgr.getSubscriberId();
		}
		// A null subscriber id, or a missing context, leaves "" so callers never get null.
		if(mIMSI == null) 
		{
			mIMSI = "";
		}
		
		return mIMSI;
	}
	
	/**
	 * Unlike getIMSI, an empty result is cached too, so a device that once reported no id is never
	 * queried again.
	 */
	public static String getDeviceID()
	{
		if(mDeviceID!=null)
		{
			return mDeviceID;
		}
		
		TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mDeviceID = mTelephonyMgr.getDeviceId();
		if(mDeviceID == null) 
		{
			mDeviceID = "";
		}
		
		return mDeviceID;
	}
	
	/**
	 * Walks every network interface and returns the first address that is not loopback. That may
	 * be IPv4 or IPv6, depending on enumeration order. The answer, including "", is cached for the
	 * life of the process.
	 */
	public static String GetIPAddress()
    {   
        if(mIP!=null)
        {
        	return mIP;
        }
        
        try   
        {   
        	for (Enumeration<NetworkInterface> netInterfaces = NetworkInterface  
        			                .getNetworkInterfaces(); netInterfaces.hasMoreElements();)  
        	{  
        		NetworkInterface ni = netInterfaces.nextElement();  
        		for (Enumeration<InetAddress> ips = ni.getInetAddresses(); ips.hasMoreElements();)  
        		{
        			InetAddress ip = ips.nextElement();  
        			// Loopback addresses are skipped so the local-only address is never reported.
        			if (!ip.isLoopbackAddress()) {
	        			mIP = ip.getHostAddress();  
	        			return mIP;  
        			}
        		}
        	}   
        }   
        catch (Exception ex)   
        {   

        }   
        // Reached when no interface has a non-loopback address or the enumeration throws.
        mIP = "";
        return mIP;
    }      
    

    /**
     *  获得手机型号
     * @return
     */
     public static String getPhoneTypeCode(){
    	    return  android.os.Build.MODEL;
    }

    /**
     * 获得操作系统版本
     * @return
     */
     public static String getAndroidVersion(){
	    // For release "4.0.3" this yields "Android 4.0.3"; a null release yields "".
	    return Build.VERSION.RELEASE!=null?"Android "+Build.VERSION.RELEASE:"";
    }
     
     /**
      * Tags naming the distribution channel of a build. Only APP21 is read in the shown code, by
      * getSoftChannel.
      */
     public static final String APP_VERSION_CHANNELTYPE_PREINSTALL = "preinstall";  //预装版本
 	public static final String APP_VERSION_CHANNELTYPE_PORTAL = "portal";    //商店版本
 	public static final String APP_VERSION_CHANNELTYPE_ANMARKET = "anmarket";
 	public static final String APP_VERSION_CHANNELTYPE_TYMARKET = "tymarket";
 	public static final String APP_VERSION_CHANNELTYPE_TYWEB = "tyweb";
 	public static final String APP_VERSION_CHANNELTYPE_MOTOAPP = "motoapp";
 	
 	public static String APP1_VERSION_CHANNELTYPE_HIAPK = "hiapk.d";
 	public static String APP2_VERSION_CHANNELTYPE_ANZHI = "anzhi.d";
 	public static String APP3_VERSION_CHANNELTYPE_91 = "91.d";
 	public static String APP4_VERSION_CHANNELTYPE_DL = "d.cn.d";
 	public static String APP5_VERSION_CHANNELTYPE_51SP = "51sp.d";
 	public static String APP6_VERSION_CHANNELTYPE_ONLINE = "a.ol.d";
 	public static String APP7_VERSION_CHANNELTYPE_DUOTE = "duote.d";
 	public static String APP8_VERSION_CHANNELTYPE_ONLINEDOWN = "ol.d";
 	public static String APP9_VERSION_CHANNELTYPE_XIAZAIBA = "d.bar";
 	public static String APP10_VERSION_CHANNELTYPE_MOOYY = "mooyy.d";
 	public static String APP11_VERSION_CHANNELTYPE_SOHU = "sohu.d";
 	public static String APP12_VERSION_CHANNELTYPE_GFAN = "gfan.d";
 	public static String APP13_VERSION_CHANNELTYPE_YRUAN = "yruan.d";
 	public static String APP14_VERSION_CHANNELTYPE_GAMEDOG = "gamedog.d";
 	public static String APP15_VERSION_CHANNELTYPE_YINGYONG = "yingyong.d";
 	public static String APP16_VERSION_CHANNELTYPE_PAOJIAO = "paojiao.d";
 	public static String APP17_VERSION_CHANNELTYPE_SJVIP = "sjvip.d";
 	public static String APP18_VERSION_CHANNELTYPE_MUMAYI = "mumayi.d";
 	public static String APP19_VERSION_CHANNELTYPE_APPCHINA = "appchina.d";
 	public static String APP20_VERSION_CHANNELTYPE_NDUOA = "nduoa.d";
 	public static String APP21_VERSION_CHANNELTYPE_EOEMARKET = "eoemarket.d";
 	public static String APP22_VERSION_CHANNELTYPE_CROSSMO = "crossmo.d";
 	public static String APP23_VERSION_CHANNELTYPE_COOLAPK = "coolapk.d";
 	public static String APP24_VERSION_CHANNELTYPE_7XZ = "7xz.d";
 	public static String APP25_VERSION_CHANNELTYPE_FEILIU = "feiliu.d";
 	public static String APP26_VERSION_WEB = "web.d";
 	public static String APP27_VERSION_WAP = "wap.d";
 	public static String APP28_VERSION_TYKJ = "tykj.d";
 	public static String APP29_VERSION_YDMM = "ydmm.d";
 	public static String APP30_VERSION_LTWO = "ltwo.d";
 	public static String APP31_VERSION_HICLOD = "hicloud.d";
 	public static String APP32_VERSION_MEIZU = "meizu.d";
 	public static String APP33_VERSION_KAIQI = "kaiqi.d";
 	public static String APP34_VERSION_TGBUS = "tgbus.d";
 	public static String APP35_VERSION_MOTO = "moto.d";
 	public static String APP36_VERSION_LENOVOMM = "lenovomm.d";
 	public static String APP37_VERSION_LIQU = "liqu.d";
 	public static String APP38_VERSION_MOBIOMINI = "mobiomni.d";
 	public static String APP39_VERSION_163 = "163.d";
 	public static String APP40_VERSION_NAERME = "nearme.d";
 	public static String APP41_VERSION_CNMO = "cnmo.d";
 	public static String APP42_VERSION_PDADOWN = "pdadown.d";
 	public static String APP43_VERSION_MCSDN = "mcsdn.d";
 	public static String APP44_VERSION_WANDOUJIA = "wandoujia.d";
 	public static String APP45_VERSION_SUNSM = "sunsm.d";
 	public static String APP46_VERSION_360 = "360.d";
 	public static String APP47_VERSION_BAIDU = "baidu.d";
 	public static String APP48_VERSION_GYOUS = "gyous.d";
 	public static String APP49_VERSION_75APP = "75app.d";
 	public static String APP50_VERSION_FEIKU = "feiku.d";
 	public static String APP51_VERSION_PENGJU1 = "pengju1.d";
 	public static String APP52_VERSION_PENGJU2 = "pengju2.d";
 	public static String APP53_VERSION_WANPU = "wanpu.cpa";
 	public static String APP54_VERSION_PAOJIAO1 = "paojiao1.cpa";
 	public static String APP55_VERSION_PAOJIAO2 = "paojiao2.cpa";
 	public static String APP56_VERSION_PAOJIAO3 = "paojiao3.cpa";
 	public static String APP57_VERSION_DAOYOUDAO1 = "daoyoudao1.cpa";
 	public static String APP58_VERSION_DAOYOUDAO2 = "daoyoudao2.cpa";
 	public static String APP59_VERSION_DAOYOUDAO3 = "daoyoudao3.cpa";
 	public static String APP60_VERSION_PAOJIAO4 = "paojiao4.cpa";
 	public static String APP61_VERSION_LIANGGE = "liangge.cpa";
 	public static String APP62_VERSION_DAOYOUDAO4 = "daoyoudao4.cpa";
 	public static String APP63_VERSION_DAOYOUDAO5 = "daoyoudao5.cpa";
 	public static String APP64_VERSION_DAOYOUDAO6 = "daoyoudao6.cpa";
 	
 	
 	/**
 	 * Fee-model codes as three-character strings.
 	 */
 	public static final String APP_FEE_VERSION_TYPE_ALLCHARGE = "101";  //全收费版
 	public static final String APP_FEE_VERSION_TYPE_DELAY = "201"; //延时收费版
 	public static final String APP_FEE_VERSION_TYPE_FREE = "301"; //免费版
    
     /**
      * 获得软件渠道
      * @return
      */
      public static String getSoftChannel(){
    	// Result is "Ant v" + versionName + " " + the APP21 channel tag; a failed package lookup
    	// leaves version null.
    	String version = null;
  		
  		try{
  			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
  		}catch (PackageManager.NameNotFoundException exception){}
 	    return "Ant v"+version+" "+APP21_VERSION_CHANNELTYPE_EOEMARKET;
     }

	/**
	 * The line number comes from the SIM via TelephonyManager. Null becomes "", and that "" is
	 * cached so it is never re-queried.
	 */
	public static String getMDN()
	{
		if(mMDN!=null)
		{
			return mMDN;
		}
		
		TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mMDN = mTelephonyMgr.getLine1Number();
		if(mMDN == null) 
		{
			mMDN = "";
		}
		return mMDN;
	}
	
	/**
	 * true keeps the screen bright through WakeOn; false releases it through WakeOff. Repeated
	 * calls with the same value have no extra effect.
	 */
	public static void setScreen(boolean bSet)
	{
		if(bSet)
		{
			WakeOn();
		}
		else
		{
			WakeOff();
		}
	}
	
	/**
	 * Creates and acquires a lock only if none is held, so at most one lock exists.
	 * ON_AFTER_RELEASE makes the screen stay on a little longer after release.
	 */
	private static void WakeOn()
	{
		if(mWakeLock == null)
		{
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			// The package name serves as the wake-lock tag.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK  
		                    | PowerManager.ON_AFTER_RELEASE, mContext.getPackageName());

			mWakeLock.acquire();
		}
	}
	
	/**
	 * Releasing and clearing the reference lets the next WakeOn build a fresh lock.
	 */
	private static void WakeOff()
	{
		if(mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	/**
	 * Both the confirm button and a back-key cancel finish the activity, so the context must be an
	 * Activity.
	 */
	public static Dialog getExitDialog(final Context context,String message){
        Dialog dialog = new AlertDialog.Builder(context)
        .setIcon(R.drawable.ui_lefticon)
        .setTitle("提示")
        .setMessage(message)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				 ((Activity)context).finish();
			}
		})
        .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) {
                ((Activity)context).finish();
            } 
        })
        .create();
        return dialog;
	}
	
	/**
	 * Resolves each name in raw to a resource id of the form "package:raw/name". getIdentifier
	 * gives 0 for a missing resource.
	 */
	public static int [] getRawId()
	{
		int [] id = new int[raw.length];

		for(int i=0;i<raw.length;i++){
			id[i] = mContext.getResources().getIdentifier(mContext.getPackageName()+":raw/"+ raw[i],null,null);
		}
		// Only the first id is tested. If it is 0 the whole array is treated as absent and null is
		// returned.
		if(id[0] == 0)
		{
			id = null;
		}
		return id;
	}
	
	/**
	 * Same lookup as getRawId, applied to the background-music names.
	 */
	public static int [] getBgMusicId()
	{
		int [] id = new int[bgMusic.length];

		for(int i=0;i<bgMusic.length;i++){
			id[i] = mContext.getResources().getIdentifier(mContext.getPackageName()+":raw/"+ bgMusic[i],null,null);
		}
		if(id[0] == 0)
		{
			id = null;
		}
		return id;
	}
	
	/**
	 * Same lookup as getRawId, applied to the background-sound names.
	 */
	public static int [] getBgSoundId()
	{
		int [] id = new int[bgSound.length];

		for(int i=0;i<bgSound.length;i++){
			id[i] = mContext.getResources().getIdentifier(mContext.getPackageName()+":raw/"+ bgSound[i],null,null);
		}
		if(id[0] == 0)
		{
			id = null;
		}
		return id;
	}
	
	/**
	 * Decides whether a device's position should be uploaded. The first sighting of a device with
	 * non-null values is stored and accepted. For a known device, both strings must be "lon,lat"
	 * integer pairs. Acceptance needs a countMap value below 1 or a GisToolSet distance of 1000 or
	 * more, and only an accepted position replaces the stored one.
	 */
	public static boolean isUploadData(String deviceId,String lonlat)
	{
		if(map.containsKey(deviceId))
		{
			String old = map.get(deviceId);
			if(lonlat == null || old == null)
			{
				return false;
			}
			// Both strings are split on commas and parsed as integers, so each must contain two
			// integer parts.
			String[] lonlat_new = lonlat.split(",");
			String[] lonlat_old = old.split(",");
			int mm = GisToolSet.GetLonLatDist(Integer.valueOf(lonlat_new[0]).intValue(),Integer.valueOf(lonlat_new[1]).intValue(), 
					Integer.valueOf(lonlat_old[0]).intValue(), Integer.valueOf(lonlat_old[1]).intValue()); 
			int count = countMap.get(deviceId);
			// A rejected position leaves the old one stored, so distance is always measured from
			// the last accepted point.
			if(count < 1 || mm>= 1000)
			{
				map.remove(deviceId);
				map.put(deviceId,lonlat);
				return true;
			}
			else
			{
			    return false;
			}
				
		}
		else
		{
			// A null id or position for an unknown device is rejected and nothing is stored.
			if(deviceId != null && lonlat != null)
			{
				map.put(deviceId, lonlat);
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Like the plain progress dialog, but cancelling sends UploadDetail.CANCLE_DESTOEY to the
	 * handler.
	 */
	public static void getProgressDialog(Context context,String msg,final Handler handler)
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	@Override
	    	public void onCancel(DialogInterface dialog) 
	    	{
	    		handler.sendEmptyMessage(UploadDetail.CANCLE_DESTOEY);
	    	}
	    });
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	/**
	 * Cancelling sends UploadDetail.THREAD_DESTOEY instead.
	 */
	public static void getThreadProgressDialog(Context context,String msg,final Handler handler)
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	@Override
	    	public void onCancel(DialogInterface dialog) 
	    	{
	    		handler.sendEmptyMessage(UploadDetail.THREAD_DESTOEY);
	    	}
	    });
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	
	/**
	 * Wraps a caller's view with a close button; the dialog is also kept in viewDialog.
	 */
	public static Dialog getViewDialog(Context context,View view, String title){
        viewDialog = new AlertDialog.Builder(context)
        .setView(view)
        .setTitle(title)
        .setNegativeButton("关闭", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            }
        	
        })
        .create();
        return viewDialog;
	}
	
	/**
	 * "修改" sends MSG_REG_SUB to the handler; the other button only closes. The dialog replaces
	 * whatever viewDialog held before.
	 */
	public static Dialog getHandlerViewDialog(Activity act,String title,View view,final Handler handler){
        viewDialog = new AlertDialog.Builder(act)
        .setView(view)
        .setTitle(title)
        .setPositiveButton("修改", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            	handler.sendEmptyMessage(Constant.MSG_REG_SUB);
            }
        	
        })
        .setNegativeButton("以后再说", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            }
        	
        })
        .create();
        return viewDialog;
	}
	
	/**
	 * Offers to open the system location settings. Any exception while starting that screen is
	 * swallowed, so the dialog simply closes.
	 */
	public static Dialog getGpsDialog(final Activity act){
        Dialog dialog = new AlertDialog.Builder(act)
			.setTitle("提高“我的位置”精度") 
	        .setMessage("如需获取更精确的位置服务，请您执行以下操作：\n\n在位置设置中打开GPS")
	        .setPositiveButton("设置", new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which) {
	            	try {
		                Intent gpsOptionsIntent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		                act.startActivity(gpsOptionsIntent);
						
	            	} catch (Exception e) {
					}

	            }
	        	
	        })
	        .setNegativeButton("取消", new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which) { 
	            }
	        	
	        })
	        .setOnKeyListener(new DialogInterface.OnKeyListener() {
			    // Returning true consumes the search key so it has no effect while the dialog
			    // shows; all other keys pass through.
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			      switch( keyCode )
			      {
			        case KeyEvent.KEYCODE_SEARCH:
			          return true ;    //屏蔽搜索键
			      }           
			      return false ;
			    }
			})
	        .create();
	         
	        return dialog;
	}
	
	/**
	 * True only when the GPS provider is enabled.
	 */
	public static boolean CheckGPS(Context context)
	{
		boolean bRes = false;
		
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			bRes = true;
		}
		return bRes;
	}
	
	/**
	 * "是" opens TTSListActivity to pick voice data; "否" only closes. The dialog is also kept in
	 * downloadTTSDialog.
	 */
	public static Dialog getDownloadTTSDialog(final Context context){
        downloadTTSDialog = new AlertDialog.Builder(context)
        .setTitle("提示")
        .setMessage("需要下载语音数据，是否下载？")
        .setPositiveButton("是", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int whichButton) {
            	context.startActivity(new Intent(context, TTSListActivity.class));
            } 
        })
        .setNegativeButton("否", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            	
            }
        	
        })
        .create();
         
        return downloadTTSDialog;
	}
	
	/**
	 * Returns {r,g,b} for a road segment. The type code selects a band of the ten-entry colour
	 * table: indexes 0–2 are (100,0xEE,0x11), 3–6 are (0xFF,0xF6,0) and 7–9 are (0xFF,0,0). The
	 * rank then picks an index within that band.
	 */
	public static int[] getColorRG(int color)
	{
		// Parallel tables: entry i of colorr, colorg and colorb together form colour i.
		int colorr[] = {100,100,100,0xFF,0xFF,0xFF,0xFF,0xFF,0xFF,0xFF};
		int colorg[] = {0xEE,0xEE,0xEE,0xF6,0xF6,0xF6,0xF6,0,0,0};
		int colorb[] = {0x11,0x11,0x11,0,0,0,0,0,0,0};
		int[] colorrg = new int[3];
		int colorindex_lowlimit = 9;
		int colorindex_uplimit = 2;
		
		// 低16位为类型编码，高位为速度
		int color_id = color % 65536;
		int color_rank = color /65536;
		
		// Type codes are matched against fixed groups. A code in no group keeps the defaults 9 and
		// 2.
		if ((color_id<=106&&color_id>=101) ||( color_id<=130&&color_id>=129) ||(color_id<=76&&color_id>=70) ||(color_id==122) ||
		    (color_id==125)||(color_id==136) ||( color_id<=143&&color_id>=142) ) 
		{
			colorindex_lowlimit = 7;
			colorindex_uplimit = 9;
		}
		else if ( (color_id<=120&&color_id>=115)|| ( color_id<=113&&color_id>=108) || 
			 (color_id<=135&&color_id>=131) ||(color_id<=140&&color_id>=138) || (color_id==2))
			{
			colorindex_lowlimit = 3;
			colorindex_uplimit = 6;
		}
		else if (color_id==124||color_id==137){
			colorindex_lowlimit = 0;
			colorindex_uplimit = 2;
		}
		
		 // Without a rank the middle of the band is used. For band 3–6 that is index 4, giving
		 // (0xFF,0xF6,0); with the defaults it is (9+2)/2 = 5.
		 if (color_rank <= 0)
		 {
			 colorrg[0] = colorr[(colorindex_lowlimit+colorindex_uplimit)/2];
			 colorrg[1] = colorg[(colorindex_lowlimit+colorindex_uplimit)/2];
			 colorrg[2] = colorb[(colorindex_lowlimit+colorindex_uplimit)/2];
			 return colorrg;	
		 }
		 else 
		{   
			 int limit;
			 // Rank times 5 is capped at 50, so the index is 10 - rank for ranks 1–10 and 0
			 // beyond. Rank 1 gives 9 and rank 4 gives 6.
			 color_rank = color_rank *5;
			 limit = Math.min(color_rank,50);
		     int colorindex = 10 -(limit*10)/50;
		     
		     // The two checks clamp the index into the band. Example: id 115 (band 3–6) with rank
		     // 3 gives 7, clamped to 6; with rank 8 it gives 2, raised to 3.
		     if (colorindex>=colorindex_uplimit)
		    	 colorindex = colorindex_uplimit;
		     if (colorindex<=colorindex_lowlimit)
		    	 colorindex = colorindex_lowlimit;
		     
		     colorrg[0] = colorr[colorindex];
		     colorrg[1] = colorg[colorindex];
		     colorrg[2] = colorb[colorindex];
		     
		     return colorrg;
		 }

		
	}
	/**
	 * Returns true when the text holds a character outside the CJK range U+4E00–U+9FA5 that is
	 * also not an ASCII letter, digit, '-', '_' or whitespace. First every non-CJK character is
	 * collected; then allowed characters are stripped. Example: "路况ab-1" leaves "" and gives
	 * false, while "路况!" leaves "!" and gives true.
	 */
	public static boolean checkSpecialChar(String suggestion){
		boolean result = false;
 		String regEx = "[^\\u4e00-\\u9fa5]";   //匹配非汉字字符
 		Pattern   p = Pattern.compile(regEx);
 		Matcher m = p.matcher(suggestion);
 		StringBuffer finalstring=new StringBuffer();
 		while(m.find()){
            finalstring.append(m.group(0));
 		}
 		suggestion = finalstring.toString();
 		// Each allowed character matches this pattern on its own, so replaceAll removes all of
 		// them whatever their order.
 		regEx = "[a-z]*[A-Z]*\\d*-*_*\\s*"; //去掉字母、数字、-、_和空白
 		suggestion = suggestion.replaceAll(regEx, "");
 		// Any character left over counts as a special character.
 		if(suggestion.length()!=0) result=true;
 		return result;
      }
}
