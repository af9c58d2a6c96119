/*
 * Builds four report dialogs (accident, check, road condition, event) that collect a sub-type, a
 * road side, a validity time and free text, then waits for a GPS location and sends the report to
 * the URL set in the constructor. buildUploadDataWin picks the dialog. Each dialog's send button
 * records a start time and calls startLocation, which either retries every second through
 * mTimeOutTimer or posts a message code to mHandler. mHandler does the UI steps and calls
 * sendDataToServer, which turns a TrafInfoReport into bytes and starts a SendRequestTool thread
 * that gets the same handler. All dialogs share the same fields, so only the views and choices of
 * the most recently built dialog are read when the report is sent.
 */
package com.evleria.traffic.act;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.evleria.location.Locationer;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.report.TrafInfoReport;
import com.evleria.traffic.route.CommonDefination;
import com.evleria.uicommon.Constant;
import com.evleria.uicommon.SendRequestTool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance holds the state of one report at a time; building another dialog overwrites the
 * type, sub-type, text box and button references that the previous dialog set.
 */
public class UploadDetail {
	private Context mContext;
	/**
	 * Set once in the constructor and passed unchanged to sendDataToServer by every send case of
	 * the handler.
	 */
	private String url = null;//上传服务器地址
	
	/**
	 * Labels shown in the validity spinner; Value holds the matching minutes at the same index, so
	 * position 2 shows the 90-minute label and stores "90".
	 */
	private String[] arr = {"30分钟", "60分钟","90分钟","120分钟","150分钟","180分钟"};
	/**
	 * Must keep the same length and order as arr, since the spinner position indexes straight into
	 * this array.
	 */
	private String[] Value ={"30","60","90","120","150","180"};
	private String TAG = "UploadDATA";
	/**
	 * uploadType is 1 to 4, set by the four dialog builders, and chooses both the handler send
	 * case and the thank-you text; uploadSubType stays 0 until a type button is tapped, then
	 * becomes 1 or 2, or 3 in the event dialog.
	 */
	private int uploadType,uploadSubType;
	private String content = null;//输入内容
	/**
	 * Minutes as a string, copied from Value by the spinner listener; sendDataToServer turns null
	 * or empty into 0.
	 */
	private String effitiveTime = null;
	private boolean mbLocationing = false;
	private Locationer wifiLocationer = null;
	private Locationer gsmLocationer = null;
	private Locationer cdmaLocationer = null;
	/**
	 * These codes lie outside the 0 to 7 range used for report steps, so they share the handler
	 * switch without clashing; retryLocation posts MSG_TIMEOUT, and the other two only clear
	 * references.
	 */
	public static final int MSG_TIMEOUT       = 10000;//消息的超时
	public static final int CANCLE_DESTOEY    = 11000;//计时器的取消
	public static final int THREAD_DESTOEY    = 12000;
	/**
	 * lon and lat are the last GPS fix scaled to integers by startLocation; theside is 0 or 1, set
	 * by the side buttons and sent as the direction field.
	 */
	private int lon,lat,theside;
	private boolean isFirstBtnTrue = false;
	private boolean isSecondBtnTrue = false;
	private boolean isThisBtn = false;
	private boolean isThatBtn = false;
	private EditText uploadMessage= null;
	private LinearLayout firstBtn,secondBtn,thisSideBtn,thatSideBtn,thirdBtn;
	private boolean isThirdBtnTrue = false;
	private long starttime = 0;
	
