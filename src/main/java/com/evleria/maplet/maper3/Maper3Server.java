package com.evleria.maplet.maper3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.evleria.flowcount.FlowCount;
import com.evleria.m3d.M3DEngine;
import com.evleria.m3d.M3DSurface;
import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapLog;
import com.evleria.tools.ApnHelper;
import com.evleria.tools.ApnInfo;
import com.evleria.tools.ByteBuffer;
import com.evleria.tools.ByteOrder;
import com.evleria.tools.IOToolSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.microedition.khronos.opengles.GL10;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Single shared instance obtained through getInstance; it registers itself as an M3D render layer
 * so that onRender runs on every frame and feeds the download queue.
 */
public class Maper3Server implements M3DSurface.M3DLayer {

	private Context mContext;
	private HelloMap map;
	private M3DSurface mapSurface;
	private String datadir;
	
	/**
	 * Upper bound for the batch size in PRELOAD_SPEED mode; isTodoListFull also subtracts it from
	 * MAXTODOLISTSIZE as headroom.
	 */
	private static int MAXDOINGLISTSIZE = 10000;
	/**
	 * Lower bound that adaptDownloadSpeed clamps to when it halves the batch.
	 */
	private int MINDOINGLISTSIZE = 200;
	private int m_idoingListSize = 60;
	private static Maper3Server mInstance = null;
	private static final int MAXTODOLISTSIZE = 30000;
	private String baseurl = "http://tileserver.example:8080";
	private String imsi = "";
	private String deviceid = "";
	private String platform = "";
	private String m_EngineVersion = "";
	/**
	 * Checked at the top of each loop pass and after waking, so onPause ends the data thread;
	 * onResume only clears the flag, and the thread is recreated when addRequest or onRender find
	 * it no longer alive.
	 */
	private boolean stop = false;

	/**
	 * Local config and theme versions read from disk; the loop compares each with its remote
	 * counterpart and downloads whenever they differ.
	 */
	private int layerConfVersion = 0;
	private int zoomConfVersion = 0;
	private int themeDataVersion = 0;
	private volatile boolean mbIsIdle = true;

	public boolean isIdle() {
		return mbIsIdle;
	}
	
	/**
	 * Byte counters loaded from flow.dat in the constructor and saved at most every 10 seconds by
	 * the loop, and by close.
	 */
	private int flowSizeUp = 0;
	private int flowSizeDown = 0;
	private int cacheSize = 0;

	public int getFlowDown() {
		return flowSizeDown;
	}

