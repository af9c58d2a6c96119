/*
 * Runs the main map screen. onCreate builds a HelloMap view from the last saved position and fixed
 * server URLs, adds the rate-bar and traffic-event overlays, binds TIService, starts MapService,
 * requests location updates, and may open a one-time profile dialog. Panel and bubble state
 * changes are posted as messages to mHandler, which sends each one to PanelManager or PanelBubble
 * by the range its what value falls in. onResume picks the panel layout from the application's map
 * mode, onPause saves the current location for the next start, and onDestroy undoes the setup made
 * in onCreate. The profile dialog, mReNameHandler and showRegisterErrDialog form a loop of entry,
 * checks, a background request and a reply.
 */
package com.evleria.traffic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evleria.entry.service.SettingService;
import com.evleria.m3d.M3DSurface;
import com.evleria.maplet.HelloMap;
import com.evleria.register.RegisterThread;
import com.evleria.traffic.act.SettingActivity;
import com.evleria.traffic.act.UploadView;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.map.MapService;
import com.evleria.traffic.mapper.panel.PanelBubble;
import com.evleria.traffic.mapper.panel.PanelManager;
import com.evleria.traffic.mapper.panel.RateBarOverlay;
import com.evleria.traffic.mapper.panel.TrafEventOverlay;
import com.evleria.traffic.route.CommonDefination;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIInfoList;
import com.evleria.traffic.service.TIService;
import com.evleria.ttsdownload.TTSPreloader;
import com.evleria.uicommon.Constant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MapActivity extends BaseActivity  implements
		LocationListener,M3DSurface.MapTouchEventListener {

	private HelloMap mMap;
	private ApplicationEx mApplication;

	private SettingService mSettingService;
	private ITIService mTrafficService;

	/**
	 * Cached play list, refilled from the traffic service each time the weather or share menu item
	 * runs.
	 */
	private TIInfoList mPlayList;
	private TrafEventOverlay mTrafEvtOverlay;
	private TTSPreloader m_ttspreloader;
	public PanelBubble mBubble;
	private AudioManager audio;

	private RegisterThread registerThread;
	private String appStr = null;
	private String appListStr = null;

	private PanelManager mPanelManager;

	private EditText et_userName, et_eMail1, et_eMail2;
	private TextView tv_at;
	private TextView tv_tishi;
	
	private final int MENU_SET = 0;
	private final int MENU_EXIT = 1;
	private final int MENU_REPORT = 2;
	private final int MENU_WEATHER = 3;
	private final int MENU_SPIDER = 4;
	private final int MENU_DES = 5;
	private final int MENU_STOP = 6;
	private final int MENU_OFFLINEDOWNLOAD =7;

	/**
	 * Cleared in onDestroy so that a late registration message does nothing once the screen is
	 * gone.
	 */
	private boolean isShow; // Activity是否正在显示
	private RateBarOverlay ratebar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this call comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		isShow = true;
		setContentView(R.layout.map);

		((ApplicationEx) getApplication()).setMapAct(this);
		//获得ApplicationContext
		Context mContext = this.getApplicationContext();
		//设置上下文
		Constant.setContext(mContext);
		// Application-wide log entry that marks the start of a session; its exit counterpart is
		// written when the exit dialog is confirmed.
		MainInfo.GetInstance().AddLog("用户进入应用" + Constant.getSoftVersion());

		// 根据偏好设置，初始化地图所在位置
		  
		  mSettingService = new SettingService(getApplicationContext());
		  
		  // The saved longitude and latitude are the integers onPause wrote, degrees multiplied by
		  // CommonDefination.MAPDATAFACTOR and truncated, and they become the map's starting
		  // centre.
		  int preX =
		  mSettingService.getLocationLon();
		 
		int preY = mSettingService.getLocationLat();

		 		String downloadTTS=getIntent().getStringExtra("downloadTTS");
		 		// Putting the string constant last avoids a call on null when the launching intent
		 		// has no "downloadTTS" extra.
		 		if(downloadTTS!=null&&downloadTTS.equals("downloadTTS")){
		 			Constant.getDownloadTTSDialog(this).show();
		 		}
		mMap = new HelloMap(this, preX, preY, 3);

		mMap.setTrafInfoStat(true);
		
		/* 通过set方法设置其他服务器地址 */
		mMap.setMapBaseUrl("http://app1.roadinfo.example:8084");
		mMap.setTrafBaseUrl("http://app2.roadinfo.example:8085");
		mMap.setTrafCityCodeBaseUrl("http://app0.roadinfo.example:8081/cgi-bin");
		
		
		
		// The map is added to the container before PanelManager is built on the same container.
		FrameLayout container = (FrameLayout) this
				.findViewById(R.id.container);
		container.addView(mMap);
		mPanelManager = new PanelManager(container, this);

		// The main panel is queued on mHandler rather than applied at once, so it is set up after
		// onCreate returns, ahead of the panel messages that onResume posts.
		Message msg = new Message();
		msg.what = HandleMsg.MESSAGE_PANEL_SET;
		msg.arg1 = PanelManager.PANEL_MODE_MAIN;
		mHandler.sendMessage(msg);

		/* 绑定服务 */
		this.bindService(new Intent(this, TIService.class),
				((ApplicationEx) getApplication()).getmConnection(),
				BIND_AUTO_CREATE);

		((ApplicationEx) getApplication()).requestLocationUpdates(this);
		((ApplicationEx) getApplication()).setM_bMapTracking(true);
		mBubble = new PanelBubble(this);
		// The overlay is added through getMapAct().getMap(), which returns this activity's mMap
		// only because setMapAct(this) ran earlier in onCreate.
		ratebar = new RateBarOverlay((ApplicationEx) getApplication());
		if (ratebar != null) {
			((ApplicationEx) getApplication()).getMapAct().getMap()
					.addOverlay(ratebar);
		}
		mTrafEvtOverlay = new TrafEventOverlay(mMap.getContext(), mMap);
		mMap.addOverlay(mTrafEvtOverlay);

		m_ttspreloader = new TTSPreloader(this);
		m_ttspreloader.checktts();

		((ApplicationEx) getApplication()).bWidget = false;
		// The same "InApp" extra is sent as false when onDestroy stops this service.
		Intent serviceIntent = new Intent(this, MapService.class);
		serviceIntent.putExtra("InApp", true);

		this.startService(serviceIntent);

		
		
		if(!Constant.CheckGPS(this)){
			Constant.getGpsDialog(this).show();
		}
		
		
			
		
		
			// Shown when the stored name differs from the default anonymous name and the
			// registered flag is still unset. The flag is set before the dialog appears, so the
			// prompt comes up at most once, whether or not the user finishes it.
			if (!mSettingService.equals("")&&!mSettingService.getUserName().equals("匿名用户")
					&&!mSettingService.isRegisted()) {
					mSettingService.setRegisted(true);
					//注册
				showRegisterDialog();
				
			}
		

	}