	/**
	 * handle upload accident event msg processed 
	 */
	private  Handler mHandler = new Handler(){	
		// Runs on the thread whose looper created the handler, so startLocation calls made on the
		// timer thread reach the UI only through these messages. Every message first closes the
		// shared progress dialog, and a send case then opens a new one.
		public void handleMessage(Message msg) {
			if(Constant.progressDialog!=null){
				Constant.progressDialog.dismiss();
				Constant.progressDialog = null;
		    }
			// The user name comes from the default preferences; a missing key and a stored empty
			// string both fall back to the same anonymous-user label.
			SharedPreferences accident= PreferenceManager.getDefaultSharedPreferences(mContext);
 		    String userName= accident.getString("userName","匿名用户");
 		    if(userName.equals("")){
				userName = "匿名用户";
			}
			switch (msg.what) {
			// Cases 0, 3, 4 and 5 send a report for uploadType 1 to 4 and differ only in the
			// progress text and dialog helper; each reads the text box when the message is
			// handled, after the location step.
			case 0:
				Constant.getThreadProgressDialog(mContext, "正在上报事故信息，请稍后",  mHandler);
				content = uploadMessage.getText().toString();
				String version = Constant.getSoftVersion();
				sendDataToServer(appName, version, content, effitiveTime, url, userName, lon, lat, theside, (byte)uploadType, (byte)uploadSubType);
				break;
			// Cases 1 and 2 are never posted from this class itself; mHandler is also handed to
			// SendRequestTool and to the progress dialog helpers.
			case 1:
				String tipsMessage = "";
				// Chooses the report noun for the thank-you text; an uploadType outside 1 to 4
				// leaves it empty.
				if(uploadType ==1){
				    tipsMessage = "事故信息";
				}else if(uploadType ==2){
					tipsMessage = "检查信息";
				}else if(uploadType ==3){
					tipsMessage = "拥堵信息";
				}else if(uploadType ==4){
					tipsMessage = "事件信息";
				}
				if(Constant.viewDialog != null){
					Constant.viewDialog.dismiss();
					Constant.viewDialog = null;
				}
				Constant.getDialog(mContext, "感谢分享!\n您提交的"+tipsMessage+"将会为其他听众做参考使用").show();
				break;
			case 2:
				Constant.getDialog(mContext, "上报数据失败!").show();
				break;
			case 3:
				Constant.getProgressDialog(mContext, "正在上报检查信息, 请稍后");
				content = uploadMessage.getText().toString();
				sendDataToServer(appName, Constant.getSoftVersion(), content, effitiveTime, url, userName, lon, lat, theside, (byte)uploadType, (byte)uploadSubType);
				break;
			case 4:
				Constant.getProgressDialog(mContext, "正在上报路况信息, 请稍后");
				content = uploadMessage.getText().toString();
				sendDataToServer(appName, Constant.getSoftVersion(), content, effitiveTime, url, userName, lon, lat, theside, (byte)uploadType, (byte)uploadSubType);
				break;
			case 5:
				Constant.getProgressDialog(mContext, "正在上报, 请稍后");
				content = uploadMessage.getText().toString();
				sendDataToServer(appName, Constant.getSoftVersion(), content, effitiveTime, url, userName, lon, lat, theside, (byte)uploadType, (byte)uploadSubType);
				break;
			// Posted by startLocation when Constant.isUploadData rejects the type and position
			// pair; the toast warns against submitting twice.
			case 6:
				Toast.makeText(mContext, "不要重复提交哦!", Toast.LENGTH_LONG).show();	
				break;
			// Posted when a GPS location exists but its scaled longitude or latitude is 0; it only
			// shows a toast and schedules no retry.
			case 7:
				Toast.makeText(mContext, "GSP定位中", Toast.LENGTH_LONG).show();	
				break;
			// Posted by retryLocation once 15 s have passed without a GPS fix; the location wait
			// ends here with the same toast as case 7.
			case MSG_TIMEOUT:
				Toast.makeText(mContext, "GSP定位中",Toast.LENGTH_LONG).show();
				break;
			// Only drops the reference to the sender thread; the thread is not interrupted.
			case THREAD_DESTOEY:
				if (null != mThread) {
					mThread =null;
			    }
				break;
			// Cancels pending location retries the same way stopTimer does; control then falls
			// into default, which does nothing.
			case CANCLE_DESTOEY:
				if (null != mTimeOutTimer) {
					mTimeOutTimer.cancel();
					mTimeOutTimer = null;
				}
			default:
				break;
			}
		}
	};
	/**
	 * Passed as the first argument of every TrafInfoReport built in sendDataToServer.
	 */
	private String appName = "Ant";
	/**
	 * Reassigned on each send and cleared by THREAD_DESTOEY.
	 */
	private Thread mThread;
	/**
	 * Created anew on each startLocation call and used by retryLocation to schedule the next try;
	 * stopTimer and CANCLE_DESTOEY cancel it.
	 */
	private Timer mTimeOutTimer;
	
