/*
 * Application object that sets up crash reporting, update checks, flow counting and the
 * destination data, then holds the state the screens share. The traffic-service connection hands
 * the service to MainInfo and registers an observer whose callbacks mTIHandler moves to the main
 * thread. There they update the bind state and GPS icon and send panel requests to MapActivity's
 * handler through sendToMap. startPlayService and stopNavi switch the map between route and main
 * mode. One LocationController, started by the first listener and stopped by the last, delivers
 * fixes that are passed to all listeners.
 */
package com.evleria.traffic;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.evleria.cra.ACRA;
import com.evleria.cra.CrashConfig;
import com.evleria.cra.sender.EvleriaSender;
import com.evleria.download.service.CheckUpdate;
import com.evleria.download.service.CheckUpdateManager;
import com.evleria.entry.service.DestService;
import com.evleria.flowcount.FlowCount;
import com.evleria.location.LocationController;
import com.evleria.maplet.MapCoordinate;
import com.evleria.statinfo.AppInfo;
import com.evleria.entry.DestObj;
import com.evleria.traffic.data.DestManager;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.mapper.panel.PanelManager;
import com.evleria.traffic.route.CommonDefination;
import com.evleria.traffic.service.ITIObserver;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.TIService;
import com.evleria.traffic.service.MainInfo;
import com.evleria.uicommon.Constant;

/**
 * The application: sets up update checks, statistics and flow counting, keeps the map screen, the
 * destination list, the map state flags and the last fix that the screens share.
 */
@CheckUpdate(appid = "traffic", serverAddr = Constant.URL_APK_UPDATE, appIconResId = R.drawable.ic_launcher,
		appName = "traffic", progress_barId = R.id.progress_bar, progress_descriptionId = R.id.progress_description,
		progress_textId = R.id.progress_text, drawable_downloadIconId = R.drawable.stat_sys_download,
		layout_progressId = R.layout.status_bar_ongoing_event_progress_bar)
@CrashConfig(serverAddr = "http://app1.example:8083", appid = "traffic")
public class ApplicationEx extends Application {

	public static final String APP_NAME = "traffic";
	/**
	 * NONE before any bind and after stopNavi, GPS after a failed bind (2002), NAV once the
	 * service reports a car position (2001).
	 */
	public static final int GPSICONSTAT_NONE = 0;
	public static final int GPSICONSTAT_GPS = 1;
	public static final int GPSICONSTAT_NAV = 2;

	public boolean bWidget = true;

	private MapActivity mMapAct;
	private DestManager mChannelManager;
	private AppInfo mAppInfo;
	private FlowCount mFlowCount;
	private String mVersion = "";

	/**
	 * startPlayService sets route mode and stopNavi sets main again; onPlayStatusChanged picks the
	 * panels by this value.
	 */
	private int mMapMode = Constant.MAP_MODE_MAIN;
	private int mRouteSelectedID = 1;
	private boolean m_bMapTracking = false;
	private boolean mMapNorth = true;
	private boolean mTapDirectionLayer = false;

	private Location mCurrentLocation;
	private final List<LocationListener> mLocationListeners = new ArrayList<LocationListener>();
	private LocationController mLocationController;

	private int mGPSIconState = GPSICONSTAT_NONE;
	/**
	 * The car position from message 2001; it is (0,0) before any bind, so read getbindState first.
	 */
	private MapCoordinate mBindLocation = new MapCoordinate();
	private int mBindAngle = 0;
	private boolean mBindState = false;

	/**
	 * mNetErrVoice and mWelcomeInfo are one-shot: their getters return the value and clear it, so
	 * each is spoken at most once.
	 */
	private boolean mNetErrVoice = false;
	private int mNetErrKind = 0;
	private String mWelcomeInfo;