//注册完善包资料对话框
	private void showRegisterDialog() {
		// Each call inflates a fresh layout and points the four field references at it. Reopening
		// after an error therefore refills the name from settings, not from what the user last
		// typed.
		LinearLayout registerView = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.register, null);
		et_userName = (EditText) registerView.findViewById(R.id.et_userName);
		tv_at = (TextView) registerView.findViewById(R.id.tv_at);
		tv_at.setText("@");
		et_eMail1 = (EditText) registerView.findViewById(R.id.et_eMail1);
		et_eMail2 = (EditText) registerView.findViewById(R.id.et_eMail2);
		
				et_userName.setText(mSettingService.getUserName());
				Selection.setSelection(et_userName.getText(), et_userName.length());
				tv_tishi = (TextView) registerView.findViewById(R.id.tv_tishi);
				tv_tishi.setTextSize(2, 18);
				tv_tishi.setText("\t\t已经为您分配昵称 \"" + mSettingService.getUserName() + "\"， 您可以现在修改或者以后在菜单的设置选项中修改。\n");
				Constant.getHandlerViewDialog(this, "修改个人信息",registerView,
						mReNameHandler).show();
	}

	/**
	 * Handles the dialog's submit message (542), the RegisterThread error codes (532 network, 541
	 * server, 538 timeout), and any other message that carries a reply in obj.
	 */
	private Handler mReNameHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 542) {
				
				// A submit that arrives after onDestroy has cleared isShow is dropped.
				if (!isShow) {
					return;
				}
				// A request still running is stopped, and any old progress dialog is dismissed,
				// before a new request starts.
				if( registerThread != null){
					registerThread.onStop();
				}
				if (Constant.progressDialog != null) {
					Constant.progressDialog.dismiss();
					Constant.progressDialog = null;
				}
				String name;
				try {
					// Encoding twice leaves the text escaped once after a single decode: a space
					// becomes "+" and then "%2B".
					name = URLEncoder.encode(URLEncoder.encode(et_userName
							.getText().toString().trim(), "UTF-8"));
				
					// 当文本框为空时，提示用户输入
					if (et_userName.getText().toString() == null
							|| et_userName.getText().toString().trim()
									.equals("")) {
						showRegisterErrDialog(R.string.input_null);
						return;
					}

					// 当用户名包含特殊字符时提示用户
					if (Constant.checkSpecialChar(et_userName.getText()
							.toString())) {
						showRegisterErrDialog(R.string.user_name_error);
						return;
					}

					// 当用户名的长度大于5时提示用户
					if (et_userName.getText().toString().length() > 5) {
						showRegisterErrDialog(R.string.re_input_user_name);
						return;
					}
				
					// Reached only when the name is not blank, has no special characters and is at
					// most 5 characters long; a 6-character name such as "abcdef" is stopped
					// above.
					Constant.getProgressDialog(MapActivity.this, "正在提交，请稍候");
					String email1=et_eMail1.getText().toString().trim();
					String email2=et_eMail2.getText().toString().trim();
					// Both email parts are joined around "@", so two empty fields give the string
					// "@".
					String email=email1+"@"+email2;
					email=URLEncoder.encode(URLEncoder.encode(email, "UTF-8"));
					String url = "http://app1.roadinfo.example:8082/UserRegister/CardRegister?type=2&nickname=" + name +"&email="+email+"&imsi="+Constant.getIMSI();
					// The thread reports back through this same handler, so its result re-enters
					// handleMessage as an error code or as a reply in obj.
					registerThread = new RegisterThread(MapActivity.this, url,
							2, mReNameHandler); 
					registerThread.start();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (msg.what == 532) {
				showRegisterErrDialog(R.string.net_err);
			} else if (msg.what == 541) {// 服务器端错误
				showRegisterErrDialog(R.string.serv_err);

			} else if (msg.what == 538) {
				showRegisterErrDialog(R.string.net_timeout);

			} else if (msg.obj != null) {
				if (Constant.progressDialog != null) {
					Constant.progressDialog.dismiss();
					Constant.progressDialog = null;
				}
				// The reply has the form "code|field1|field2". The pipe is escaped because split
				// takes a regular expression.
				String obj = msg.obj.toString();
				String code = obj.split("\\|")[0];
				// For code 110, a second field of "1" marks a sensitive word in the nickname; any
				// other second field marks one in the email.
				if (code.equals("110")) {
					if ("1".equals(obj.split("\\|")[1])) {
						showRegisterErrDialog(R.string.nickname_sensitive_words_error);
					} else {
						showRegisterErrDialog(R.string.email_sensitive_words_error);
					}
				} else if (code.equals("0")) {
					if (obj.split("\\|").length >= 2) {
						String name = obj.split("\\|")[1];
						mSettingService.setUserName(name);
						mSettingService.setUserName(name);
					}
					if (obj.split("\\|").length >= 3) {
						String email = obj.split("\\|")[2];
						mSettingService.setEmail(email);
					}
					Dialog dialog = Constant.getDialog(MapActivity.this, getResources().getString(R.string.updat_suc));
					dialog.show();
				} else if (code.equals("1")) {
					showRegisterErrDialog(R.string.user_name_presence);
				} else {
					showRegisterErrDialog(R.string.updat_err);
				}
			}
		}

	};

	/**
	 * Every error path goes through here: the progress dialog is closed, and once the message is
	 * dismissed the registration dialog opens again, so the user stays in the loop until a success
	 * or another exit.
	 */
	private void showRegisterErrDialog(int StringId) {
		if (Constant.progressDialog != null) {
			Constant.progressDialog.dismiss();
			Constant.progressDialog = null;
		}
		Dialog registerErrDialog = Constant.getDialog(MapActivity.this,
				getResources().getString(StringId));
		registerErrDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				showRegisterDialog();

			}
		});
		registerErrDialog.show();
	}

	public PanelBubble getmBubble() {
		return mBubble;
	}

	public void setmBubble(PanelBubble mBubble) {
		this.mBubble = mBubble;
	}

	@Override
	protected void onResume() {
		
		// The play list decides the panel layout: with one, the application's map mode picks
		// route, navigation or navigation-mode panels; without one, the map is cleared and the
		// main panel with the destination grid is shown.
		if (mMap != null) {
			mMap.onResume();
		}
		Message msg = new Message();

		if (mBubble != null) {
			mBubble.onResume();
		}
		try {

			if (MainInfo.GetInstance().getTrafficService() != null
					&& MainInfo.GetInstance().getTrafficService()
							.getPlayList() != null) {
				if (((ApplicationEx) getApplication()).getMapMode() == Constant.MAP_MODE_ROUTE) {
					msg = new Message();
					msg.what = HandleMsg.MESSAGE_PANEL_SET;
					msg.arg1 = PanelManager.PANEL_MODE_ROUTE;
					mHandler.sendMessage(msg);

					mMap.setMapMode(1);
					((ApplicationEx) getApplication()).setMapMode(Constant.MAP_MODE_ROUTE);
				} else if (((ApplicationEx) getApplication()).getMapMode() == Constant.MAP_MODE_NAVI
						|| ((ApplicationEx) getApplication()).getMapMode() == Constant.MAP_MODE_MAIN) {
					// MAP_MODE_MAIN and MAP_MODE_NAVI both lead to the navigation panels, and the
					// stored mode is then set to MAP_MODE_NAVI.
					msg = new Message();
					msg.what = HandleMsg.MESSAGE_PANEL_SET;
					msg.arg1 = PanelManager.PANEL_MODE_NAVI;
					mHandler.sendMessage(msg);
					msg = new Message();
					msg.what = HandleMsg.MESSAGE_PANEL_RESET;
					msg.arg1 = PanelManager.PANEL_MODE_NAVI_TOP;
					mHandler.sendMessage(msg);
					((ApplicationEx) getApplication()).setMapMode(Constant.MAP_MODE_NAVI);
				} else if (((ApplicationEx) getApplication()).getMapMode() == Constant.MAP_MODE_NAVI_MODE) {
					msg = new Message();
					msg.what = HandleMsg.MESSAGE_PANEL_SET;
					msg.arg1 = PanelManager.PANEL_MODE_NAVI_MODE;
					mHandler.sendMessage(msg);
					msg = new Message();
					msg.what = HandleMsg.MESSAGE_PANEL_RESET;
					msg.arg1 = PanelManager.PANEL_MODE_NAVI_TOP;
					mHandler.sendMessage(msg);
					((ApplicationEx) getApplication()).setMapMode(Constant.MAP_MODE_NAVI_MODE);
				}
			} else {
				mMap.RemoveAllObjs();
				mMap.setMapMode(1);
				msg = new Message();
				msg.what = HandleMsg.MESSAGE_PANEL_SET;
				msg.arg1 = PanelManager.PANEL_MODE_MAIN;
				mHandler.sendMessage(msg);
				msg = new Message();
				msg.what = HandleMsg.MESSAGE_PANEL_RESET;
				msg.arg1 = PanelManager.PANEL_MODE_DEST_GRID;
				mHandler.sendMessage(msg);
				((ApplicationEx) getApplication()).setMapMode(Constant.MAP_MODE_MAIN);
			}
			// One-shot extras from the launching intent. Each is removed after use, so a later
			// resume does not show the toast or open the destination manager again.
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				appStr = bundle.getString("gotoSettingDestination");

				if (appStr != null) {
					Toast.makeText(this,
							"请先设置<" + appStr + ">" + "目的地",
							Toast.LENGTH_LONG).show();
					appStr = null;
					getIntent().removeExtra("gotoSettingDestination");
				}
				appListStr = bundle.getString("gotoChannelList");
				if (appListStr != null) {
					msg = new Message();
					msg.what = HandleMsg.MESSAGE_PANEL_SHOW;
					msg.arg1 = PanelManager.PANEL_MODE_DEST_MANAGER;
					mHandler.sendMessage(msg);
					appListStr = null;
					getIntent().removeExtra("gotoChannelList");
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		super.onResume();

	}

	@Override
	protected void onPause() {
		if (mMap != null) {
			mMap.onPause();
		}
		// 保存最新位置

		ApplicationEx appEx = (ApplicationEx) getApplication();
		// The saved position uses the same scaled integer form that onCreate and getMap read back.
		if (appEx.getmCurrentLocation() != null) {
			Location Loc = appEx.getmCurrentLocation();
			if (mSettingService == null)
				mSettingService = new SettingService(getApplicationContext());
			mSettingService.setLocationLon((int) (Loc.getLongitude() * CommonDefination.MAPDATAFACTOR));
			mSettingService.setLocationLat((int) (Loc.getLatitude() * CommonDefination.MAPDATAFACTOR));
		}
		Message msg = new Message();
		msg.what = HandleMsg.MESSAGE_PANEL_ONPAUSE;
		msg.arg1 = PanelManager.PANEL_MODE_ROUTE;
		mHandler.sendMessage(msg);

		super.onPause();
	}

	@Override
	protected void onStart() {
	
		// mSettingService was created in onCreate, which always runs before onStart.
		Constant.setScreen(this.mSettingService.isShowAllwaysScreenOn());
		if (audio == null) {
			audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		}
		mMap.addTouchEventListener(this);
		// onMenuItemSelected reaches the application through this field, so it depends on onStart
		// having run.
		mApplication=(ApplicationEx) this.getApplicationContext();
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (mBubble != null) {
			mBubble.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		isShow = false;
		Constant.setScreen(false);
		((ApplicationEx) getApplication()).removeUpdates(this);
		// The same connection object from the application is passed to both bindService and
		// unbindService.
		this.unbindService(((ApplicationEx) getApplication())
						.getmConnection());

		((ApplicationEx) getApplication()).finilize();
		mMap.removeOverlay(mTrafEvtOverlay);
		mMap.removeTouchEventListener(this);
		if (mTrafEvtOverlay != null) {
			mTrafEvtOverlay.close();
		}
		m_ttspreloader.onDestroy(this);

		if (mBubble != null) {

			mBubble.destroy();

		}

		Intent serviceIntent = new Intent(this, MapService.class);
		serviceIntent.putExtra("InApp", false);
		this.stopService(serviceIntent);

		// Once mMap is null, a later getMap call rebuilds a map from the saved position.
		if (mMap != null) {
			mMap.ExitMap();
			mMap = null;
		}

		super.onDestroy();
	}

	public Handler getHandler() {
		return mHandler;
	}
	/*
	 * 消息队列处理
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Messages in the panel range go to PanelManager and those in the bubble range go to
			// PanelBubble. The value 3002 opens dialog 1, and any other value is ignored.
			if (msg.what >= HandleMsg.MESSAGE_PANEL_BASE
					&& msg.what < HandleMsg.MESSAGE_BUBBLE_BASE) {
				if (mPanelManager != null && mPanelManager.handleMessaage(msg)) {

				}
			} else if (msg.what >= HandleMsg.MESSAGE_BUBBLE_BASE
					&& msg.what < HandleMsg.MESSAGE_SHOWDIALOG_BASE) {
				if (mBubble != null && mBubble.handleMessage(msg)) {

				}
			} else if (msg.what == 3002) {
				showDialog(1);
			}
		}

	};
	
	/* 初始化主菜单选项 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// When PanelManager does not take the menu and the map is in mode 1, the menu panel is
		// toggled instead. Returning true always lets the menu be shown.
		if (mPanelManager != null && mPanelManager.onPrepareOptionsMenu(menu)) {
	
		} else if (mMap.getMapMode() == 1) {
			Message msg = new Message();
			msg.what = HandleMsg.MESSAGE_PANEL_INVERSION;
			msg.arg1 = PanelManager.PANEL_MODE_MENU;
			mHandler.sendMessage(msg);

		}
		return true;
	}
	/* 主菜单选项处理 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Item ids without a case, such as MENU_OFFLINEDOWNLOAD, reach the final return without
		// doing anything.
		switch (item.getItemId()) {
		case MENU_SET:
			Intent intent = new Intent(this, SettingActivity.class);
			mApplication.getMapAct().startActivity(intent);
			break;
		case MENU_EXIT:
			showDialog(0);
			break;
		case MENU_REPORT:
			Constant.getViewDialog(this, new UploadView(this), "交通信息上报").show();
			break;
		case MENU_WEATHER:
			// The service is fetched lazily and kept in the field. If it is still null, the item
			// does nothing.
			if (mTrafficService == null)
				mTrafficService = MainInfo.GetInstance().getTrafficService();

			if (mTrafficService != null) {
				try {
					// Weather info is reset first; then the play list's weather lines are added,
					// or a single placeholder line when it has none. A break inside the try leaves
					// the switch at once.
					mPlayList = mTrafficService.getPlayList();
					mTrafficService.resetWeatherInfo();
					if (mPlayList == null) {
						Toast.makeText(this, "请先选择有效目的地",
								Toast.LENGTH_SHORT).show();
						break;
					}
					List<String> listWeather = mPlayList.getWeatherInfo();
					if (listWeather != null && listWeather.size() > 0) {
						mTrafficService.addWeatherInfo(listWeather);
					} else {
						listWeather = new ArrayList<String>();
						listWeather.add("当前没有天气信息");
						mTrafficService.addWeatherInfo(listWeather);
					}
				} catch (RemoteException e) {
				}
			}
			break;
		case MENU_SPIDER:
			if (mTrafficService == null)
				mTrafficService = MainInfo.GetInstance().getTrafficService();
			if (mTrafficService != null) {
				try {
					// Same flow as the weather case, but it adds the play list's share info. It
					// also resets the weather info first.
					mPlayList = mTrafficService.getPlayList();
					mTrafficService.resetWeatherInfo();
					if (mPlayList == null) {
						Toast.makeText(this, "请先选择有效目的地",
								Toast.LENGTH_SHORT).show();
						break;
					}
					List<String> listWeather = mPlayList.getShareInfo();
					if (listWeather != null && listWeather.size() > 0) {
						mTrafficService.addShareInfo(listWeather);
					} else {
						listWeather = new ArrayList<String>();
						listWeather.add("当前没有分享信息");
						mTrafficService.addShareInfo(listWeather);
					}
				} catch (RemoteException e) {
				}
			}
			break;
		case MENU_DES:
			// The message goes through the handler returned by the application's map activity.
			Message msg = new Message();
			msg.what = HandleMsg.MESSAGE_PANEL_SHOW;
			msg.arg1 = PanelManager.PANEL_MODE_DEST_MANAGER;
			mApplication.getMapAct().getHandler().sendMessage(msg);
			break;
		case MENU_STOP:
			mApplication.stopNavi();
			break;
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the stored one, so the next onResume reads its extras.
		setIntent(intent);
		processData(intent);
		super.onNewIntent(intent);
	}

	private void processData(Intent intent) {
	}

	public HelloMap getMap() {
		// Builds the map lazily from the saved position when none exists, as happens after
		// onDestroy.
		if (mMap == null) {
			if (mSettingService == null)
				mSettingService = new SettingService(getApplicationContext());
			int preX = mSettingService.getLocationLon();
			int preY = mSettingService.getLocationLat();
			mMap = new HelloMap(this, preX, preY, 3);
		}
		return mMap;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back opens the exit confirmation on key up. The key-down for Back is kept from reaching
		// the superclass by dispatchKeyEvent.
		case KeyEvent.KEYCODE_BACK:
				showDialog(0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// audio is set in onStart, before key events can arrive.
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, 5);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, 5);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key-down events for Back and Menu return false before PanelManager or the superclass
		// sees them; other keys go to PanelManager first.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event
						.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
			// 如果消息不处理抛上来
			return false;
		}
		if (mPanelManager != null && mPanelManager.dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// PanelManager gets the first chance at every result and, if it claims one, the superclass
		// is skipped.
		if (mPanelManager != null
				&& mPanelManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Ids above DialogManager.DIALOG_PANEL_BASE are tried in DialogManager, then in
		// PanelManager. The exit dialog, id 0, is built here.
		if (id > DialogManager.DIALOG_PANEL_BASE) {
			dialog = DialogManager.onCreateDialog(this, id);
			if (dialog != null) {
				return dialog;
			}
			if (mPanelManager != null) {
				return mPanelManager.onCreateDialog(id);
			}
		}
		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this).setTitle("注意！")
					.setMessage("确定要退出吗？").setPositiveButton("确定",

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							MainInfo.GetInstance().AddLog("用户退出应用");
							// Confirming closes this activity, which leads to onDestroy and its
							// cleanup.
							finish();
						}
					}).setNegativeButton("取消",

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onMapTouchEvent(MotionEvent event) {
		// In map mode 1 a touch stops the map from following the location and sets it to north-up.
		if (mMap.getMapMode() == 1) {
			((ApplicationEx) getApplication()).setM_bMapTracking(false);
			((ApplicationEx) getApplication()).setMapNorth(true);
		}
	}

	public RateBarOverlay getRatebar() {
		return ratebar;
	}
	
}