	/**
	 * The context must be able to show dialogs and inflate views, and its application context must
	 * be ApplicationEx, because startLocation casts it.
	 */
	public UploadDetail(Context context){
		mContext = context;
		url="http://reports.example:8081/trafchat/SaveUserDataServlet";
	}
	
	/**
	 * Accident dialog, uploadType 1: sub-types 1 and 2 come from the two type buttons, and only
	 * the send button moves on, to the location step.
	 */
	public void uploadAccident(){
		uploadType =1;
		uploadSubType = 0;//未选择时发送默认值
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("上报事故");
		LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		final View layout = factory.inflate(R.layout.upload_accident,null);   
	    // The spinner listener stores the minutes for the chosen position, reading arr and Value
	    // by the same index.
	    Spinner sp = (Spinner) layout.findViewById(R.id.uploadeffetivetime);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, arr);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	    sp.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the selected position, so picking the third entry stores "90".
				effitiveTime = Value[arg2];
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			     Toast.makeText(mContext,"没选中",10).show();    			
			}	    	
	    });	 
		// Kept in a field because the handler reads the text only after the location step
		// finishes.
		uploadMessage = (EditText)layout.findViewById(R.id.uploadmessage);
		
		//绑定点击按钮
		firstBtn = (LinearLayout)layout.findViewById(R.id.ll_small_accident);
		// The listeners refer to the fields, not to locals, so they act on whichever dialog set
		// the fields last; each tap highlights its own button and resets the other.
		firstBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					firstBtn.setBackgroundResource(R.drawable.bg_pressed);
					secondBtn.setBackgroundResource(R.drawable.upload_bg_setting);
				    uploadSubType = 1;

			}
			
		});
		
		secondBtn = (LinearLayout)layout.findViewById(R.id.ll_big_accident);
		secondBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					secondBtn.setBackgroundResource(R.drawable.bg_pressed);
					firstBtn.setBackgroundResource(R.drawable.upload_bg_setting);
					uploadSubType = 2;
			}
			
		});
		
	    // The side buttons set theside; if neither is tapped it keeps its earlier value, 0 at
	    // first.
	    thisSideBtn = (LinearLayout)layout.findViewById(R.id.ll_thisside_accident);
	    thisSideBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				thisSideBtn.setBackgroundResource(R.drawable.bg_pressed);
				thatSideBtn.setBackgroundResource(R.drawable.upload_bg_setting);
				theside = 0;
			}
			
		});
	    
	    thatSideBtn = (LinearLayout)layout.findViewById(R.id.ll_thatside_uploadaccident);
	    thatSideBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				thatSideBtn.setBackgroundResource(R.drawable.bg_pressed);
				thisSideBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
				theside = 1;
			}
			
		});
		
	    sp.setAdapter(adapter);
	    builder.setView(layout);
	    // Send starts the wait for a location: the progress dialog gets mHandler, starttime marks
	    // the 15 s limit used by retryLocation, and startLocation makes its first try on the UI
	    // thread.
	    builder.setPositiveButton(R.string.sendBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Constant.getProgressDialog(mContext, "正在获取位置,请稍后", mHandler);
				starttime =System.currentTimeMillis();
				startLocation();
			}
		});
	
		// Cancel only closes the dialog; no field is reset, so the type stays set until another
		// dialog is built.
		builder.setNegativeButton(R.string.cancelBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		builder.create();
		builder.show();	
	}
	
	/**
	 * Check dialog, uploadType 2, built like the accident dialog but with its own layout and view
	 * ids; its send ends in handler case 3.
	 */
	public void check(){
		uploadType =2;
		uploadSubType = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("发现检查");
		LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		final View layout = factory.inflate(R.layout.accident_check,null);   
	    Spinner sp = (Spinner) layout.findViewById(R.id.checkeffetivetime);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, arr);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	    sp.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				effitiveTime = Value[arg2];
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			     Toast.makeText(mContext,"没选中",10).show();    			
			}	    	
	    });	    
		uploadMessage = (EditText)layout.findViewById(R.id.checkmessage);
		//绑定点击按钮
		firstBtn = (LinearLayout)layout.findViewById(R.id.ll_drunk_check);
		firstBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
	
					firstBtn.setBackgroundResource(R.drawable.bg_pressed);
					secondBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
				    uploadSubType = 1;

			}
			
		});
		
		secondBtn = (LinearLayout)layout.findViewById(R.id.ll_violation_check);
		secondBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					secondBtn.setBackgroundResource(R.drawable.bg_pressed);
					firstBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
					uploadSubType = 2;
			}
			
		});
		
	    thisSideBtn = (LinearLayout)layout.findViewById(R.id.ll_thisside_check);
	    thisSideBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					thisSideBtn.setBackgroundResource(R.drawable.bg_pressed);
					thatSideBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
					theside = 0;
			}
			
		});
	    
	    thatSideBtn = (LinearLayout)layout.findViewById(R.id.ll_thatside_check);
	    thatSideBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			
					thatSideBtn.setBackgroundResource(R.drawable.bg_pressed);
					thisSideBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
					theside = 1;
			}
			
		});
		
	    sp.setAdapter(adapter);
	    builder.setView(layout);
	    builder.setPositiveButton(R.string.sendBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Constant.getProgressDialog(mContext, "正在获取位置,请稍后", mHandler);
				starttime = System.currentTimeMillis();
				startLocation();
			}
		});
	
		builder.setNegativeButton(R.string.cancelBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
                  
			}
		});
		builder.create();
		builder.show();
	}
	//共享路况
	public void shareroad(){
		// Road condition dialog, uploadType 3, built the same way; its send ends in handler case
		// 4.
		uploadType =3;
		uploadSubType = 0;

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("共享路况");
		LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		final View layout = factory.inflate(R.layout.share_road,null);   
	    Spinner sp = (Spinner) layout.findViewById(R.id.shareroadeffetivetime);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, arr);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	    sp.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				effitiveTime = Value[arg2];
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			     Toast.makeText(mContext,"没选中",10).show();    			
			}	    	
	    });	
	    
		uploadMessage = (EditText)layout.findViewById(R.id.shareroadmessage);
		//绑定点击按钮
		firstBtn = (LinearLayout)layout.findViewById(R.id.ll_slow_shareroad);
		firstBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					firstBtn.setBackgroundResource(R.drawable.bg_pressed);
					secondBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
					uploadSubType = 1;

			}
			
		});
		
		secondBtn = (LinearLayout)layout.findViewById(R.id.ll_congestion_shareroad);
		secondBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					secondBtn.setBackgroundResource(R.drawable.bg_pressed);
					firstBtn.setBackgroundResource(R.drawable.upload_bg_setting);		
					uploadSubType = 2;
			}
			
		});
		
	    thisSideBtn = (LinearLayout)layout.findViewById(R.id.ll_thisside_shareroad);
	    thisSideBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					thisSideBtn.setBackgroundResource(R.drawable.bg_pressed);
					thatSideBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
                    theside = 0;
			}
			
		});
	    
	    thatSideBtn = (LinearLayout)layout.findViewById(R.id.ll_thatside_shareroad);
	    thatSideBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					thatSideBtn.setBackgroundResource(R.drawable.bg_pressed);
					thisSideBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
					theside = 1;
			}
			
		});
		
	    sp.setAdapter(adapter);
	    builder.setView(layout);
	    builder.setPositiveButton(R.string.sendBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Constant.getProgressDialog(mContext, "正在获取位置,请稍后", mHandler);
				starttime = System.currentTimeMillis();
				startLocation();
			}
		});
	
		builder.setNegativeButton(R.string.cancelBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
                  
			}
		});
		builder.create();
		builder.show();
	}  
	/**
	 * 提交事件
	 */
	public void event(){
		// Event dialog, uploadType 4; it has a third type button, so each of the three buttons
		// resets the other two, and sub-type 3 occurs only here.
		uploadType =4;
		uploadSubType = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提交事件");
		LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		final View layout = factory.inflate(R.layout.accident_event,null);   
	    Spinner sp = (Spinner) layout.findViewById(R.id.eventeffetivetime);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, arr);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	    sp.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				effitiveTime = Value[arg2];
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			     Toast.makeText(mContext,"没选中",10).show();    			
			}	    	
	    });	 
	    
		uploadMessage = (EditText)layout.findViewById(R.id.eventmessage);
		//绑定点击按钮
		firstBtn = (LinearLayout)layout.findViewById(R.id.ll_repairofroads_event);
		firstBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					firstBtn.setBackgroundResource(R.drawable.bg_pressed);
					secondBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
					thirdBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
					uploadSubType = 1;

			}
			
		});
		
		secondBtn = (LinearLayout)layout.findViewById(R.id.ll_snowrain_event);
		secondBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					secondBtn.setBackgroundResource(R.drawable.bg_pressed);
					firstBtn.setBackgroundResource(R.drawable.upload_bg_setting);
					thirdBtn.setBackgroundResource(R.drawable.upload_bg_setting);
					uploadSubType = 2;
			}
			
		});
		
	    thisSideBtn = (LinearLayout)layout.findViewById(R.id.ll_thisside_event);
	    thisSideBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					thisSideBtn.setBackgroundResource(R.drawable.bg_pressed);
					thatSideBtn.setBackgroundResource(R.drawable.upload_bg_setting);	
					theside = 0;
			}
			
		});
	    
	    thatSideBtn = (LinearLayout)layout.findViewById(R.id.ll_thatside_event);
	    thatSideBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					thatSideBtn.setBackgroundResource(R.drawable.bg_pressed);
					thisSideBtn.setBackgroundResource(R.drawable.upload_bg_setting);
					theside = 1;
			}
			
		});
		
	    // thirdBtn is bound after the firstBtn and secondBtn listeners that use it, which works
	    // because those listeners run only on a tap, after this line.
	    thirdBtn = (LinearLayout)layout.findViewById(R.id.ll_leaderfirst_event);
	    thirdBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
					secondBtn.setBackgroundResource(R.drawable.upload_bg_setting);
					firstBtn.setBackgroundResource(R.drawable.upload_bg_setting);
					thirdBtn.setBackgroundResource(R.drawable.bg_pressed);
				    uploadSubType = 3;

			}
			
		});

	    sp.setAdapter(adapter);
	    builder.setView(layout);
	    builder.setPositiveButton(R.string.sendBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Constant.getProgressDialog(mContext, "正在获取位置,请稍后", mHandler);
				starttime = System.currentTimeMillis();
				startLocation();
			}
		});
	
		builder.setNegativeButton(R.string.cancelBtn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
                  
			}
		});
		builder.create();
		builder.show();
	}
     
	
	/**
	 * 1 builds the accident dialog, 2 the check, 3 road sharing and 4 the event; any other index
	 * builds nothing.
	 */
	public void buildUploadDataWin(int index){
		
		if(index == 1){
			uploadAccident();	
		}
		if(index == 2){
			check();
		}
		if(index == 3){
			shareroad();
		}
		if(index == 4){
			event();
		}
	}
	
	/**
	 * Builds one report from its arguments and sends it on a new thread, returning at once; the
	 * outcome arrives later at mHandler.
	 */
	public void sendDataToServer(String appName,String softVersion,String content,String effitiveTime,String url,String user,
								 int lon,int lat,int dir,byte uploadType,byte uploadSubType) {
		
		TrafInfoReport report= new TrafInfoReport(appName,softVersion);
		// Validity time: null or "" become 0, otherwise the string is parsed, so "120" gives 120;
		// a non-numeric string would throw NumberFormatException.
		report.setEfficTime((effitiveTime!=null)?(("".equals(effitiveTime))?0:Integer.valueOf(effitiveTime)):0);		
		// dir carries theside, 0 or 1.
		report.setLonLat(lon, lat, dir);
		report.setUserID(user);//用户ID
		report.setType(uploadType, uploadSubType);//类型
		report.setDesc(content);	
		report.setIMSI(Constant.getIMSI());
		// construct() produces the bytes that are handed to SendRequestTool together with url.
		byte[] data = report.construct();
		// Kept in mThread so that THREAD_DESTOEY can drop the reference later.
		mThread = new SendRequestTool(mHandler,url,data);//connect servlet	
		mThread.start();//start thread send internet data
	}
	
	/**
	 * Makes one attempt with the application's current location. Only a location whose provider is
	 * "gps" counts; a missing or non-GPS location goes to retryLocation. A usable fix is scaled to
	 * integers, checked with Constant.isUploadData and becomes handler message 0, 3, 4 or 5 for
	 * uploadType 1 to 4, or 6 when rejected. The first attempt runs on the UI thread and retries
	 * run on the timer thread, so all UI work goes through mHandler.
	 */
	private void startLocation() {
		// A new Timer is made on every attempt, and retryLocation schedules the next attempt on
		// this one.
		mTimeOutTimer = new Timer();
		Location loc =((ApplicationEx)mContext.getApplicationContext()).getmCurrentLocation();
		if(loc!=null){
			// Fixes from any other provider are retried until the 15 s limit.
			if(loc.getProvider().equals("gps")){
				if(loc != null){
					//度换算为1/3600000度
					lat = (int)(loc.getLatitude()*CommonDefination.MAPDATAFACTOR);
				    lon = (int)(loc.getLongitude()*CommonDefination.MAPDATAFACTOR);			
			    }
				// A coordinate that scales to exactly 0 counts as no position and ends in case 7
				// without a retry.
				if(lon != 0 && lat != 0){		
				    // The check gets the type as text and "lon,lat"; for example, type 3 at lon
				    // 1000 and lat 2000 passes "3" and "1000,2000".
				    boolean istrue = Constant.isUploadData(String.valueOf(uploadType), lon+","+lat);
				    // Counts every attempt with a usable position per type, whether or not
				    // isUploadData allowed it; a missing entry starts at 1, so a third attempt for
				    // type 2 stores 3.
				    Constant.countMap.put(String.valueOf(uploadType),Constant.countMap.get(String.valueOf(uploadType))!=null?Constant.countMap.get(String.valueOf(uploadType))+1:1);
				    // Each type maps to its own send case (1 to 0, 2 to 3, 3 to 4, 4 to 5), and a
				    // rejected check gives 6 for every type.
				    if(uploadType == 1){
						if(istrue){
						    mHandler.sendEmptyMessage(0);
						}else{
							mHandler.sendEmptyMessage(6);
						}
					}
					else if(uploadType == 2){
							if(istrue){
								mHandler.sendEmptyMessage(3);	
							}else{
								mHandler.sendEmptyMessage(6);
							}
					}else if(uploadType == 3){
							if(istrue){
								mHandler.sendEmptyMessage(4);	
							}else{
								mHandler.sendEmptyMessage(6);
							}
					}
					else if(uploadType == 4){
						if(istrue){
							mHandler.sendEmptyMessage(5);	
						}else{
							mHandler.sendEmptyMessage(6);
						}
						
					}
					
			    } else {
			    	mHandler.sendEmptyMessage(7);
			    }				
			}else{
				retryLocation();
			}

		}else{
			retryLocation();
		}

	}

	/** Looks for the GPS fix again in 1 s; after 15 s it tells that it is still locating. */
	private void retryLocation() {
		// Example: starttime is set at the tap, and retries run at about 1 s, 2 s and so on; the
		// first attempt after more than 15000 ms posts MSG_TIMEOUT and schedules nothing more, so
		// roughly 15 retries happen.
		long endtime = System.currentTimeMillis();
		if(endtime - starttime > 15000L){//定位超时提示15s
			mHandler.sendEmptyMessage(MSG_TIMEOUT);
		}else{
			// The task runs on the Timer's own thread; startLocation then creates a fresh Timer
			// for the next round.
			mTimeOutTimer.schedule(new TimerTask() { 
				@Override 
				public void run() { 
					startLocation();
				}
			}, 1000); 
		}
	}
	
	/**
	 * Public so the owner can end a pending location wait; a later send creates a new Timer in
	 * startLocation.
	 */
	public void stopTimer(){
		if (null != mTimeOutTimer) {
			mTimeOutTimer.cancel();
			mTimeOutTimer = null;
		}
	}

}