	/**
	 * Created with the application on the main thread; it keeps the text of a message 4 as the
	 * welcome info and ignores any other message.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 4) {
				mWelcomeInfo = (String) msg.obj;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		ACRA.setReportSender(new EvleriaSender(this));
		MainInfo.GetInstance().SetContext(this);
		// If the package info is missing, mVersion stays empty, and FlowCount and AppInfo receive
		// it that way.
		try {
			mVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		CheckUpdateManager.init(this);
		mFlowCount = new FlowCount(this, Build.VERSION.SDK_INT, APP_NAME, mVersion);
		mFlowCount.setServer(Constant.URL_UPLOAD + "/FlowCount/FlowCount");
		new DestService(this).init();
		mChannelManager = new DestManager(this);
		// the map data directory, which the map engine, its tile server and the offline download share
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Written only when absent, so a directory saved earlier is kept across starts.
		if (!settings.contains("maper3datadir"))
			settings.edit().putString("maper3datadir", getMapDataDirectory()).commit();
	}

	public MapActivity getMapAct() {
		return mMapAct;
	}

	private ITIService mTrafficService;

	/**
	 * Hands the traffic-info service to MainInfo and listens to it: car position (2001), a
	 * channel's data loaded (onPlayStatusChanged with its traffic index), route errors.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mTrafficService = ITIService.Stub.asInterface(service);
			MainInfo.GetInstance().setTrafficService(mTrafficService);
			try {
				// A RemoteException is ignored; MainInfo already has the service by then.
				mTrafficService.registerListener(mTIObserver);
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			// Cleared both here and in MainInfo, so getmTrafficService returns null and stopNavi
			// skips exit while disconnected.
			mTrafficService = null;
			MainInfo.GetInstance().setTrafficService(null);
		}
	};

	/** The service calls it on its own thread; the work is done on the main thread. */
	private ITIObserver.Stub mTIObserver = new ITIObserver.Stub() {
		public void onTrafficPlayChanged(String content, int lon, int lat, int type) {
			// The type becomes msg.what, with lon and lat in arg1 and arg2.
			mTIHandler.sendMessage(mTIHandler.obtainMessage(type, lon, lat, content));
		}

		public void onPlayStatusChanged(int changeCode, long cid) {
			// what -1 keeps status changes apart from the play types, which the handler reads as
			// 2001, 2006 or anything below 2000; the cid rides along as obj.
			mTIHandler.sendMessage(mTIHandler.obtainMessage(-1, changeCode, 0, cid));
		}
	};

