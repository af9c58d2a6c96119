/*
 * Runs the traffic broadcast for one chosen destination channel. Intents and binder calls pick or
 * leave a channel. A worker thread then wakes once a second, or sooner when mLock is notified,
 * binds new GPS fixes to the route, fetches channel data over HTTP when the list needs it, and
 * picks the next message to speak. Audio and widget pushes are posted to the main-thread Handler,
 * and state shared with callers is guarded by mLock.
 */
package com.evleria.traffic.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evleria.entry.DestObj;
import com.evleria.flowcount.FlowCount;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.MapActivity;
import com.evleria.traffic.R;
import com.evleria.traffic.act.SettingActivity;
import com.evleria.traffic.data.DestManager;
import com.evleria.traffic.route.CommonDefination;
import com.evleria.uicommon.Constant;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * 路况播报服务：取当前频道（目的地）的路线和路况数据，绑定位置，按TIInfoList给出的顺序播报，
 * 并通知观察者和桌面小部件。
 */
public class TIService extends Service {

	/** 取数据失败后，再次请求前的等待时间 */
	private static final long RETRY_TIME = 10 * 1000;
	/** 播报开始回调未到时，最长的等待时间 */
	private static final long PLAY_WAIT_TIME = 10 * 1000;

	private TIDataService mBinder;
	private ApplicationEx mApplication;
	private Handler mHandler;

	private TTSPlayer mTTSPlayer;
	private CMDPlayer mCMDPlayer;
	private BGSound mBGSound;
	private BGMusic mBGMusic;
	private DataFlowCount mDataFlowCount;

	/** 正在播放的频道及其数据，mTIInfoList 在数据第一次载入后才交给客户端 */
	private DestObj mChannel = null;
	private long mChannelID = -1;
	private boolean mPlaying = false;
	/**
	 * mWorkList is the list being filled for the current channel; mTIInfoList becomes that same
	 * object once its first load succeeds, and process() compares the two to decide whether
	 * messages may be played.
	 */
	private TIInfoList mWorkList = null;
	private TIInfoList mTIInfoList = null;
	/**
	 * Set by a start intent with InWidget=1 and cleared only by a cid start; it is copied into
	 * each new work list, and it makes loadChannel ask for the standard route.
	 */
	private boolean mInWidget = false;

	private final Object mLock = new Object();
	private boolean mStop = false;
	private boolean mRefresh = false;
	/**
	 * Wall-clock time before which no request is sent, where 0 means at once; a failure at t ms
	 * blocks requests until t+10000.
	 */
	private long mNextRequestTime = 0;
	private Location mLocation = null;
	/** 还没绑定到路线的定位点，按到达的顺序 */
	private final List<Location> mFixes = new ArrayList<Location>();
	private boolean mGPSOK = false;
	/**
	 * Starts true so the first failure is announced; after that only the change from working to
	 * failing is announced, not each retry.
	 */
	private boolean mNetOK = true;

	/** 播报状态：已交给TTSPlayer、开始播放的时刻和时长 */
	private boolean mSpeaking = false;
	private long mSpeakStart = 0;
	private long mSpeakEnd = 0;
	private String mPlayingContent = "";
	private TIInfoList.TIInfo mLastSpatial = null;
	private int mPlayingType = -1;

	private final List<String> mExtList = new ArrayList<String>();
	private final List<String> mWeatherList = new ArrayList<String>();
	private final List<String> mShareList = new ArrayList<String>();

