/*
 * Gathers device, telephony, network, Wi-Fi, Bluetooth and display details for an update-download
 * flow, and also lists directories and launches an APK install. The static fields are read from
 * Build once, when the class loads. Instance methods reach system services through the Context
 * given to the constructor. getSimInfo caches its result in an instance field, so later calls on
 * the same object return the first string. getInstalledVersion, Transfer and compare handle
 * versions: they read the package version name, turn a dotted version into a number, or compare
 * underscore-separated versions.
 */
package com.evleria.download.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * 获取平台信息更新下载
 */
public class Utils {	

	
	public static String type = Build.MODEL;							//手机型 
	public static  String Brand_MODEL=Build.BRAND+"*"+Build.MODEL;    //获得具体品牌和型号
	public static  int sysVersion = Build.VERSION.SDK_INT;				//手机操作系统版本
	public static String MakeTime = new Date(Build.TIME).toLocaleString();
	public static  String PhoneID=Build.ID;							//获得制造商的编号/版本
	/**
	 * Drops the last three characters of Build.CPU_ABI; an ABI string shorter than three
	 * characters would make substring throw.
	 */
	public static  String CPU =Build.CPU_ABI.substring(0, Build.CPU_ABI.length()-3) ;	//获得CPU指令集
	private String m_nSimInfo;
	private Context mContext;
    /**
     * The constructor fills this with eighteen model names, in the order they are added.
     */
    public ArrayList<String> brand = new ArrayList<String>();
	public Utils(Context context) {
		mContext=context;
		
		brand.add("HTC Dream");
		brand.add("HTC Magic");
		brand.add("HTC Hero");
		brand.add("HTC Legend");
		brand.add("HTC Desire");
		brand.add("XT800");
		brand.add("XT701");
		brand.add("XT711");
		brand.add("XT702");
		brand.add("XT806");
		brand.add("XT808");
		brand.add("SCH-i899");
		brand.add("SCH-i909");
		brand.add("GT-I9088");
		brand.add("SCH-W899");
		brand.add("E90");
		brand.add("EG968");
		brand.add("R750");
	}
	

	public ConnectivityManager GetConnectManager(){
		ConnectivityManager cmanager=(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cmanager;
	}
	
	public TelephonyManager GetTelephonyManager(){
		TelephonyManager tmanager=(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tmanager;
	}
	
	public String GetAppPack(Context context){		
			String sdcardPath = context.getApplicationContext().getFilesDir().getAbsolutePath(); 
			return sdcardPath; 
	}

	/**
	 * Maps the telephony phone type to "GSM", "CDMA" or, when there is no radio, "UNKNOWN"; any
	 * other type, such as SIP, falls to default and returns null.
	 */
	public String GetPhoneType(){
		int phonetype=GetTelephonyManager().getPhoneType();
		String Phonetype= null;
		switch (phonetype) {
		case TelephonyManager.PHONE_TYPE_GSM:
			Phonetype="GSM";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			Phonetype="CDMA";
			break;
		case TelephonyManager.PHONE_TYPE_NONE:
			Phonetype="UNKNOWN";			
			break;
		default:
			break;
		}
		return Phonetype;
	}
	
	 /**
	  * Builds a query-string fragment of device identifiers and caches it in m_nSimInfo, so a
	  * lookup happens only while the cache is null or empty. On CDMA the device id fills both MEID
	  * and ESN; on GSM it fills only IMEI, and USERID and MDN stay null. Null parts join as the
	  * text "null", so a GSM device gives "&MEID=null&IMEI=<id>&ESN=null&USERID=null&MDN=null".
	  * The lookup uses the context argument, not mContext.
	  */
	 public String getSimInfo(Context context){
		 String MEID = null;
		 String ESN = null;
		 String IMEI = null;
		 String USERID  = null;
		 String MDN  = null;
		 if (m_nSimInfo == null || m_nSimInfo.equals("")){
			 TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		     if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA){
		    	 MEID = telMgr.getDeviceId();
		    	 ESN = telMgr.getDeviceId();
		     } else if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM){
		    	 IMEI = telMgr.getDeviceId();
		     }
		     m_nSimInfo=("&MEID="+MEID+"&IMEI="+IMEI +"&ESN="+ESN +"&USERID="+USERID+"&MDN="+MDN) ;
		 }
		 return m_nSimInfo;
	 }