	public int getFlowUp() {
		return flowSizeUp;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	/**
	 * Receives the batch size and reply content length for every reply of at most 3,000,000 bytes,
	 * on the data thread.
	 */
	public interface DownloadObserver {
		void onDownloadMesh(int downloadSize, int downloadByte);
		void onDownloadEvent();
	}

	public enum DownloadMode {
		PERFORMANCE, PRELOAD_SPEED
	}

	/**
	 * In PRELOAD_SPEED mode, a reply under 100000 bytes doubles the batch and a larger one halves
	 * it; exactly 100000 changes nothing. Example: 800 doubles to 1600, 3200, 6400, then 12800
	 * clamps to 10000; 800 halves to 400, 200, then 100 clamps to 200. PERFORMANCE mode keeps the
	 * size fixed.
	 */
	private void adaptDownloadSpeed(int currentDownoadSize) {
		if (mDownloadmode == DownloadMode.PRELOAD_SPEED) {
			if (currentDownoadSize < 100000) {
				m_idoingListSize += m_idoingListSize;
				m_idoingListSize = m_idoingListSize >= MAXDOINGLISTSIZE ? MAXDOINGLISTSIZE
						: m_idoingListSize;
			} else if (currentDownoadSize > 100000) {
				m_idoingListSize = m_idoingListSize / 2;
				m_idoingListSize = m_idoingListSize <= MINDOINGLISTSIZE ? MINDOINGLISTSIZE
						: m_idoingListSize;
			}
		}
	}

	/**
	 * Switching modes restarts the batch size from that mode's starting value, discarding any
	 * adaptation.
	 */
	public void setDownloadMode(DownloadMode mode) {
		mDownloadmode = mode;
		if (mDownloadmode == DownloadMode.PERFORMANCE) {
			m_idoingListSize = 60;
		} else if (mDownloadmode == DownloadMode.PRELOAD_SPEED) {
			m_idoingListSize = 800;
		}
	}

	private DownloadMode mDownloadmode = DownloadMode.PERFORMANCE;
	private List<DownloadObserver> downloadObserverList = new ArrayList<DownloadObserver>();

	private String m_DataVersion = "";
	private String m_CensorCode = "";
	private String m_ISBNCode = "";

	/**
	 * Starting at -1 while local versions start at 0 means a missing or unreadable local file
	 * differs from "remote", so the first loop pass downloads it.
	 */
	private int remoteLayerConfVersion = -1;
	private int remoteZoomConfVersion = -1;
	private int remoteThemeDataVersion = -1;

	/**
	 * True once more than 20000 requests are queued (size + 10000 > 30000).
	 */
	public boolean isTodoListFull() {
		return (todoList.size() + MAXDOINGLISTSIZE > MAXTODOLISTSIZE);
	}

	/**
	 * Only pending requests are dropped; a batch already in doingList is still sent or retried.
	 */
	public void clearDownloadTask() {
		synchronized (todoList) {
			todoList.clear();
		}
	}

	/**
	 * The first call builds the instance. Later calls rebind map, context and surface and
	 * re-register the layer, removing it first so it is never added twice. The phone identity is
	 * re-read on every call that has a context, and the data thread is started only once.
	 */
	public static Maper3Server getInstance(String datadir, Context context,
			HelloMap map, M3DSurface mapSurface) {

		if (mInstance == null) {
			mInstance = new Maper3Server(datadir, map, mapSurface);
			mInstance.mContext = context;
		} else {
			mInstance.map = map;
			mInstance.mContext = context;
			mInstance.mapSurface = mapSurface;
			if (map != null) {
				map.removeM3DLayer(mInstance);
				map.addM3DLayer(mInstance);
			}
		}

		// These values are appended to every request URL; a null identity keeps the previous
		// value, which starts empty.
		if (context != null) {
			TelephonyManager telMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			if (telMgr.getSubscriberId() != null) {
				mInstance.imsi = telMgr.getSubscriberId();
			}
			if (telMgr.getDeviceId() != null) {
				mInstance.deviceid = telMgr.getDeviceId();
			}
			mInstance.m_EngineVersion = HelloMap.getMapEngineVersion();
			mInstance.platform = "A" + Build.VERSION.SDK;
		}
		// The data thread starts once the context and phone identity it uses are set.
		if (mInstance.dataThread.getState() == Thread.State.NEW)
			mInstance.dataThread.start();
		return mInstance;
	}

	public String getDataVersion() {
		return m_DataVersion;
	}

	public String getCensorCode(){
		return m_CensorCode;
	}
	
	public String getISBNCode(){
		return m_ISBNCode;
	}
	
	/**
	 * Loads the cached layer config, zoom config and theme version and sets each remote version
	 * equal to its local one, so nothing is fetched at startup unless a tile reply later reports a
	 * newer version. Any read or parse failure is swallowed and leaves the pair at 0 and -1, which
	 * forces a download.
	 */
	private Maper3Server(String datadir, HelloMap map, M3DSurface mapSurface) {
		this.map = map;
		this.datadir = datadir;
		this.mapSurface = mapSurface;

		if (new File(datadir + "layerconf.xml").exists()) {
			try {
				RandomAccessFile raf = new RandomAccessFile(datadir
						+ "layerconf.xml", "r");
				int length = (int) raf.length();
				byte[] layerConfFile = new byte[length];
				raf.readFully(layerConfFile);
				raf.close();
				// Only a file that passes the structural check counts; otherwise the versions and
				// version info stay at their defaults.
				if (verifyLayerConf(layerConfFile)) {
					String layerConfContent = new String(layerConfFile);
					Pattern versionPattern = Pattern
							.compile("<layer-config version=\\s*\"(\\d+)\"");
					Matcher versionMatcher = versionPattern
							.matcher(layerConfContent);
					if (versionMatcher.find()) {
						layerConfVersion = Integer.parseInt(versionMatcher
								.group(1));
						remoteLayerConfVersion = layerConfVersion;
					}
					// The three attributes must appear in this order, separated only by
					// whitespace, or no version info is taken.
					Pattern versionInfoPattern = Pattern
							.compile("<versioninfo dataversion=\\s*\"([^\"]*)\"\\s+isbn=\\s*\"([^\"]*)\"\\s+censor=\\s*\"([^\"]*)\"");
					Matcher versionInfoMatcher = versionInfoPattern
							.matcher(layerConfContent);
					if (versionInfoMatcher.find()) {
						m_DataVersion = versionInfoMatcher.group(1);
						m_ISBNCode = versionInfoMatcher.group(2);
						m_CensorCode = versionInfoMatcher.group(3);
					}
				}
			} catch (Exception e) {
			}
		}

		if (new File(datadir + "zoomconf.xml").exists()) {
			try {
				RandomAccessFile raf = new RandomAccessFile(datadir
						+ "zoomconf.xml", "r");
				int length = (int) raf.length();
				byte[] zoomConfFile = new byte[length];
				raf.readFully(zoomConfFile);
				raf.close();
				if (verifyZoomConf(zoomConfFile)) {
					String zoomConfContent = new String(zoomConfFile);
					Pattern versionPattern = Pattern
							.compile("<zoom-config version=\\s*\"(\\d+)\"");
					Matcher versionMatcher = versionPattern
							.matcher(zoomConfContent);
					if (versionMatcher.find()) {
						zoomConfVersion = Integer.parseInt(versionMatcher
								.group(1));
						remoteZoomConfVersion = zoomConfVersion;
					}
				}
			} catch (Exception e) {
			}
		}

		if (new File(datadir + "theme/version.dat").exists()) {
			try {
				RandomAccessFile raf = new RandomAccessFile(datadir
						+ "theme/version.dat", "r");
				// version.dat holds a single int, as written by writeThemeData.
				themeDataVersion = raf.readInt();
				remoteThemeDataVersion = themeDataVersion;
				raf.close();
			} catch (Exception e) {

			}
		}
		readFlowSize();
		// Created here but not started; getInstance starts it once the context and phone identity
		// are set.
		dataThread = new Thread(dataRoutine);
		if (map != null)
			map.addM3DLayer(this);
	}

	/**
	 * Requests waiting to be sent. Its monitor is the lock for all three lists and the wait/notify
	 * channel that wakes the data thread.
	 */
	private List<MapRequest> todoList = new ArrayList<MapRequest>();
	/**
	 * The batch being sent; entries in the reply are matched to it by position, so its order must
	 * not change until writeLayerData finishes.
	 */
	private List<MapRequest> doingList = new ArrayList<MapRequest>();
	/**
	 * The last completed batch, kept only so that the duplicate checks skip tiles that were just
	 * delivered.
	 */
	private List<MapRequest> histroyList = new ArrayList<MapRequest>();

	private List<HelloMap.DataObserver> obsList = new ArrayList<HelloMap.DataObserver>();

	private Thread dataThread = null;

	/**
	 * Each pass makes at most one HTTP request. A failed tile request leaves doingList untouched,
	 * so the same batch is resent on the next pass.
	 */
	private Runnable dataRoutine = new Runnable() {

		@Override
		public void run() {

			for (;;) {
				if (stop)
					break;
				byte[] postdata = null;
				mbIsIdle = false;
				int networkType = -1;
				if (mContext != null) {
					ConnectivityManager connectivityManager = (ConnectivityManager) mContext
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager
							.getActiveNetworkInfo();
					// With no active network the pass sleeps one second and retries; without a
					// context networkType stays -1 and the check is skipped.
					if (activeNetInfo == null) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						continue;
					}

					networkType = activeNetInfo.getType();
				}

				String url = null;
				// Priority order is layer config, zoom config, theme, then tiles, so tiles wait
				// until all three versions match.
				int reqType = 0;// 1:lc, 2:zc, 3:td, 4:ld
				if (layerConfVersion != remoteLayerConfVersion) {
					System.out.println("Getting LayerConf Data:"
							+ layerConfVersion + ":" + remoteLayerConfVersion);
					reqType = 1;
					url = baseurl + "/Maper3/Maper3?type=3&id=" + imsi + "&dd="
							+ deviceid + "&pf=" + platform + "&ev="
							+ m_EngineVersion + "&dv=" + m_DataVersion + "&nt="
							+ networkType;
				} else if (zoomConfVersion != remoteZoomConfVersion) {
					reqType = 2;
					url = baseurl + "/Maper3/Maper3?type=5&id=" + imsi + "&dd="
							+ deviceid + "&pf=" + platform + "&ev="
							+ m_EngineVersion + "&dv=" + m_DataVersion + "&nt="
							+ networkType;
				} else if (themeDataVersion != remoteThemeDataVersion) {
					reqType = 3;
					// The of parameter is the length of the partial theme.tmp file, letting the
					// transfer resume from there; it is 0 when no file exists.
					compressData = true;
					url = baseurl + "/Maper3/Maper3?type=9&of="
							+ getTmpThemeOffset() + "&id=" + imsi + "&dd="
							+ deviceid + "&pf=" + platform + "&ev="
							+ m_EngineVersion + "&dv=" + m_DataVersion + "&nt="
							+ networkType;
				} else {
					// The thread waits only when no batch is pending, so a batch left over from a
					// failed request is resent before any waiting.
					if (doingList.isEmpty()) {
						synchronized (todoList) {
							while (todoList.isEmpty()) {
								try {
									mbIsIdle = true;
									todoList.wait();
								} catch (Exception e) {
								}
							}
						}
					}
					if (stop)
						break;
					// A wake-up from onRender or getLayerIDList can arrive with nothing queued;
					// looping back rechecks the versions instead of posting an empty batch.
					if (todoList.isEmpty() && doingList.isEmpty()) {
						continue;
					}
					mbIsIdle = false;
					reqType = 4;
					url = baseurl + "/Maper3/Maper3?id=" + imsi + "&dd="
							+ deviceid + "&pf=" + platform + "&ev="
							+ m_EngineVersion + "&dv=" + m_DataVersion + "&nt="
							+ networkType;
					synchronized (todoList) {
						while ((!todoList.isEmpty())
								&& doingList.size() < m_idoingListSize) {
							doingList.add(todoList
									.remove(todoList.size() - 1));
						}
						todoList.notify();
					}
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						// Body layout: a request count, then five ints per request (20 bytes
						// each); dlp is not sent.
						IOToolSet.writeInt(baos, doingList.size());
						for (int i = 0; i < doingList.size(); i++) {
							MapRequest req = doingList.get(i);
							IOToolSet.writeInt(baos, req.layerid);
							IOToolSet.writeInt(baos, req.centerlon);
							IOToolSet.writeInt(baos, req.centerlat);
							IOToolSet.writeInt(baos, req.deltalon);
							IOToolSet.writeInt(baos, req.deltalat);
						}
						baos.flush();
						postdata = baos.toByteArray();
						baos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (url == null || stop)
					continue;

				// Once a reply fails both framing checks below, every later URL asks for
				// uncompressed data.
				if (!useCompressProtocal)
					url += "&comp=0";
				for (HelloMap.DataObserver observer : obsList) {
					try {
						observer.onDataWillDownload();
					} catch (Exception e) {

					}
				}
				DataInputStream dis = null;
				FlowCount flowCount = null;

				try {
					flowCount = FlowCount.getInstance();
					if (flowCount != null)flowCount.netStart(url,true,true);
					BasicHttpParams httpParameters = new BasicHttpParams();
					// 设置连接超时和 Socket 超时
					HttpConnectionParams
							.setConnectionTimeout(httpParameters, 10000);
					HttpConnectionParams.setSoTimeout(httpParameters, 15000);
					HttpClient conn = (HttpClient) new DefaultHttpClient(
							httpParameters);
					if (map != null) {
						ApnHelper apnHelper = new ApnHelper(
								map.getContext());
						int netType = apnHelper.getNetWorkType();
						ApnInfo apn = apnHelper.getDefaultAPN();
						// On a mobile connection whose APN user starts with the prefix tested
						// here, traffic goes through that APN's proxy on port 80.
						if (netType == 0
								&& apn != null && apn.getUser() != null
								&& apn.getUser().toLowerCase()
										.startsWith("ctwap")) {
							String apnProxy = apn.getProxy();
							if (apnProxy == null || apnProxy.equals("")) {
							} else {
								HttpHost proxy = new HttpHost(apnProxy, 80);

								conn.getParams().setParameter(
										"http.route.default-proxy", proxy);
							}
						}
					}

					HttpPost httpost = new HttpPost(url);

					if (postdata != null) {
						flowSizeUp += postdata.length;
						httpost.setEntity(new ByteArrayEntity(postdata));
					}
					HttpResponse response = conn.execute(httpost);

					// Non-200 replies are dropped without touching doingList, so the batch is
					// retried.
					if (response == null
							|| 200 != response.getStatusLine().getStatusCode()) {
						if (flowCount != null)flowCount.netCancel(url);
						continue;
					}

					HttpEntity inputEntity = response.getEntity();
					// getContentLength is -1 when the length is unknown, which then reads as an
					// empty body.
					int insize = (int) inputEntity.getContentLength();
					// An oversized reply is not read. The batch is put back through addRequest as
					// six-int records without the duplicate check, doingList is cleared, and
					// passing Integer.MAX_VALUE halves the batch in PRELOAD_SPEED mode.
					if (insize > 3000000) {

						if (doingList != null && doingList.size() > 0) {
							int[] req = new int[doingList.size() * 6];
							for (int i = 0; i < doingList.size(); i++) {
								MapRequest request = doingList.get(i);
								req[i * 6 + 0] = request.layerid;
								req[i * 6 + 1] = request.dlp;
								req[i * 6 + 2] = request.centerlon;
								req[i * 6 + 3] = request.centerlat;
								req[i * 6 + 4] = request.deltalon;
								req[i * 6 + 5] = request.deltalat;
							}
							addRequest(req, false);
							doingList.clear();
							adaptDownloadSpeed(Integer.MAX_VALUE);
						}

						continue;
					} else {
						notifyDownloadMeshCount(doingList.size(), insize);
					}

					// An empty body is skipped, except for a theme request, whose data may already
					// be in theme.tmp from an earlier partial transfer.
					if (insize <= 0 && 3 != reqType) {
						conn.getConnectionManager().shutdown();
						if (flowCount != null)flowCount.netCancel(url);
						continue;
					}
					adaptDownloadSpeed(insize);
					flowSizeDown += insize;

					{
			    		String flowlog="::::::::>Map SingleDownFlow Size = " ;
			    		// Example: 2500 bytes is logged as 2.5KB and 800 bytes as 800B.
			    		if(insize>1000){
			    			flowlog+= (float)insize/1000.0 + "KB" ;
			    		}else{
							flowlog+= insize + "B" ;
			    		}
	            		MapLog.AddTrafFlowLog(flowlog);
					}
					// A negative length becomes a zero-length buffer rather than throwing.
					byte[] buffer = new byte[Math.max(insize, 0)];
					dis = new DataInputStream(inputEntity.getContent());
					if (3 != reqType) {
						dis.readFully(buffer);
					} else {
						// The theme is appended to theme.tmp in 10 KB chunks. A read that throws
						// part way leaves the partial file for the next of offset; on every other
						// path the file is deleted below.
						if (insize != 0) {
							byte[] tmp = new byte[10 * 1024];
							for (;;) {
								int readlength = dis.read(tmp);
								if (readlength == -1)
									break;
								writeTmpTheme(tmp, 0, readlength);
							}
						}
						// checkTmpThemeData deletes an incomplete file, and then readTmpThemeData
						// returns null and the pass is abandoned.
						checkTmpThemeData();
						buffer = readTmpThemeData();
						File tmpFile = new File("/data/data/"
								+ mContext.getPackageName() + "/theme.tmp");
						tmpFile.delete();
						if (buffer == null) {
							conn.getConnectionManager().shutdown();
							if (flowCount != null)flowCount.netFinish(url);
							continue;
						}
					}
					dis.close();
					dis = null;
					if (flowCount != null)flowCount.netFinish(url);

					// payload is either gzip data or prefixed with its big-endian length
					if (useCompressProtocal && buffer.length >= 4) {
						// head reads the first two bytes low byte first to match GZIP_MAGIC;
						// testSize reads the first four bytes as a big-endian length. Example: a
						// 104-byte buffer starting 00 00 00 64 gives testSize 100 = 104 - 4, so
						// the four-byte prefix is stripped.
						int head = (0xFF & buffer[0]) + ((0xFF & buffer[1]) << 8);
						int testSize = (0xFF & buffer[3])
								+ ((0xFF & buffer[2]) << 8)
								+ ((0xFF & buffer[1]) << 16)
								+ ((0xFF & buffer[0]) << 24);
						if (head == GZIPInputStream.GZIP_MAGIC && compressData) {
							dis = new DataInputStream(new GZIPInputStream(
									new ByteArrayInputStream(buffer)));
							// The decompressed stream itself starts with the payload length,
							// followed by exactly that many bytes.
							insize = dis.readInt();
							buffer = new byte[insize];
							dis.readFully(buffer);
							dis.close();
							dis = null;
						} else if (testSize == buffer.length - 4) {
							byte[] newbuffer = new byte[testSize];
							System.arraycopy(buffer, 4, newbuffer, 0, testSize);
							buffer = newbuffer;
							// After a length-prefixed reply, gzip unpacking stays off until the
							// next theme request sets compressData again.
							compressData = false;
						} else {
							// A reply that matches neither framing is discarded and doingList is
							// kept, so the batch is re-requested with comp=0.
							useCompressProtocal = false;
							continue;
						}
					}
					// Counts decoded bytes, not transferred bytes.
					cacheSize += buffer.length;
					switch (reqType) {
					case 1: {
						writeLayerConf(buffer);
						break;
					}
					case 2: {
						writeZoomConf(buffer);
						break;
					}
					case 3: {
						writeThemeData(buffer);
						break;
					}
					case 4: {
						writeLayerData(buffer);
						break;
					}
					}

				} catch (Error e) {
					try {
						if (flowCount != null)flowCount.netCancel(url);
						Thread.sleep(5000);
					} catch (Exception ex) {
					}
					e.printStackTrace();
				} catch (Exception e) {
					try {
						if (flowCount != null)flowCount.netCancel(url);
						Thread.sleep(5000);
					} catch (Exception ex) {
					}
					e.printStackTrace();
				} finally {
					try {
						if (dis != null)
							dis.close();

					} catch (Exception e) {
					}
				}
				if (map != null) {
					map.postInvalidate();
				}
				// Saves the counters at most once every 10 seconds.
				if (System.currentTimeMillis() - lastWriteFlowTime > 10000) {
					writeFlowSize();
					lastWriteFlowTime = System.currentTimeMillis();
				}
			}
		}
	};

	/**
	 * Serialises rewriting layerconf.xml against getLayerIDList reading it.
	 */
	private Object layerConfFileLock = new Object();

	/**
	 * Structural check only. The text must contain the layer-config root and its closing tag, and
	 * every "<layer" inside must be closed by "/>" before the next "<layer" begins. Example: two
	 * self-closed layer tags in a row pass, while an open layer tag followed by another layer tag
	 * fails. The inner scan starts 14 characters past the root tag's start, so the root itself is
	 * not counted.
	 */
	private boolean verifyLayerConf(byte[] data) {
		try {
			String conf = new String(data);
			int index = conf.indexOf("<layer-config");
			if (-1 == index)
				return false;
			int endIndex = conf.indexOf("</layer-config>", index);
			if (-1 == endIndex)
				return false;
			conf = conf.substring(index + "<layer-config>".length(), endIndex);
			index = conf.indexOf("<layer");
			while (-1 != index) {
				// Advancing 6 characters steps past the "<layer" just found, so the search does
				// not find it again.
				int nextIndex = conf.indexOf("<layer", index + 6);
				endIndex = conf.indexOf("/>", index + 6);
				if (-1 == endIndex)
					return false;
				if (-1 != nextIndex && nextIndex < endIndex)
					return false;
				index = nextIndex;
			}
			return true;
		} catch (Exception e) {
			return false;
		} catch (Error e) {
			return false;
		}
	}

	/**
	 * Writes a temporary file and replaces layerconf.xml only when a version attribute is found.
	 * Without one, the old file stays in use and the temporary file is left behind, but the data
	 * version, ISBN and censor codes are still updated.
	 */
	private void writeLayerConf(byte[] data) throws IOException {

		if (!verifyLayerConf(data))
			return;

		synchronized (layerConfFileLock) {
			File dir = new File(datadir);
			if (!dir.exists())
				dir.mkdirs();
			RandomAccessFile raf = new RandomAccessFile(datadir
					+ "layerconf.xml.tmp", "rw");
			raf.setLength(0);
			raf.write(data);
			raf.close();
			String layerConfContent = new String(data);
			Pattern versionPattern = Pattern
					.compile("<layer-config version=\\s*\"(\\d+)\"");
			Matcher versionMatcher = versionPattern.matcher(layerConfContent);

			if (versionMatcher.find()) {
				layerConfVersion = Integer.parseInt(versionMatcher.group(1));
				remoteLayerConfVersion = layerConfVersion;
				File srcFile = new File(datadir + "layerconf.xml");
				if (srcFile.exists()) {
					srcFile.delete();
				}
				File tmpFile = new File(datadir + "layerconf.xml.tmp");
				tmpFile.renameTo(srcFile);
				M3DEngine.reloadLayerConf();
				M3DEngine.invalidateTilesLayer(0);
				for (HelloMap.DataObserver obs : obsList) {
					try {
						obs.onLayerConfChanged();
					} catch (Exception e) {
					}
				}
			}
			Pattern versionInfoPattern = Pattern
					.compile("<versioninfo dataversion=\\s*\"([^\"]*)\"\\s+isbn=\\s*\"([^\"]*)\"\\s+censor=\\s*\"([^\"]*)\"");
			Matcher versionInfoMatcher = versionInfoPattern
					.matcher(layerConfContent);
			if (versionInfoMatcher.find()) {
				m_DataVersion = versionInfoMatcher.group(1);
				m_ISBNCode = versionInfoMatcher.group(2);
				m_CensorCode = versionInfoMatcher.group(3);
			}
		}

	}

	/**
	 * Returns a flat list of pairs, [id, dlp, id, dlp, ...], from lines where id comes before dlp;
	 * id 0 is skipped. On a read failure it returns null and wakes the data thread.
	 */
	public List<Integer> getLayerIDList() {
		synchronized (layerConfFileLock) {
			List<Integer> res = new ArrayList<Integer>();
			try {
				BufferedReader layerConf = new BufferedReader(new FileReader(
						datadir + "layerconf.xml"));
				for (;;) {
					String layerLine = layerConf.readLine();
					if (layerLine == null)
						break;
					Pattern layerPattern = Pattern
							.compile("<layer id\\s*=\\s*\"(\\d+)\"[^>]*dlp\\s*=\\s*\"(\\d+)\"");
					Matcher layerMatcher = layerPattern.matcher(layerLine);
					if (layerMatcher.find()) {
						int layerid = Integer.parseInt(layerMatcher.group(1));
						int dlp = Integer.parseInt(layerMatcher.group(2));
						if (layerid != 0) {
							res.add(layerid);
							res.add(dlp);
						}
					}
				}
				layerConf.close();
			} catch (Exception e) {
				synchronized (todoList) {
					todoList.notify();
				}
				return null;
			}
			return res;
		}
	}

	/**
	 * Same structural check as verifyLayerConf, applied to the zoom-config root and "<zoom"
	 * entries.
	 */
	private boolean verifyZoomConf(byte[] data) {
		try {
			String conf = new String(data);
			int index = conf.indexOf("<zoom-config");
			if (-1 == index)
				return false;
			int endIndex = conf.indexOf("</zoom-config>", index);
			if (-1 == endIndex)
				return false;
			conf = conf.substring(index + "<zoom-config>".length(), endIndex);
			index = conf.indexOf("<zoom");
			while (-1 != index) {
				int nextIndex = conf.indexOf("<zoom", index + 6);
				endIndex = conf.indexOf("/>", index + 6);
				if (-1 == endIndex)
					return false;
				if (-1 != nextIndex && nextIndex < endIndex)
					return false;
				index = nextIndex;
			}
			return true;
		} catch (Exception e) {
			return false;
		} catch (Error e) {
			return false;
		}
	}

	/**
	 * Same temporary-file-and-rename scheme as writeLayerConf, without the lock. A new zoom config
	 * also reloads the engine's theme data and the map's zoomer.
	 */
	private void writeZoomConf(byte[] data) throws IOException {
		if (!verifyZoomConf(data))
			return;

		RandomAccessFile raf = new RandomAccessFile(datadir + "zoomconf.xml.tmp",
				"rw");
		raf.setLength(0);
		raf.write(data);
		raf.close();
		String zoomConfContent = new String(data);
		Pattern versionPattern = Pattern
				.compile("<zoom-config version=\\s*\"(\\d+)\"");
		Matcher versionMatcher = versionPattern.matcher(zoomConfContent);
		if (versionMatcher.find()) {
			zoomConfVersion = Integer.parseInt(versionMatcher.group(1));
			remoteZoomConfVersion = zoomConfVersion;
			File srcFile = new File(datadir + "zoomconf.xml");
			if (srcFile.exists()) {
				srcFile.delete();
			}
			File tmpFile = new File(datadir + "zoomconf.xml.tmp");
			tmpFile.renameTo(srcFile);
			M3DEngine.reloadZoomConf();
			M3DEngine.reloadThemeData();
			for (HelloMap.DataObserver obs : obsList) {
				try {
					obs.onZoomConfChanged();
				} catch (Exception e) {
				}
			}
			if (map != null) {
				map.getController().getZoomer().reloadZoomConf();
			}
		}

	}

	/**
	 * Deletes files depth first so that each directory is empty when it is removed.
	 */
	private void deleteDirs(File dir) {
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		for (File f : files) {
			if (f.isDirectory()) {
				this.deleteDirs(f);
			} else {
				f.delete();
			}
		}
		dir.delete();
	}

	/**
	 * Returns the length of theme.tmp in the app's data directory, or 0 when there is no context
	 * or no file; the theme request sends it as its resume offset.
	 */
	private int getTmpThemeOffset() {
		if (mContext == null) {
			return 0;
		}
		RandomAccessFile raf = null;
		int res = 0;
		try {
			raf = new RandomAccessFile("/data/data/"
					+ mContext.getPackageName() + "/theme.tmp", "r");
			res = (int) raf.length();
		} catch (Exception e) {
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}
		return res;
	}

	/**
	 * Appends at the end of the file. Any write failure deletes the file, so the next offset is 0
	 * and the theme is fetched from the start.
	 */
	private void writeTmpTheme(byte[] data, int offset, int length) {
		if (mContext == null) {
			return;
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile("/data/data/"
					+ mContext.getPackageName() + "/theme.tmp", "rw");
			raf.seek(raf.length());
			raf.write(data, offset, length);
		} catch (Exception e) {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception ex) {
				}
			}
			raf = null;
			File tmpFile = new File("/data/data/"
					+ mContext.getPackageName() + "/theme.tmp");
			tmpFile.delete();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The file counts as complete only if it decompresses to a length int followed by at least
	 * that many bytes. Otherwise it is deleted and false is returned.
	 */
	private boolean checkTmpThemeData() {
		if (mContext == null) {
			return false;
		}
		boolean res = false;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new GZIPInputStream(new FileInputStream(
					"/data/data/" + mContext.getPackageName() + "/theme.tmp")));
			int contentlength = dis.readInt();
			byte[] buffer = new byte[contentlength];
			dis.readFully(buffer);
			res = true;
		} catch (Exception e) {
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
			dis = null;
			if (!res) {
				File tmpFile = new File("/data/data/"
						+ mContext.getPackageName() + "/theme.tmp");
				tmpFile.delete();
			}
		}
		return res;
	}

	/**
	 * Returns the whole file as raw, still compressed bytes, or null, deleting the file, if it
	 * cannot be read.
	 */
	private byte[] readTmpThemeData() {
		if (mContext == null) {
			return null;
		}

		RandomAccessFile raf = null;
		byte[] res = null;
		try {
			raf = new RandomAccessFile("/data/data/"
					+ mContext.getPackageName() + "/theme.tmp", "r");
			res = new byte[(int) raf.length()];
			raf.readFully(res);
		} catch (Exception e) {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception ex) {
				}
			}
			raf = null;
			File tmpFile = new File("/data/data/"
					+ mContext.getPackageName() + "/theme.tmp");
			tmpFile.delete();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
				raf = null;
			}
		}
		return res;
	}

	/**
	 * Payload: a version int, then records of name length, name, file size and file bytes until
	 * the buffer ends. Files are extracted under theme.tmp/ and that directory then replaces
	 * theme/, so a failure part way leaves the old theme in place.
	 */
	private void writeThemeData(byte[] data) throws IOException {
		File desFile = new File(datadir + "theme.tmp/");
		if (desFile.exists()) {
			deleteDirs(desFile);
		}
		desFile.mkdirs();
		ByteBuffer themedata = ByteBuffer.wrap(data);
		themedata.order(ByteOrder.BIG_ENDIAN);
		int version = themedata.getInt();
		RandomAccessFile raf = new RandomAccessFile(datadir
				+ "theme.tmp/version.dat", "rw");
		raf.writeInt(version);
		raf.close();

		File baseDir = new File(datadir);
		while (themedata.hasRemaining()) {
			int namelength = themedata.getInt();
			String filename = themedata.getUNIString(namelength).replace('\\',
					File.separatorChar);
			int filesize = themedata.getInt();
			// Entries whose canonical path falls outside datadir are skipped, with their bytes
			// passed over.
			if (!isInsideDir(baseDir, new File(datadir + filename))) {
				themedata.skip(filesize);
				continue;
			}
			String path = datadir+filename;
			// Takes the parent directory up to the last '/' and creates it before the file is
			// written.
			path = path.substring(0,path.lastIndexOf('/'));
			new File(path).mkdirs();
			raf = new RandomAccessFile(datadir+filename, "rw");
			// Writes straight from the backing array at the current read offset, and then advances
			// past those bytes.
			raf.write(data, themedata.offset(), filesize);
			raf.close();
			themedata.skip(filesize);
		}
		File srcFile = new File(datadir + "theme/");
		if (srcFile.exists()) {
			deleteDirs(srcFile);
		}
		desFile.renameTo(srcFile);
		this.themeDataVersion = version;
		this.remoteThemeDataVersion = version;
		M3DEngine.reloadThemeData();
		for (HelloMap.DataObserver obs : obsList) {
			try {
				obs.onThemeDataChanged();
			} catch (Exception e) {
			}
		}
		if (mapSurface != null)
			mapSurface.resetTheme();
	}

	/**
	 * The trailing separator keeps a sibling such as /x/database from matching a base of /x/data.
	 */
	private boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Reply layout: three remote version ints, then, for each doingList entry in order, a size int
	 * followed by that many bytes. A size of 0 or less, or exactly 4, gives the engine a null
	 * tile. If the data runs out early, the remaining entries get nothing, but the whole batch is
	 * still cleared.
	 */
	private void writeLayerData(byte[] buffer) {
		ByteBuffer data = ByteBuffer.wrap(buffer);
		// These versions drive the config and theme downloads on the next loop passes.
		remoteLayerConfVersion = data.getInt();
		remoteZoomConfVersion = data.getInt();
		remoteThemeDataVersion = data.getInt();
		for (int i = 0; i < doingList.size(); i++) {
			if (!data.hasRemaining())
				break;
			MapRequest req = doingList.get(i);
			int datasize = data.getInt();
			if (datasize <= 0) {
				M3DEngine.putLayerData(req.layerid, req.centerlon,
						req.centerlat, req.deltalon, req.deltalat, null, 0,
						0);
				continue;
			} else if (datasize == 4) {
				M3DEngine.putLayerData(req.layerid, req.centerlon,
						req.centerlat, req.deltalon, req.deltalat, null, 0,
						0);
				data.skip(datasize);
			} else {
				M3DEngine.putLayerData(req.layerid, req.centerlon,
						req.centerlat, req.deltalon, req.deltalat, buffer,
						data.offset(), datasize);
				data.skip(datasize);
			}
		}

		for (HelloMap.DataObserver obs : obsList) {
			try {
				obs.onMapDataChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		synchronized (todoList) {
			histroyList.clear();
			histroyList.addAll(doingList);
			doingList.clear();
		}
	}

	/**
	 * compressData allows gzip unpacking of a reply; useCompressProtocal turns off for good once a
	 * reply fails both framing checks.
	 */
	private boolean compressData = true;
	private boolean useCompressProtocal = true;

	public void addRequest(int[] reqData, boolean checkTask) {
		synchronized (todoList) {
			int pos = 0;
			while (pos < reqData.length) {
				int layerid = reqData[pos++];
				int dlp = reqData[pos++];
				int centerlon = reqData[pos++];
				int centerlat = reqData[pos++];
				int deltalon = reqData[pos++];
				int deltalat = reqData[pos++];
				boolean contains = false;
				if (checkTask) {
					for (MapRequest req : todoList) {
						if (req.layerid == layerid && req.centerlon == centerlon
								&& req.centerlat == centerlat) {
							contains = true;
							break;
						}
					}
					for (MapRequest req : doingList) {
						if (req.layerid == layerid && req.centerlon == centerlon
								&& req.centerlat == centerlat) {
							contains = true;
							break;
						}
					}
					for (MapRequest req : histroyList) {
						if (req.layerid == layerid && req.centerlon == centerlon
								&& req.centerlat == centerlat) {
							contains = true;
							break;
						}
					}
				}
				if (!contains) {
					MapRequest mapReq = new MapRequest();
					mapReq.layerid = layerid;
					mapReq.dlp = dlp;
					mapReq.centerlon = centerlon;
					mapReq.centerlat = centerlat;
					mapReq.deltalon = deltalon;
					mapReq.deltalat = deltalat;
					todoList.add(mapReq);
					mbIsIdle = false;
					todoList.notify();
				}
			}
		}
		while (todoList.size() > MAXTODOLISTSIZE) {
			todoList.remove(0);
		}
		if (dataThread == null || (!dataThread.isAlive())) {
			dataThread = new Thread(dataRoutine);
			dataThread.start();
		}
	}

	/**
	 * Runs on the render thread every frame. Records are 24 bytes (six ints), so a 50-byte array
	 * gives 2 records and the 2 trailing bytes are ignored. While the layer config is outdated, no
	 * requests are taken and the data thread is only woken.
	 */
	@Override
	public void onRender(GL10 gl, int ret) {
		byte[] reqData = M3DEngine.getRequestData();
		if (reqData == null || remoteLayerConfVersion != layerConfVersion) {
			synchronized (todoList) {
				todoList.notify();
			}
			if (dataThread == null || (!dataThread.isAlive())) {
				dataThread = new Thread(dataRoutine);
				dataThread.start();
			} 
			return;
		}
		ByteBuffer data = ByteBuffer.wrap(reqData);
		int reqCnt = reqData.length / 24;

		synchronized (todoList) {
			for (int i = 0; i < reqCnt; i++) {
				MapRequest mapReq = new MapRequest();
				mapReq.layerid = data.getInt();
				mapReq.dlp = data.getInt();
				mapReq.centerlon = data.getInt();
				mapReq.centerlat = data.getInt();
				mapReq.deltalon = data.getInt();
				mapReq.deltalat = data.getInt();

				boolean contains = false;
				for (MapRequest req : todoList) {
					if (req.layerid == mapReq.layerid
							&& req.centerlon == mapReq.centerlon
							&& req.centerlat == mapReq.centerlat) {
						contains = true;
						break;
					}
				}
				for (MapRequest req : doingList) {
					if (req.layerid == mapReq.layerid
							&& req.centerlon == mapReq.centerlon
							&& req.centerlat == mapReq.centerlat) {
						contains = true;
						break;
					}
				}
				for (MapRequest req : histroyList) {
					if (req.layerid == mapReq.layerid
							&& req.centerlon == mapReq.centerlon
							&& req.centerlat == mapReq.centerlat) {
						contains = true;
						break;
					}
				}
				if (!contains) {
					todoList.add(mapReq);
				}
			}
		}
		// Sorting by ascending dlp pairs with the data thread taking from the tail, so the largest
		// dlp values are sent first.
		synchronized (todoList) {
			Collections.sort(todoList, new Comparator<MapRequest>() {

				@Override
				public int compare(MapRequest object1, MapRequest object2) {
					return object1.dlp - object2.dlp;
				}
			});
			todoList.notify();
		}
		if (dataThread == null || (!dataThread.isAlive())) {
			dataThread = new Thread(dataRoutine);
			dataThread.start();
		} 
	}

	public void close() {
		writeFlowSize();
	}

	/**
	 * Overwrites the first 12 bytes of flow.dat with three ints in RandomAccessFile's big-endian
	 * order.
	 */
	private void writeFlowSize() {
		try {
			RandomAccessFile raf = new RandomAccessFile(datadir + "flow.dat",
					"rw");
			raf.writeInt(flowSizeUp);
			raf.writeInt(flowSizeDown);
			raf.writeInt(cacheSize);
			raf.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A missing or short file leaves the counters as they were, which is zero in the constructor.
	 */
	private void readFlowSize() {
		try {
			RandomAccessFile raf = new RandomAccessFile(datadir + "flow.dat",
					"r");
			flowSizeUp = raf.readInt();
			flowSizeDown = raf.readInt();
			cacheSize = raf.readInt();
			raf.close();
		} catch (Exception e) {
		}
	}

	private long lastWriteFlowTime = 0;

	@Override
	public void beforeRender(GL10 gl) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {

	}

	@Override
	public void onRenderReady(GL10 gl) {
	}

	@Override
	public void onRemoveFromSurface() {

	}

	/**
	 * One tile request. layerid, centerlon and centerlat together are the duplicate key, and dlp
	 * is the sort key.
	 */
	private static class MapRequest {
		int layerid;
		int dlp;
		int centerlon;
		int centerlat;
		int deltalon;
		int deltalat;
	}

	/**
	 * Data observers are called on the data thread before each request and after each config,
	 * theme or tile update; their exceptions are swallowed.
	 */
	public void registerDataObserver(HelloMap.DataObserver obs) {
		if (!obsList.contains(obs))
			obsList.add(obs);
	}

	public void unregisterDataObserver(HelloMap.DataObserver obs) {
		obsList.remove(obs);
	}

	public void notifyDownloadMeshCount(int downloadMeshCnt, int downloadSize) {
		for (int i = 0; i < downloadObserverList.size(); i++) {
			DownloadObserver obs = downloadObserverList.get(i);
			obs.onDownloadMesh(downloadMeshCnt, downloadSize);
		}
		downloadObserverList.size();
	}

	public void registerDownloadObserver(DownloadObserver obs) {
		if (!downloadObserverList.contains(obs)) {
			downloadObserverList.add(obs);
		}
	}

	public void unregisterDownloadObserver(DownloadObserver obs) {
		downloadObserverList.remove(obs);
	}

	public void onResume() {
		stop = false;
	}

	public void onPause() {
		stop = true;
	}

	/**
	 * Null or empty values are ignored; the new base takes effect the next time the loop builds a
	 * URL.
	 */
	public void setBaseUrl(String baseurl) {
		if (baseurl == null || baseurl.length() == 0)
			return;
		this.baseurl = baseurl;

	}
}