	/**
	 * The single worker thread. wait(1000) gives a tick at least once a second, and wakeUp() cuts
	 * the wait short. Exceptions from process() are logged and the loop continues, so one bad tick
	 * does not end the broadcast.
	 */
	private Thread mPlayThread = new Thread() {
		public void run() {
			// 先装好所选的语音，欢迎语等提示才能播出
			mTTSPlayer.reInitTTS(Environment.getExternalStorageDirectory() + "/antTTS/"
					+ PreferenceManager.getDefaultSharedPreferences(TIService.this).getString("tts", ""));
			while (!mStop) {
				synchronized (mLock) {
					try {
						mLock.wait(1000);
					} catch (InterruptedException e) {
					}
				}
				if (mStop)
					break;
				try {
					process();
				} catch (Exception e) {
					MainInfo.GetInstance().AddLog(e);
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = (ApplicationEx) getApplication();
		MainInfo.GetInstance().SetContext(this);
		mBinder = new TIDataService(this);
		mHandler = new Handler();
		mTTSPlayer = new TTSPlayer(this, new TTSPlayer.Callback() {
			public void onTTSStarted(String text, long duration) {
				// The uptime at which speech ends drives isSpeaking(); the delayed wakeUp lets the
				// next message start as soon as this one ends instead of at the next tick.
				mSpeakEnd = SystemClock.uptimeMillis() + duration;
				mHandler.postDelayed(mWakeUp, duration);
			}
		});
		mCMDPlayer = new CMDPlayer(this, mTTSPlayer);
		mBGSound = new BGSound(this);
		mBGMusic = new BGMusic(this);
		mDataFlowCount = new DataFlowCount(this);
		mDataFlowCount.start();
		mApplication.requestLocationUpdates(mLocationListener);
		mPlayThread.start();
		updateWidget();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// mStop is set before wakeUp, so the woken thread sees it and leaves its loop without
		// another process() pass.
		mStop = true;
		wakeUp();
		mApplication.removeUpdates(mLocationListener);
		exit();
		mTTSPlayer.close();
		mCMDPlayer.stopCommand();
		mDataFlowCount.close();
		mBinder.close();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null)
			return START_NOT_STICKY;
		if (intent.getIntExtra("InWidget", 0) == 1)
			mInWidget = true;
		// Extras are tested in a fixed order, so an intent carrying several is handled only by the
		// first match: TIWidgetAction, then channelChanged, then the goto flags, then cid.
		int action = intent.getIntExtra("TIWidgetAction", 0);
		int channelChanged = intent.getIntExtra("channelChanged", 0);
		if (action == 2) {
			// 程序退出
			exit();
			stopSelf();
		} else if (action == 3) {
			// 小部件：开始播放，播放中则开关声音
			if (mPlaying) {
				setPlayerOn(!getPlayerStat());
				updateWidget();
			} else {
				DestObj channel = mApplication.getmChannelManager().getCurrentChannel();
				// With no current channel the first in the list is used; an empty list gives null,
				// which playChannel ignores.
				if (channel == null && mApplication.getmChannelManager().getChannelList().size() > 0)
					channel = mApplication.getmChannelManager().getChannelList().get(0);
				playChannel(channel);
			}
		} else if (action == 6) {
			// 更新当前频道的路线
			if (mPlaying && intent.getLongExtra("cid", -1) == mChannelID) {
				synchronized (mLock) {
					mRefresh = true;
					mNextRequestTime = 0;
				}
				wakeUp();
			}
		} else if (channelChanged == 1) {
			gotoPreChannel();
		} else if (channelChanged == 2) {
			gotoNextChannel();
		} else if (intent.getIntExtra("gotoChannelList", 0) == 1) {
			startActivity(new Intent(this, MapActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("gotoChannelList", "1"));
		} else if (intent.getIntExtra("gotoSetting", 0) == 1) {
			startActivity(new Intent(this, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (intent.getIntExtra("GotoApp", 0) == 1) {
			startActivity(new Intent(this, MapActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (intent.hasExtra("cid")) {
			// ApplicationEx.startPlayService
			mInWidget = false;
			playChannel(mApplication.getmChannelManager().getChannelByID(intent.getLongExtra("cid", -1)));
		} else {
			updateWidget();
		}
		return START_NOT_STICKY;
	}

	/**
	 * 开始播放频道：没有设置目的地的频道请用户先去设置。
	 */
	private void playChannel(DestObj channel) {
		if (channel == null)
			return;
		mApplication.getmChannelManager().select(channel.getId());
		// A zero x or y is treated as no destination: playback stops and the map opens with the
		// channel's name so one can be set.
		if (channel.getPoi().x == 0 || channel.getPoi().y == 0) {
			exit();
			startActivity(new Intent(this, MapActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("gotoSettingDestination", channel.getPoi().name));
			return;
		}
		// Pending posts from the old channel are dropped first, so none of its audio, wake-ups or
		// music starts run after the switch; updateWidget is posted afterwards so it survives.
		mHandler.removeCallbacksAndMessages(null);
		mTTSPlayer.stop();
		mBGMusic.stop();
		synchronized (mLock) {
			mChannel = channel;
			mChannelID = channel.getId();
			mPlaying = true;
			mWorkList = new TIInfoList();
			mWorkList.setInWidget(mInWidget);
			mTIInfoList = null;
			mRefresh = false;
			mNextRequestTime = 0;
			mSpeaking = false;
			mPlayingContent = "";
			mPlayingType = -1;
		}
		updateWidget();
		wakeUp();
	}

	private LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Every non-null fix is queued so process() can bind each one in order, not just the
			// latest; mLocation keeps the latest for the request coordinates.
			synchronized (mLock) {
				mLocation = location;
				if (location != null)
					mFixes.add(location);
			}
			wakeUp();
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private Runnable mWakeUp = new Runnable() {
		public void run() {
			wakeUp();
		}
	};

	private void wakeUp() {
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}

	/**
	 * 播报线程每秒一次：取位置，绑定到路线，需要时请求数据，空闲时播下一条。
	 */
	private void process() {
		playPendingCommands();
		TIInfoList list;
		DestObj channel;
		Location loc;
		List<Location> fixes;
		synchronized (mLock) {
			list = mWorkList;
			channel = mChannel;
			loc = mLocation != null ? mLocation : mApplication.getmCurrentLocation();
			// Copying and clearing in one locked step means each fix is handled exactly once, even
			// when new ones arrive meanwhile.
			fixes = new ArrayList<Location>(mFixes);
			mFixes.clear();
		}
		if (!mPlaying || list == null)
			return;
		// Only a location from the GPS provider counts; a network fix or the application's
		// fallback location gives false, and the widget is updated only when the flag changes.
		boolean gps = loc != null && LocationManager.GPS_PROVIDER.equals(loc.getProvider());
		if (gps != mGPSOK) {
			mGPSOK = gps;
			updateWidget();
		}
		if (loc == null)
			return;
		long now = System.currentTimeMillis();
		// Degrees are scaled by MAPDATAFACTOR and truncated toward zero by the int cast; setCurPos
		// and the request URL take this integer form.
		int lon = (int) (loc.getLongitude() * CommonDefination.MAPDATAFACTOR);
		int lat = (int) (loc.getLatitude() * CommonDefination.MAPDATAFACTOR);
		if (list.hasData()) {
			for (Location fix : fixes) {
				if (LocationManager.GPS_PROVIDER.equals(fix.getProvider()))
					list.setCurPos(mBinder, (int) (fix.getLongitude() * CommonDefination.MAPDATAFACTOR), (int) (fix.getLatitude() * CommonDefination.MAPDATAFACTOR));
			}
		}

		boolean request;
		synchronized (mLock) {
			request = mRefresh;
		}
		// checkCondition is asked only when no refresh is pending and the retry wait is over; a
		// false answer means the list needs new data.
		if (!request && now >= mNextRequestTime)
			request = !list.checkCondition(now, lon, lat, gps, mBinder);
		// Both kinds of request still wait for mNextRequestTime, so a failing network is asked at
		// most once per RETRY_TIME unless a refresh has reset the wait.
		if (request && now >= mNextRequestTime) {
			synchronized (mLock) {
				if (mRefresh) {
					// 用户要求更新：选路前重新规划，导航中按位置更新
					list.settUpdateStat(list.getSelectRoute() == TIInfoList.CHANNEL_SELECT_NONE
							? DataUpdateStatus.UPDATE_NODATA : DataUpdateStatus.UPDATE_SPACE);
				}
				mRefresh = false;
			}
			loadChannel(list, channel, lon, lat);
		}

		if (mTIInfoList == list && !isSpeaking()) {
			TIInfoList.TIInfo info = list.peekMsgToProcess(now, lon, lat, gps);
			// 位置条件的消息在区域内每次都排在最前，只播一次
			boolean again = info != null && info.mLocCond != null && info == mLastSpatial;
			// Example: a location-conditioned message A is played and remembered; once speech ends
			// and peek returns A again, the tick returns without playing. A can play again only
			// after a tick where peek returns something else or null.
			mLastSpatial = info != null && info.mLocCond != null ? info : null;
			if (again) {
				return;
			} else if (info != null && info.mTTSText != null) {
				play(info.mTTSText, info.mText, info.mContentType, info.mTimeBefore, info.mTimeAfter);
			} else if (info == null && MainInfo.GetInstance().getBGMusicStat()) {
				mHandler.post(new Runnable() {
					public void run() {
						if (mPlaying && !isSpeaking())
							mBGMusic.start();
					}
				});
			}
		}
	}

	/** 欢迎语、网络错误提示和用户要求的天气、分享、扩展信息，先于频道内容播报 */
	private void playPendingCommands() {
		// Welcome and network-error texts go to CMDPlayer on every tick they are present, even
		// while speaking; the queued texts below wait for silence.
		String welcome = mApplication.getWelcomeInfo();
		if (welcome != null && welcome.length() > 0)
			mCMDPlayer.commandPlay(welcome, CMDPlayer.MSG_TYPE_WELCOME);
		int netErr = mApplication.getNetErrVoice();
		if (netErr != 0)
			mCMDPlayer.commandPlay(getNetErrText(netErr), CMDPlayer.MSG_TYPE_NETERROR);
		if (isSpeaking())
			return;
		String text = null;
		int type = 0;
		// Each tick plays at most one queued text, taking weather first, then share, then ext,
		// with the same string for speech and display and no pauses.
		synchronized (mLock) {
			if (!mWeatherList.isEmpty()) {
				text = mWeatherList.remove(0);
				type = TIInfoList.CONT_TYPE_WEATHER;
			} else if (!mShareList.isEmpty()) {
				text = mShareList.remove(0);
				type = TIInfoList.CONT_TYPE_WEBSPIDER;
			} else if (!mExtList.isEmpty()) {
				text = mExtList.remove(0);
				type = TIInfoList.CONT_TYPE_USERDATA;
			}
		}
		if (text != null)
			play(text, text, type, 0, 0);
	}

	/** kind: 1 网络, 2 服务器, 3 超时 */
	private String getNetErrText(int kind) {
		switch (kind) {
		case 2:
			return getString(R.string.serv_err);
		case 3:
			return getString(R.string.net_timeout);
		default:
			return getString(R.string.net_err);
		}
	}

	private boolean isSpeaking() {
		if (!mSpeaking)
			return false;
		long now = SystemClock.uptimeMillis();
		// mSpeakEnd stays 0, below mSpeakStart, until the TTS start callback sets it. Example:
		// play at uptime 5000, then a callback at 5300 with duration 4000, sets the end to 9300;
		// without a callback, speaking ends at 15000.
		if (mSpeakEnd >= mSpeakStart)
			mSpeaking = now < mSpeakEnd;
		else
			mSpeaking = now - mSpeakStart < PLAY_WAIT_TIME;
		return mSpeaking;
	}

	/**
	 * 播放一条：先放提示音，再读文字；告诉观察者和小部件。
	 */
	private void play(final String ttsText, final String text, final int type, int before, int after) {
		mSpeaking = true;
		mSpeakStart = SystemClock.uptimeMillis();
		mSpeakEnd = 0;
		mPlayingContent = text == null ? "" : text;
		mPlayingType = type;
		final long lBefore = before * 1000L, lAfter = after * 1000L;
		// For empty TTS text the end time is set to now, so the next isSpeaking() check returns
		// false.
		mHandler.post(new Runnable() {
			public void run() {
				mBGMusic.stop();
				mBGSound.playSound(type);
				if (ttsText.length() > 0)
					mTTSPlayer.playString(ttsText, lBefore, lAfter);
				else
					mSpeakEnd = SystemClock.uptimeMillis();
			}
		});
		// Observers hear at once from the calling thread, before the posted audio starts; without
		// a work list the position sent is 0,0.
		int[] lonlat = mWorkList == null ? new int[2] : mWorkList.getTrafLonLat();
		mBinder.notifyCallbacks(mPlayingContent, lonlat[0], lonlat[1], type);
		updateWidget();
	}

	/**
	 * 请求频道数据（位置、目的地、频道号），载入后通知客户端。
	 */
	private void loadChannel(TIInfoList list, DestObj channel, int lon, int lat) {
		// 小部件里直接走标准路线（TIInfoList.setInWidget），只取标准路线
		int route = list.getSelectRoute();
		if (mInWidget && route == TIInfoList.CHANNEL_SELECT_NONE)
			route = TIInfoList.CHANNEL_SELECT_STANDARD;
		byte[] buffer = requestChannel(channel, lon, lat, route);
		synchronized (mLock) {
			// The request can take many seconds; if the channel changed or playback stopped
			// meanwhile, this list is no longer current and the result is dropped.
			if (list != mWorkList)
				return;
		}
		if (buffer == null) {
			mNextRequestTime = System.currentTimeMillis() + RETRY_TIME;
			// A different message type is used when the list's update status is UPDATE_SPACE.
			if (mNetOK) {
				mNetOK = false;
				mCMDPlayer.commandPlay(getString(R.string.net_err), list.getUpdateStat() == DataUpdateStatus.UPDATE_SPACE
						? CMDPlayer.MSG_TYPE_NETERROFFROAD : CMDPlayer.MSG_TYPE_NETERROR);
				updateWidget();
			}
			return;
		}
		mNetOK = true;
		mNextRequestTime = 0;
		try {
			list.setUrlStartPoint(lon, lat);
			list.load(buffer, mBinder);
		} catch (Exception e) {
			MainInfo.GetInstance().AddLog(e);
			mNextRequestTime = System.currentTimeMillis() + RETRY_TIME;
			// Data that fails to load is retried after RETRY_TIME like a network failure, but
			// clients get status 1022 instead of a spoken error.
			mBinder.onChannelPlayerStatusChanged(1022, mChannelID);
			return;
		}
		// Checked again because the list can be replaced while load() runs; only a list that is
		// still current becomes the published one that process() plays from.
		synchronized (mLock) {
			if (list != mWorkList)
				return;
			mTIInfoList = list;
		}
		mBinder.onChannelPlayerStatusChanged(list.getTrafIndex(), mChannelID);
		updateWidget();
	}

	private byte[] requestChannel(DestObj channel, int lon, int lat, int route) {
		String url = Constant.URL_TRAFFIC + "/ATTraffic/ATTraffic?x=" + lon + "&y=" + lat
				+ "&ex=" + channel.getPoi().x + "&ey=" + channel.getPoi().y
				+ "&cid=" + channel.getKind() + "&route=" + route + "&version=5";
		FlowCount flowCount = FlowCount.getInstance();
		if (flowCount != null)
			flowCount.netStart(url, false, true);
		byte[] buffer = null;
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpost = new HttpPost(url);
			httpost.addHeader("x_ipaddress", Constant.GetIPAddress());
			httpost.addHeader("x_up_imsi", Constant.getIMSI());
			httpost.addHeader("x_up_mdn", Constant.getMDN());
			httpost.addHeader("x_soft_from", Constant.getSoftChannel());
			httpost.addHeader("x_soft_version", URLEncoder.encode(Constant.getSoftVersion(), "UTF-8"));
			httpost.addHeader("x_cell_code", Constant.getPhoneTypeCode());
			httpost.addHeader("x_android_version", Constant.getAndroidVersion());
			httpost.addHeader("x_up_deviceid", Constant.getDeviceID());
			HttpResponse response = httpClient.execute(httpost);
			// Only a 200 reply with a positive Content-Length is read; an unknown length of -1 or
			// an empty body leaves buffer null and counts as a failure.
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				int insize = (int) entity.getContentLength();
				if (insize > 0) {
					MainInfo.GetInstance().AddFlowLog(String.format("下载频道数据 TIService,数据大小%.2fK",
							insize / 1024.0f), "flowlog.txt");
					DataInputStream dis = new DataInputStream(entity.getContent());
					buffer = unframe(readBytes(dis, insize));
					dis.close();
				}
			}
		} catch (Exception e) {
			// Any exception, timeouts included, yields null; netFinish still runs because the
			// catch does not return.
			MainInfo.GetInstance().AddLog(e);
			buffer = null;
		}
		if (flowCount != null)
			flowCount.netFinish(url);
		return buffer;
	}

	/** gzip 或 4 字节长度加数据，同 WelcomeInfoThread */
	private static byte[] unframe(byte[] buffer) throws IOException {
		// If the first two bytes are the gzip signature 1F 8B, the inflated stream starts with a
		// big-endian int length followed by that many bytes. Otherwise the first four bytes must
		// be a big-endian length equal to the rest, e.g. 00 00 00 03 AA BB CC gives AA BB CC;
		// anything else returns null.
		if (buffer.length < 4)
			return null;
		int head = (buffer[0] & 0xFF) + ((buffer[1] & 0xFF) << 8);
		int testSize = (buffer[3] & 0xFF) + ((buffer[2] & 0xFF) << 8)
				+ ((buffer[1] & 0xFF) << 16) + ((buffer[0] & 0xFF) << 24);
		if (head == 0x8B1F) {
			DataInputStream dis = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(buffer)));
			byte[] data = readBytes(dis, dis.readInt());
			dis.close();
			return data;
		} else if (testSize == buffer.length - 4) {
			byte[] data = new byte[testSize];
			System.arraycopy(buffer, 4, data, 0, testSize);
			return data;
		}
		return null;
	}

	private static byte[] readBytes(InputStream in, int size) throws IOException {
		if (size < 0)
			throw new IOException("invalid length " + size);
		// Reads exactly size bytes in chunks of at most 8 KB and throws EOFException if the stream
		// ends early; the starting capacity is capped so a large declared length is not reserved
		// up front. Example: 20000 bytes read as 8192, 8192, then 3616.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] chunk = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private Runnable mWidgetUpdater = new Runnable() {
		public void run() {
			pushWidget();
		}
	};

	private void updateWidget() {
		// Removing before posting folds a burst of calls into one pushWidget on the main thread.
		mHandler.removeCallbacks(mWidgetUpdater);
		mHandler.post(mWidgetUpdater);
	}

	/** 桌面小部件：空闲、载入、播放中 */
	private void pushWidget() {
		// When no widget is placed this does nothing; otherwise it shows the playing channel,
		// falling back to the current selection and then to the first channel.
		if (!TIWidget.hasInstances(this))
			return;
		DestManager manager = mApplication.getmChannelManager();
		DestObj channel = mChannel != null ? mChannel : manager.getCurrentChannel();
		if (channel == null && manager.getChannelList().size() > 0)
			channel = manager.getChannelList().get(0);
		String name = channel == null ? null : channel.getPoi().name;
		TIWidget.RadioState state;
		String info;
		// Not playing is IDLE; playing without a published list is LOADING, with an error text
		// once a request has failed; a published list with nothing spoken yet is RUNNING;
		// otherwise the last spoken text is shown.
		if (!mPlaying) {
			state = TIWidget.RadioState.IDLE;
			info = null;
		} else if (mTIInfoList == null) {
			state = TIWidget.RadioState.LOADING;
			info = mNetOK ? "正在载入" + name + "路况信息…" : getString(R.string.net_err);
		} else if (mPlayingContent.length() == 0) {
			state = TIWidget.RadioState.RUNNING;
			info = name + "路况信息播报中";
		} else {
			state = TIWidget.RadioState.PLAYNOMAL;
			info = mPlayingContent;
		}
		TIWidget.pushUpdate(this, null, state, name, mPlaying, getTrafficIndex(), info, mGPSOK,
				mNetOK && isNetworkAvailable(), getPlayerStat());
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public void gotoNextChannel() {
		mApplication.getmChannelManager().selectNext();
		playChannel(mApplication.getmChannelManager().getCurrentChannel());
	}

	public void gotoPreChannel() {
		mApplication.getmChannelManager().selectPre();
		playChannel(mApplication.getmChannelManager().getCurrentChannel());
	}

	public TIInfoList getTIInfoList() {
		return mTIInfoList;
	}

	public void setTTSDir(String dir) {
		mTTSPlayer.reInitTTS(dir);
	}

	public void deleteTTSFile(String dir) {
		mTTSPlayer.deleteTTSFile(dir);
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public long getCurrentPlayingChannelID() {
		return mChannelID;
	}

	public int getTrafficIndex() {
		// mTIInfoList is read once into a local so that exit() clearing it between the check and
		// the call cannot cause a NullPointerException; the two array getters below do the same.
		TIInfoList list = mTIInfoList;
		return list == null ? 0 : list.getTrafIndex();
	}

	public String getPlayingContent() {
		return mPlayingContent;
	}

	public int[] getTrafficIndexArray() {
		TIInfoList list = mTIInfoList;
		return list == null ? null : list.getTrafIndexArray();
	}

	public long[] getTrafficIndexTime() {
		TIInfoList list = mTIInfoList;
		return list == null ? null : list.getTrafIndexTime();
	}

	/**
	 * Adding wakes the thread so a text can play on the next tick; the reset methods only clear
	 * and do not wake it.
	 */
	public void addExt(List<String> extList) {
		synchronized (mLock) {
			mExtList.addAll(extList);
		}
		wakeUp();
	}

	public void resetExt() {
		synchronized (mLock) {
			mExtList.clear();
		}
	}

	public void setPlayerOn(boolean on) {
		mTTSPlayer.setPlayerOn(on);
	}

	public boolean getPlayerStat() {
		return mTTSPlayer.getPlayerStat();
	}

	/** 城市间的模拟导航：没有城市数据，不做任何事 */
	public void SimNaviStart(int nBeginCityID, int nEndCityID) {
	}

	public void commandPlay(String message, int type) {
		mCMDPlayer.commandPlay(message, type);
	}

	public void addWeatherInfo(List<String> info) {
		synchronized (mLock) {
			mWeatherList.addAll(info);
		}
		wakeUp();
	}

	public void resetWeatherInfo() {
		synchronized (mLock) {
			mWeatherList.clear();
		}
	}

	public void addShareInfo(List<String> info) {
		synchronized (mLock) {
			mShareList.addAll(info);
		}
		wakeUp();
	}

	public void resetShareInfo() {
		synchronized (mLock) {
			mShareList.clear();
		}
	}

	public void stopCommand() {
		mCMDPlayer.stopCommand();
	}

	public int getPlayingType() {
		return mPlayingType;
	}

	/** 停止播放当前频道 */
	public void exit() {
		// Queued weather, share and ext texts are cleared too, so they do not carry over to the
		// next channel.
		synchronized (mLock) {
			mPlaying = false;
			mChannel = null;
			mChannelID = -1;
			mWorkList = null;
			mTIInfoList = null;
			mRefresh = false;
			mSpeaking = false;
			mPlayingContent = "";
			mPlayingType = -1;
			mWeatherList.clear();
			mShareList.clear();
			mExtList.clear();
		}
		// This drops every pending post, including a queued widget update and a music start, which
		// is why updateWidget must come last.
		mHandler.removeCallbacksAndMessages(null);
		mTTSPlayer.stop();
		mBGMusic.stop();
		updateWidget();
	}
}