	public String GetImsi(){
		String imsi=GetTelephonyManager().getSubscriberId();			
		return imsi;}	//获得服务供应商的SIM卡编号信息
	
	public String GetMsisdn(){
		 String MSISDN=GetTelephonyManager().getLine1Number();
		 return MSISDN;}		//获得用户手机的电话号码
	
	public String GetIccid(){
		String ICCID=GetTelephonyManager().getSimSerialNumber();
		return ICCID;}		//获得SIM卡的序列号
	
	public String GetImei(){
		String Imei=GetTelephonyManager().getDeviceId();
		return Imei;}		//获得终端的IMEI编号	
	
	
	/**
	 * 获取移动网络的附加信息
	 */		
	public String GetNetType(){
		// Keeps the preset text unless the mobile network exists, is connected and reports
		// non-empty extra info.
		NetworkInfo networkinfo=GetConnectManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);	
		String extroinfo="无网络连接";
		if(networkinfo!=null&&networkinfo.isConnected()){
			if(networkinfo.getExtraInfo()!=null&&!networkinfo.getExtraInfo().equals("")){
				extroinfo=networkinfo.getExtraInfo().toString();}
			}
		return extroinfo;}
		
	
	/**
	 * @return 获取Wifi状态
	 */
	public String GetWifiState(){
		String wifi="";
		// Only these four states map to text; any other state, or a missing manager, leaves the
		// empty string.
		WifiManager wifimanager=(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);           
		if(wifimanager!=null){{
			if(wifimanager.getWifiState()==WifiManager.WIFI_STATE_ENABLED){
				wifi="WIFI已经开启";}
			else if(wifimanager.getWifiState()==WifiManager.WIFI_STATE_ENABLING){
				wifi="WIFI开启中...";}
			else if(wifimanager.getWifiState()==WifiManager.WIFI_STATE_DISABLED){
				wifi="WIFI已经关闭";}
			else if(wifimanager.getWifiState()==WifiManager.WIFI_STATE_DISABLING){
				wifi="WIFI关闭中...";}			
		}}
		return wifi;
	}
	
	/**
	 * 检测手机是否开启系统蓝牙
	 */	
	public String GetBlueToothState(){
		 String bluetooth="";
		// A null default adapter gives the hint text; the turning-on and turning-off states leave
		// the result empty.
		BluetoothAdapter bluetoothadapter=BluetoothAdapter.getDefaultAdapter();
		if(bluetoothadapter!=null){
			if(bluetoothadapter.getState()==BluetoothAdapter.STATE_OFF){
				bluetooth="蓝牙已经关闭";
			}else if(bluetoothadapter.getState()==BluetoothAdapter.STATE_ON){
				bluetooth="蓝牙已经开启";}
			}
		else{
			bluetooth="请检测蓝牙设配";}
		return bluetooth;
	}
	
	/**获取用户像素
	 * @return
	 */
	public String Getdisplaly(){
		
		DisplayMetrics dis=mContext.getResources().getDisplayMetrics();
		// Width comes first, so the string follows the orientation, for example "480*800" in
		// portrait; Translate accepts both orders.
		return dis.widthPixels+"*"+dis.heightPixels;
	}
	
	/**
	 * 读取指定SD目录下的子目录
	 */
	public ArrayList<String> List_SpecificPath(String path){
		// Collects the absolute paths of the direct subdirectories of path and skips plain files;
		// a missing or unreadable path gives an empty list, because listFiles then returns null.
		ArrayList<String> list_file=new ArrayList<String>();	
			File file= new File(path);
			File[] listfile=file.listFiles();

			if(listfile!=null){
			for(int i=0;i<listfile.length;i++){
				if(listfile[i].isDirectory()){					
					list_file.add(listfile[i].getAbsolutePath());
					List_SpecificPath(listfile[i].getAbsolutePath());//递归					
				}				
			}
			return list_file;
		}else{
			return list_file;}
	}
	
	/**启动安装进程
	 * @param apkName
	 * @param apkPath
	 */
	public void install(String apkName, String apkPath) {
		Intent intent = new Intent();
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity, such as
		// an application or service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// The APK file is apkName inside apkPath, passed as a file Uri with the package-archive
		// MIME type so that the system installer opens it.
		intent.setDataAndType(Uri.fromFile(new File(apkPath, apkName)),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}	
	
	/**
	 * Matches exact "width*height" strings in either order, so "240*320" gives "QVGA" and
	 * "320*480" gives "HVGA"; every other value, including unknown sizes, gives "WVGA854". A null
	 * pix throws NullPointerException.
	 */
	public String Translate(String pix){
		String pixtype="";
		if(pix .equals("240*320")||pix .equals("320*240")){
			pixtype= "QVGA";}
		else if(pix .equals("480*320")||pix .equals("320*480")){
			pixtype= "HVGA";}
		else if(pix.equals("800*480")||pix.equals("480*800")
				||pix.equals("854*480")||pix.equals("480*854")){
			pixtype= "WVGA854";}		
		else if(pix.equals("854*480")||pix.equals("480*854")){
			pixtype= "WVGA854";}
		else{	
			pixtype= "WVGA854";}
		return pixtype;
	}

	/**
	 *获取本地版本号
	 */
	public String getInstalledVersion() {
		PackageManager pm = mContext.getPackageManager();
		String strVersion = "";
		try {
			// Flag 0 asks only for basic package info; if the lookup fails, the empty string is
			// returned.
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			strVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return strVersion;
	}
	
	/**
	 *版本转换
	 */
	public  Double Transfer(String InstalledVer)
	{		
		// Keeps the part before the first dot as the integer part and joins all later digits as
		// the fraction: "2.3.4" gives m = "34" and the result 2.34. A string with no dot makes
		// indexOf return -1 and substring throw; non-numeric parts make parseDouble throw
		// NumberFormatException.
		String m=InstalledVer.substring(InstalledVer.indexOf("."), InstalledVer.length()).replace(".", "");		
		return	Double.parseDouble(InstalledVer.substring(0, InstalledVer.indexOf(".")).concat(".").concat(m));
	}
	
	/**
	 * 创建字符串序列
	 */	
	public static ArrayList<String> ListSpeFile_string(String path){
		ArrayList<String> list=new ArrayList<String>();
		File file=new File(path);
		// listFiles returns null when path is not a readable directory, and the loop then throws
		// NullPointerException; unlike List_SpecificPath, this lists files and directories alike.
		File[] files=file.listFiles();	
		for(int x=0;x<files.length;x++){
			list.add(files[x].getAbsolutePath());}
		return list;
	}
	
	/**比较版本号
	 * @return
	 */
	public boolean compare(String SysVersion,String MaxVersion){
		boolean flag=false;
		// Underscores are removed and three-character results padded with "0". Then the first
		// four characters are compared in order, the first differing one deciding, for example
		// "2_2_1" and "2_3_3" give "2210" and "2330", which is true. Both strings need at least
		// four characters after padding.
		String sysVersion=(SysVersion.replace("_", ""));
		String maxVersion=(MaxVersion.replace("_", ""));
		if(sysVersion.length()==3){
			sysVersion=(sysVersion+"0");}
		if(maxVersion.length()==3){
			maxVersion=(maxVersion+"0");}
		if(sysVersion.substring(0, 4).compareTo(maxVersion.substring(0, 4))<=0){
			flag=true;}		
		return flag;
	}
}