	private Handler mTIHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				onPlayStatusChanged(msg.arg1);
			} else if (msg.what == 2001) {
				// 车位置：绑定到路线上的点
				mBindLocation = new MapCoordinate(msg.arg1, msg.arg2);
				try {
					// Any failure, including a null service after a disconnect, keeps the previous
					// angle, and the position is updated anyway.
					mBindAngle = mTrafficService.getPlayList().getCarAngle();
				} catch (Exception e) {
				}
				mBindState = true;
				mGPSIconState = GPSICONSTAT_NAV;
				sendToMap(HandleMsg.MESSAGE_PANEL_RESET, 0x410000);
			} else if (msg.what == 2006) {
				// 偏离路线，重新请求路线
				if (mMapAct != null)
					DialogManager.StartProgressDialog(mMapAct, DialogManager.PROGRESSDIALOG_DOWNLOAD_ROUTE);
			} else if (msg.what < 2000) {
				// 播报内容改变
				sendToMap(HandleMsg.MESSAGE_PANEL_RESET, 0x804);
			}
		}
	};

	/** 1022 route data error, 2002 bind failed; otherwise the traffic index of newly loaded data. */
	private void onPlayStatusChanged(int code) {
		// A failed bind falls back to GPS and returns before the dialog is closed, so a pending
		// route-download dialog stays up.
		if (code == 2002) {
			mBindState = false;
			mGPSIconState = GPSICONSTAT_GPS;
			return;
		}
		DialogManager.StopProgressDialog();
		// Code 1022, or no map screen, only closes the dialog; otherwise route mode switches the
		// map to mode 1 with the route panels, and any other non-main mode resets the top
		// navigation panel.
		if (code == 1022 || mMapAct == null)
			return;
		if (mMapMode == Constant.MAP_MODE_ROUTE) {
			mMapAct.getMap().setMapMode(1);
			sendToMap(HandleMsg.MESSAGE_PANEL_SET, PanelManager.PANEL_MODE_ROUTE);
			sendToMap(HandleMsg.MESSAGE_PANEL_RESET, 0xC000);
		} else if (mMapMode != Constant.MAP_MODE_MAIN) {
			sendToMap(HandleMsg.MESSAGE_PANEL_RESET, PanelManager.PANEL_MODE_NAVI_TOP);
		}
	}

	private void sendToMap(int what, int panels) {
		// With no map screen attached, the message is dropped, not queued.
		if (mMapAct != null) {
			Message msg = new Message();
			msg.what = what;
			msg.arg1 = panels;
			mMapAct.getHandler().sendMessage(msg);
		}
	}

	public ServiceConnection getmConnection() {
		return mConnection;
	}

	public ITIService getmTrafficService() {
		return mTrafficService;
	}

	/** Plays the destination's channel: the service fetches its routes, then the route panels show. */
	public void startPlayService(DestObj channel) {
		mChannelManager.select(channel.getId());
		mMapMode = Constant.MAP_MODE_ROUTE;
		// Stays false until the service reports a car position (2001) for the new channel.
		mBindState = false;
		if (mMapAct != null)
			DialogManager.StartProgressDialog(mMapAct, DialogManager.PROGRESSDIALOG_DOWNLOAD_ROUTE);
		Intent intent = new Intent(this, TIService.class);
		// The channel id goes as the cid extra; startService also delivers it to a TIService that
		// is already running.
		intent.putExtra("cid", channel.getId());
		startService(intent);
	}

	/** Ends the played channel: the service stops, the map goes back to its main panels. */
	public void stopNavi() {
		DialogManager.StopProgressDialog();
		if (mTrafficService != null) {
			try {
				// A remote failure is ignored so that the local state below is reset either way.
				mTrafficService.exit();
			} catch (RemoteException e) {
			}
		}
		mMapMode = Constant.MAP_MODE_MAIN;
		mBindState = false;
		mGPSIconState = GPSICONSTAT_NONE;
		if (mMapAct != null) {
			// Objects are cleared first, and the two panel messages reach MapActivity's handler in
			// the order they are sent.
			mMapAct.getMap().RemoveAllObjs();
			mMapAct.getMap().setMapMode(1);
			sendToMap(HandleMsg.MESSAGE_PANEL_SET, PanelManager.PANEL_MODE_MAIN);
			sendToMap(HandleMsg.MESSAGE_PANEL_RESET, PanelManager.PANEL_MODE_DEST_GRID);
		}
	}

	/** The welcome text, once: TIService speaks it. */
	public String getWelcomeInfo() {
		// Example: after a message 4 stores a text, the first call returns it and the next returns
		// null.
		String info = mWelcomeInfo;
		mWelcomeInfo = null;
		return info;
	}

	/** The pending net-error kind (1 network, 2 server, 3 timeout), once, or 0: TIService speaks it. */
	public int getNetErrVoice() {
		// Only the flag is cleared; while the flag is off, 0 is returned whatever the stored kind.
		int kind = mNetErrVoice ? mNetErrKind : 0;
		mNetErrVoice = false;
		return kind;
	}

	public void setMapAct(MapActivity act) {
		mMapAct = act;
	}

	public DestManager getmChannelManager() {
		return mChannelManager;
	}

	public void initAppInfoStat(android.content.Context ctx) {
		mAppInfo = new AppInfo(ctx, APP_NAME, mVersion);
	}

	public void freeAppInfoStat() {
		if (mAppInfo != null) {
			mAppInfo.destroy();
			mAppInfo = null;
		}
	}

	public void addActionInfo(String view, String action, String desc) {
		// Between freeAppInfoStat and the next initAppInfoStat this does nothing, since mAppInfo
		// is null.
		if (mAppInfo != null) {
			mAppInfo.addActionInfo(view, action, desc);
		}
	}

	/** kind: 1 network, 2 server, 3 timeout. */
	public void setNetErrVoice(boolean on, int kind) {
		mNetErrVoice = on;
		mNetErrKind = kind;
	}

	public void startWelComeThread(int lon, int lat) {
		new WelcomeInfoThread(lon, lat, System.currentTimeMillis(), mHandler).start();
	}

	public String getMapDataDirectory() {
		// The trailing slash is included, so file names can be appended directly.
		return getFilesDir().getAbsolutePath() + "/";
	}

	/** Adds a listener of the fixes; the first one starts locating. */
	public void requestLocationUpdates(LocationListener listener) {
		boolean first;
		synchronized (mLocationListeners) {
			first = mLocationListeners.isEmpty();
			if (!mLocationListeners.contains(listener)) {
				mLocationListeners.add(listener);
			}
		}
		// Adding the same listener twice changes nothing and never restarts locating; the
		// controller is created once and reused after the last removal.
		if (first) {
			if (mLocationController == null)
				mLocationController = new LocationController(this);
			mLocationController.registerLocStatusListener(mLocListener);
		}
	}

	/** Removes a listener; the last one stops locating. */
	public void removeUpdates(LocationListener listener) {
		boolean last;
		synchronized (mLocationListeners) {
			// remove returns false for a listener that was never added, so an unknown listener
			// cannot stop locating for the others.
			last = mLocationListeners.remove(listener) && mLocationListeners.isEmpty();
		}
		if (last && mLocationController != null)
			mLocationController.unregisterLocStatusListener(mLocListener);
	}

	/**
	 * Each fix (null when none came for a while) is kept as the current location, gives
	 * MainInfo the speed, recentres the map while tracking, and goes to every listener.
	 */
	private LocationListener mLocListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mCurrentLocation = location;
			if (location != null) {
				MainInfo.GetInstance().setSpeed((int) location.getSpeed());
				// MAPDATAFACTOR turns degrees into the map's integer units before the map
				// recentres.
				if (m_bMapTracking && mMapAct != null)
					mMapAct.getMap().MapSetCenter((int) (location.getLongitude() * CommonDefination.MAPDATAFACTOR),
							(int) (location.getLatitude() * CommonDefination.MAPDATAFACTOR));
			}
			// The loop runs over a copy, so a listener that removes itself in its callback does
			// not disturb it.
			for (LocationListener lis : listeners())
				lis.onLocationChanged(location);
		}

		public void onProviderDisabled(String provider) {
			for (LocationListener lis : listeners())
				lis.onProviderDisabled(provider);
		}

		public void onProviderEnabled(String provider) {
			for (LocationListener lis : listeners())
				lis.onProviderEnabled(provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			for (LocationListener lis : listeners())
				lis.onStatusChanged(provider, status, extras);
		}
	};

	private List<LocationListener> listeners() {
		synchronized (mLocationListeners) {
			// Copied under the lock so that callers can iterate without holding it.
			return new ArrayList<LocationListener>(mLocationListeners);
		}
	}

	public Location getmCurrentLocation() {
		return mCurrentLocation;
	}

	public boolean isM_bMapTracking() {
		return m_bMapTracking;
	}

	public void setM_bMapTracking(boolean tracking) {
		m_bMapTracking = tracking;
	}

	public void setMapNorth(boolean north) {
		mMapNorth = north;
	}

	public void setTapDirectionLayer(boolean tap) {
		mTapDirectionLayer = tap;
	}

	public int getMapMode() {
		return mMapMode;
	}

	public void setMapMode(int mode) {
		mMapMode = mode;
	}

	public int getmRouteSelectedID() {
		return mRouteSelectedID;
	}

	public void setmRouteSelectedID(int id) {
		mRouteSelectedID = id;
	}

	public int getGPSIconState() {
		return mGPSIconState;
	}

	public MapCoordinate getBindLocation() {
		return mBindLocation;
	}

	public int getBindAngle() {
		return mBindAngle;
	}

	public boolean getbindState() {
		return mBindState;
	}

	public void finilize() {
		freeAppInfoStat();
		mFlowCount.freeData();
		CheckUpdateManager.onDestroy();
		// onCreate must have run first, since mFlowCount is created there; the map screen
		// reference is dropped last.
		mMapAct = null;
	}
}
