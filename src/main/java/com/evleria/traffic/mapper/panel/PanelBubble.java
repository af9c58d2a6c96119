/*
 * Shows one tappable info bubble on the map for the current point: a focused item in the
 * search-result overlay, a tapped map POI, or a long-pressed spot whose name a background thread
 * fetches over HTTP and posts back through mHandler. Every path removes the bubble first, then
 * sets mPoiBase and re-adds the bubble anchored at the point, so these paths show at most one
 * bubble at a time. Tapping the bubble either rewrites the destination being edited or opens the
 * add-channel dialog, depending on PanelDestManager.nSetDestState, and then records the point in
 * history. The worker's stopSendMessage flag decides whether a fetched name still reaches the UI,
 * so a newer tap or a pause suppresses a stale result. destroy ends the worker thread.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.evleria.entry.DestObj;
import com.evleria.entry.service.HistoryService;
import com.evleria.flowcount.FlowCount;
import com.evleria.m3d.M3DSurface;
import com.evleria.maplet.HelloMap;
import com.evleria.maplet.ItemizedOverlay;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.OverlayItem;
import com.evleria.maplet.mapex.MapLayoutParams;
import com.evleria.maplet.mapex.MapPointEx;
import com.evleria.maplet.mapex.ScrCoordinate;
import com.evleria.obj.PoiBase;
import com.evleria.tools.ByteBuffer;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.data.DataStorageManager;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.map.MapButton;
import com.evleria.traffic.poisearch.POIOverlay;
import com.evleria.uicommon.Constant;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class PanelBubble implements M3DSurface.POITapedListener, M3DSurface.LongPressListener {

	private HelloMap mMap;

	private Context mContext;

	private MapButton mBubble;

	private LongPressGetPOIThread mGetPOIThread;

	private PoiBase mPoiBase;

	private HistoryService mHistoryService;

	private ApplicationEx mApplication;

	public POIOverlay mPoiOverLay;

	public PanelBubble(Context context) {
		mContext = context;
		mApplication = (ApplicationEx) mContext.getApplicationContext();
		mBubble = new MapButton(mContext);
		mMap = mApplication.getMapAct().getMap();

		mGetPOIThread = new LongPressGetPOIThread();
		mGetPOIThread.start();

		mHistoryService = new HistoryService(mContext);

		final Drawable poiIcon = mContext.getResources().getDrawable(
				R.drawable.poires);
		// Centres the icon horizontally with its bottom edge at y=0, so the tip of the pin sits on
		// the coordinate; a 40x60 icon gets bounds (-20,-60,20,0).
		poiIcon.setBounds(-poiIcon.getIntrinsicWidth() / 2,
				-poiIcon.getIntrinsicHeight(), poiIcon.getIntrinsicWidth() / 2, 0);
		mPoiOverLay = new POIOverlay(mContext, poiIcon);
		mPoiOverLay.reset();
		mMap.addOverlay(mPoiOverLay);

		mPoiOverLay
				.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {
					public void onFocusChanged(ItemizedOverlay<?> overlay,
							OverlayItem newFocus) {
						// Runs on every focus change, including loss of focus (newFocus null),
						// which leaves the bubble hidden.
						mMap.removeView(mBubble);
						if (newFocus != null) {
							mPoiBase = (PoiBase) newFocus;
							mBubble.setText("搜索结果", mPoiBase.getTitle(),
									mPoiBase.getSnippet(), mPoiBase.address,
									mPoiBase.tel
									, null, null);
							Drawable icon = mPoiBase.getMarker(0);
							// A negative vertical offset of the marker's height lifts the bubble
							// above the pin instead of covering it; the shared poiIcon height is
							// used when the item has no marker of its own.
							int offY = 0;
							if (icon != null) {
								offY = -icon.getIntrinsicHeight();
							} else {
								offY = -poiIcon.getIntrinsicHeight();
							}
							// 81: 底部居中对齐
							mMap.addView(mBubble, new MapLayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT, new MapCoordinate(
											mPoiBase.getPoint().x, mPoiBase
													.getPoint().y),
									0, offY, 81));
						}
					}
				});

		// 气泡点击监听
		mBubble.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				if (mPoiBase != null) {
					// 32: 设置目的地模式；16: 播放模式
					if (PanelDestManager.nSetDestState == 32) {
						DestObj modifyDest = DataStorageManager.getInstance()
								.getCurEditDest();
						DestObj newBehinndDest = null;
						// Labels the new destination with the POI address when it is present and
						// not blank, otherwise with the POI name; the id and name are kept from
						// the destination being edited.
						if (mPoiBase.address != null
								&& (mPoiBase.address == null || !mPoiBase.address
										.trim().equals("")))
							newBehinndDest = new DestObj(modifyDest.getId(),
									modifyDest.getPoi().name
									, mPoiBase.x,
									mPoiBase.y, mPoiBase.address);
						else
							newBehinndDest = new DestObj(modifyDest.getId(),
									modifyDest.getPoi().name
									, mPoiBase.x,
									mPoiBase.y, mPoiBase.name);
						boolean bRet = mApplication
								.getmChannelManager()
								.updateChannelDestById(modifyDest.getId(),
										newBehinndDest);
						// Only on success does the state switch to playback and the play service
						// start; a false result is reported to the user as a duplicate
						// destination.
						if (bRet == true) {
							Toast
									.makeText(
											mApplication
													.getApplicationContext(),
											"设置目的地成功！",
											Toast.LENGTH_LONG).show();
							PanelDestManager.nSetDestState = 16;
							((ApplicationEx) mContext.getApplicationContext())
									.startPlayService(newBehinndDest);
						} else {
							Toast.makeText(
									mApplication.getApplicationContext(),
									"已存在该目的地！", Toast.LENGTH_LONG)
									.show();
						}
					} else if (PanelDestManager.nSetDestState == 16) {
						Constant.getAddChannleDialog(mContext, mPoiBase).show();
					}

					// Runs in every state as long as mPoiBase is set; after a long press on an
					// empty spot mPoiBase stays null until the worker's reply arrives, so tapping
					// the loading bubble does nothing.
					mHistoryService.insertHistory(mPoiBase);
				}
			}
		});
		mMap.addPOITapedListener(this);
		mMap.addLongPressListener(this);
	}

	public void onStop() {
		// Only silences results; the worker thread keeps running and still serves requests.
		mGetPOIThread.StopSendMessage();
	}

	public void onResume() {
		mGetPOIThread.resumeSendMessage();
	}

	// 停止发送消息并移除气泡
	protected void reset() {
		mGetPOIThread.StopSendMessage();
		mMap.removeView(mBubble);
	}

	private class LongPressGetPOIThread extends Thread {
		private final String url = "http://app2.poi-server.example:8081/AntPoi/AntPoi?type=3&radius=500&limit=50";
		private boolean stoped;// 停止位
		private boolean stopSendMessage;// 停止发送消息位
		/**
		 * Serves as both the lock and a one-slot request box; (0,0) means nothing is pending, so a
		 * request for exactly (0,0) cannot be told apart from no request.
		 */
		MapCoordinate m_mc = new MapCoordinate();
		int m_lon = 0;
		int m_lat = 0;

		private LongPressGetPOIThread() {
			stoped = false;
			stopSendMessage = false;
		}

		/**
		 * 停止线程标志
		 */
		public void Stop() {
			stoped = true;
			stopSendMessage = true;
		}

		public void StopSendMessage() {
			stopSendMessage = true;
		}

		public void resumeSendMessage() {
			stopSendMessage = false;
		}

		public void run() {
			while (!stoped) {
				synchronized (m_mc) {
					// The slot is read and cleared under the lock, so a request that arrives
					// during the network call is kept for the next loop rather than lost.
					if (m_mc.x == 0 && m_mc.y == 0) {
						try {
							m_mc.wait();
						} catch (InterruptedException e) {
						}
					}
					m_lon = m_mc.x;
					m_lat = m_mc.y;
					m_mc.x = 0;
					m_mc.y = 0;
				}
				MapPointEx poi = new MapPointEx();
				if (m_lon != 0 || m_lat != 0) {
					// The blocking network lookup runs outside the lock so the UI thread can post
					// a new point without waiting.
					String poiName = getPOIName(m_lon, m_lat);
					poi.m_pLonLatx = m_lon;
					poi.m_pLonLaty = m_lat;
					if (poiName == null) {
						poiName = "地图点选地点";
					}
					poi.m_pName = poiName;
				}
				synchronized (m_mc) {
					// Posts only if no newer request arrived meanwhile; otherwise the result is
					// discarded and the loop fetches the newer point.
					if (m_mc.x == 0 && m_mc.y == 0) {
						Message msg = new Message();
						msg.what = MSG_SHOWBUBBLE;
						msg.obj = poi;
						// The flag is set by taps, onStop, reset and destroy, and cleared by a
						// long press on an empty spot and by onResume.
						if (!stopSendMessage) {
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		}

		/**
		 * Called on the UI thread; it overwrites any pending request, so only the latest point is
		 * fetched.
		 */
		public void getPOIInfo(int x, int y) {
			synchronized (m_mc) {
				m_mc.x = x;
				m_mc.y = y;
				m_mc.notifyAll();
			}
		}

		private String getPOIName(int x, int y) {
			if (url == null) {
				return null;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(url);
			// For x=1000 and y=2000 the query gains "&centerlon=1000&centerlat=2000".
			sb.append("&centerlon=");
			sb.append(x);
			sb.append("&centerlat=");
			sb.append(y);
			FlowCount fc = FlowCount.getInstance();
			// Every exit after netStart reaches netFinish exactly once, including the exception
			// paths.
			if (fc != null)
				fc.netStart(url, true, true);
			DefaultHttpClient m_httpclient = new DefaultHttpClient();
			HttpPost httpost = new HttpPost(sb.toString());
			HttpEntity inputEntity = null;
			try {
				int insize;
				HttpResponse response = m_httpclient.execute(httpost);
				if (response != null
						&& HttpStatus.SC_OK == response.getStatusLine()
								.getStatusCode()) {
					inputEntity = response.getEntity();
					// An unknown length (-1) or an empty body yields null without reading the
					// stream.
					insize = (int) Math.min(inputEntity.getContentLength(),
							Integer.MAX_VALUE);
					if (insize <= 0) {
						httpost.abort();
						if (fc != null)
							fc.netFinish(url);
						return null;
					}
				} else {
					httpost.abort();
					if (fc != null)
						fc.netFinish(url);
					return null;
				}
				byte[] buffer = readBody(inputEntity.getContent(), insize);
				if (fc != null)
					fc.netFinish(url);
				ByteBuffer myBuffer = ByteBuffer.wrap(buffer);
				// The first byte must be 3, and the second byte gives the text length passed to
				// getUNIString; any other mode yields null.
				int resultMode = myBuffer.get();
				if (resultMode != 3) {
					httpost.abort();
					return null;
				}
				int textLen = myBuffer.get();
				if (textLen > 0) {
					String poiName = myBuffer.getUNIString(textLen);
					return poiName;
				}
				return null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			if (fc != null)
				fc.netFinish(url);
			return null;
		}

		/**
		 * Reads exactly length bytes in chunks of at most 8192 (length 10000 reads 8192, then
		 * 1808); an early end of stream throws EOFException, which getPOIName turns into null, and
		 * the stream is always closed.
		 */
		private byte[] readBody(InputStream in, int length) throws IOException {
			int chunkSize = Math.min(length, 8192);
			ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];
			try {
				int remaining = length;
				while (remaining > 0) {
					int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
					if (n < 0) {
						throw new EOFException();
					}
					out.write(chunk, 0, n);
					remaining -= n;
				}
			} finally {
				in.close();
			}
			return out.toByteArray();
		}
	}

	private static final int MSG_SHOWBUBBLE = 0;

	/**
	 * Uses the looper of the thread that constructs this object, so handleMessage runs there
	 * rather than on the worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOWBUBBLE:
				MapPointEx poi = (MapPointEx) msg.obj;
				mMap.removeView(mBubble);
				if (poi != null) {
					mPoiBase = new PoiBase(poi.m_pName, null, poi.m_pLonLatx,
							poi.m_pLonLaty);
					mBubble.setText("兴趣点", poi.m_pName, null, null, null,
							null, null);
					mMap.addView(mBubble, new MapLayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, new MapCoordinate(
									poi.m_pLonLatx, poi.m_pLonLaty), 0, 0,
							81));
				}
				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * If the press hit a POI (ap non-null), it is shown at once and any in-flight lookup is
	 * silenced; otherwise a loading placeholder is placed at the pressed coordinate and a name
	 * lookup is queued, and the reply replaces the placeholder.
	 */
	public void onLongPress(MapPointEx ap, MapCoordinate mc,
			ScrCoordinate sc) {
		mMap.removeView(mBubble);

		if (ap != null) {
			mGetPOIThread.StopSendMessage();
			mPoiBase = new PoiBase(ap.m_pName, null, ap.m_pLonLatx,
					ap.m_pLonLaty);
			mBubble.setText("兴趣点", ap.m_pName, null, null, null, null,
					null);
			mMap.addView(mBubble, new MapLayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					new MapCoordinate(ap.m_pLonLatx, ap.m_pLonLaty), 0, 0,
					81));
		} else {
			mPoiBase = null;
			// Re-enables messages before queueing the lookup so the reply for this press is not
			// dropped.
			mGetPOIThread.resumeSendMessage();
			mBubble.setText("点选地点", "正在加载...", null, null, null, null,
					null);
			mMap.addView(mBubble, new MapLayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					new MapCoordinate(mc.x, mc.y), 0, 0,
					81));
			mGetPOIThread.getPOIInfo(mc.x, mc.y);
		}
	}
	
	public void onPOITaped(MapPointEx pp) {
		// Silences the worker so an in-flight long-press lookup cannot later replace this bubble.
		mGetPOIThread.StopSendMessage();
		mMap.removeView(mBubble);
		if (pp != null) {
			mPoiBase = new PoiBase(pp.m_pName, null, pp.m_pLonLatx,
					pp.m_pLonLaty);
			mBubble.setText("兴趣点", pp.m_pName, null, null, null, null,
					null);
			mMap.addView(mBubble, new MapLayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					new MapCoordinate(pp.m_pLonLatx, pp.m_pLonLaty), 0, 0,
					81));
		}
	}

	

	/**
	 * Stop sets both flags so the loop exits and posts nothing more, and notify wakes the thread
	 * if it is waiting on m_mc; join then blocks the caller until run returns, which can include a
	 * network request already in progress.
	 */
	public void destroy() {
		this.mPoiOverLay.reset();
		mGetPOIThread.Stop();
		mGetPOIThread.StopSendMessage();
		synchronized (mGetPOIThread.m_mc) {
			mGetPOIThread.m_mc.notify();
		}
		try {
			mGetPOIThread.join();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true only for the bubble message codes, so the caller can route any other message
	 * elsewhere.
	 */
	public boolean handleMessage(Message msg) {
		boolean bHandled = false;

		switch (msg.what) {
		case HandleMsg.MESSAGE_BUBBLE_RESET:
			mPoiOverLay.reset();
			mMap.removeView(mBubble);
			mMap.Redraw();
			bHandled = true;
			break;
		case HandleMsg.MESSAGE_BUBBLE_ADD_ONE_POINT:
			mPoiOverLay.reset();
			mMap.removeView(mBubble);
			mPoiBase = DataStorageManager.getInstance().getmPoiBase();
			mPoiOverLay.addPOI(mPoiBase);
			mPoiOverLay.setFocus(mPoiBase);
			mMap.MapSetCenter(mPoiBase.x, mPoiBase.y);
			mMap.Redraw();
			bHandled = true;
			break;
		case HandleMsg.MESSAGE_BUBBLE_ADD_RESULT_LIST:
			mPoiOverLay.reset();
			mMap.removeView(mBubble);

			List<PoiBase> pList = DataStorageManager.getInstance().getPoiList();

			if (pList != null) {
				int pos = 0;
				if (msg.obj != null) {
					try {
						// The string form of msg.obj is parsed as a list index; an unparsable
						// value leaves the index at 0.
						pos = Integer.parseInt(msg.obj.toString());
					} catch (NumberFormatException e) {
					}
				}
				mPoiBase = DataStorageManager.getInstance()
						.getPoiList().get(pos);
				mPoiOverLay.addPOIs(pList);
				mPoiOverLay.setFocus(mPoiBase);
				mMap.MapSetCenter(mPoiBase.x, mPoiBase.y);
			}
			mMap.Redraw();
			bHandled = true;
			break;
		case HandleMsg.MESSAGE_BUBBLE_SHOW_INDEX:
			mMap.removeView(mBubble);

			List<PoiBase> pObjList = DataStorageManager.getInstance()
					.getPoiList();

			if (pObjList != null) {
				int nPoiBub = DataStorageManager.getInstance().getPoiBub();
				// An out-of-range index leaves the focus unchanged, but the bubble has already
				// been removed.
				if (nPoiBub < pObjList.size()) {
					mPoiBase = pObjList.get(nPoiBub);
					mPoiOverLay.setFocus(mPoiBase);
					mMap.MapSetCenter(mPoiBase.x, mPoiBase.y);
				}
			}
			mMap.Redraw();
			bHandled = true;
			break;
		case HandleMsg.MESSAGE_BUBBLE_REMOVE_ONE_POINT:
			mMap.removeView(mBubble);
			mPoiOverLay.reset();
			mMap.Redraw();
			bHandled = true;
			break;
		case HandleMsg.MESSAGE_BUBBLE_REMOVE_RESULT_LIST:
			mMap.removeView(mBubble);
			mPoiOverLay.reset();
			mMap.Redraw();
			bHandled = true;
			break;
		default:
			break;
		}

		return bHandled;
	}
}
