/*
 * Shows traffic events (accidents, road works, closures) as blinking icons on the map and
 * downloads their list in the background. A worker thread waits on downloadLock for up to
 * time2wait or until notified, posts the map centre and device id, unpacks a gzip, length-framed
 * or raw body, and parses a big-endian event list. It then swaps the list into eventList under its
 * lock. draw and onTap read that list under the same lock. The map listener and m_Handler schedule
 * a city-code check, which wakes the worker early when the city changes.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evleria.flowcount.FlowCount;
import com.evleria.m3d.M3DEngine;
import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.Overlay;
import com.evleria.maplet.mapex.MapController;
import com.evleria.tools.ByteBuffer;
import com.evleria.tools.ByteOrder;
import com.evleria.traffic.R;
import com.evleria.traffic.service.MainInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class TrafEventOverlay extends Overlay implements MapController.MapStatusListener {

	public static final String baseURL = "http://events-server.example:8082" ;
	
	private HelloMap mMap = null;

	private Bitmap[] mAcciIcon = new Bitmap[2] ;

	private Bitmap[] mForbIcon = new Bitmap[2] ; 
	
	private Bitmap[] mWorkIcon = new Bitmap[2];

	
	private List<TrafEvent> eventList = new ArrayList<TrafEvent>();

	private String imsi = "";
	
	private int curCityCode = 0 ;
	
	/**
	 * Cleared after an unrecognised reply; from then on every request carries comp=0 and the reply
	 * is parsed as is.
	 */
	private boolean useCompressProtocal = true ;
	
	/**
	 * Cleared once a length-framed uncompressed reply arrives, so later replies never take the
	 * gzip path.
	 */
	private boolean compressData = true ;
	
	// download thread
	private boolean dataThreadStop = false ;
	
	private Object downloadLock = new Object() ;
	
	/**
	 * Each pass ends in finally, so netFinish and closing the stream run even when a failed step
	 * skips to the next pass.
	 */
	private Thread dataThread = new Thread() {

		public void run() {
			while( dataThreadStop == false ) {
				synchronized (downloadLock) {
					try
					{
						downloadLock.wait(time2wait) ;
					}
					catch( Exception e ) {}					
				}
				// Checked after the wait because close() wakes the thread through the same notify
				// as a city change.
				if( dataThreadStop == true ) break ;
				DataInputStream dis = null ;
				MapCoordinate coor = new MapCoordinate() ;
				mMap.MapGetCenter(coor);
			 	String url = null ;
			 	url = baseURL + "/ATTraffic/ATTraffic?" + "imsi=" + imsi + "&x=" + coor.x + "&y=" + coor.y + "&cid=3&app=ant&version=3" ;
			 	if( useCompressProtocal == false ) {
			 		url += "&comp=0" ;
			 	}
				
			 	FlowCount flowCount = FlowCount.getInstance() ;
			 	if( flowCount != null )
			 		flowCount.netStart(url, true, true) ;
				try {
					BasicHttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
					HttpConnectionParams.setSoTimeout(httpParams, 15000);
					HttpClient httpClient = new DefaultHttpClient(httpParams);
					HttpPost httpost = new HttpPost(url);
					HttpResponse hr = httpClient.execute(httpost);
					
					// A failed or empty reply keeps the current eventList and waits for the next
					// wake-up.
					if (hr == null || 200 != hr.getStatusLine().getStatusCode()) {
						continue;
					}
					if( dataThreadStop == true ) {
						break ;
					}
					
					HttpEntity he = hr.getEntity();
					int insize = (int) he.getContentLength();
					if (insize <= 0) {
						continue;
					}

					MainInfo.GetInstance().AddFlowLog("更新事件图标 TrafEventOverlay.java " + String.format("数据大小%.2fK", insize / 1024.0f),
							"flowlog.txt");
					
					dis = new DataInputStream(he.getContent());
					byte buffer[] = readExactly(dis, insize);
					dis.close(); dis = null ;
					
					
					if( useCompressProtocal ) {
						int head = 0 ; int testSize = 0 ;
						if( buffer.length >= 4 ) {
							// head reads the first two bytes low byte first and selects the gzip
							// path. testSize reads the first four bytes as a big-endian length
							// prefix.
							head = (buffer[0] & 0x0ff) | ((buffer[1] & 0xff) << 8) ;
							testSize = ((buffer[0]&0xff)<<24) + ((buffer[1]&0xff)<<16) + ((buffer[2]&0xff)<<8) + (buffer[3]&0xff) ;
							if( head == 0x8b1f && compressData ) {
								dis = new DataInputStream( new GZIPInputStream(new ByteArrayInputStream(buffer)));
								// The inflated stream begins with its own int length, which sets
								// how many bytes readExactly takes.
								int size = dis.readInt() ;
								byte[] newBuf = readExactly(dis, size) ;
								dis.close() ; dis = null ;
								buffer = newBuf ;
							}
							else if( testSize == buffer.length - 4 ) {
								byte[] newBuf = new byte[testSize] ;
								System.arraycopy(buffer, 4, newBuf, 0, testSize) ;
								buffer = newBuf ;
								compressData = false ;
							}
							else {
								// Neither layout matched, so this reply is dropped and the next
								// request asks for the uncompressed form.
								useCompressProtocal = false ;
								continue ;
							}
						}
					}
					
					try{
						if( dataThreadStop == true ) break ;
						
						ByteBuffer myBuffer = ByteBuffer.wrap(buffer);
						myBuffer.order(ByteOrder.BIG_ENDIAN);
	
						// The first 20 bytes are skipped without being read. The byte after them
						// is read into antcount and then overwritten.
						myBuffer.skip(20);
	
						int antcount = myBuffer.get() ;
						int mSize = myBuffer.getShort();

						int i ;
						List<TrafEvent> newList = new ArrayList<TrafEvent>();
						// Each record holds an int type, a short length, a string of that length
						// and a flag byte; x and y follow only when the flag is 1, else they stay
						// 0.
						for (i = 0; i < mSize; i++) {
							TrafEvent ant = new TrafEvent();
	
							ant.type = myBuffer.getInt();
							antcount = myBuffer.getShort();
							ant.disc = myBuffer.getUNIString(antcount);
	
							if (myBuffer.get() == 1) {
								ant.x = myBuffer.getInt();
								ant.y = myBuffer.getInt();
							}
	
							newList.add(ant);
						}// end for
						// The list is replaced only after every record parsed, so a truncated
						// reply throws before this point and leaves the old events shown.
						synchronized (eventList) {
							eventList.clear();
							eventList.addAll(newList);
						}
	
						antcount = myBuffer.getShort();
					} 
					catch (Exception e) {
					}				
				}
				catch (Exception e) {
				}
			 	finally {
					if( flowCount != null ) {
						flowCount.netFinish(url) ;
					}

					if( dis != null ) {
						try { dis.close() ; } catch( Exception e ) {}
					}
			 	}
			}
		}
	};

	/**
	 * Loads two frames per icon type and picks an id: the subscriber id, or the device id when
	 * that is missing or blank. It then registers for map status changes, starts the worker and
	 * schedules the first city check after 1 s.
	 */
	public TrafEventOverlay(Context mContext, HelloMap mapview) {
		mMap = mapview;
		mAcciIcon[0] = getBitmap(mContext, R.drawable.te_acci);
		mAcciIcon[1] = getBitmap(mContext, R.drawable.te_acci_anim1);

		mForbIcon[0] = getBitmap(mContext, R.drawable.te_forb);
		mForbIcon[1] = getBitmap(mContext, R.drawable.te_forb_anim1);
		
		mWorkIcon[0] = getBitmap(mContext, R.drawable.te_work) ;
		mWorkIcon[1] = getBitmap(mContext, R.drawable.te_work_anim1) ;
		
		TelephonyManager telMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr.getSubscriberId() != null)
			imsi = telMgr.getSubscriberId().trim();
		if (imsi == null || imsi.length() == 0)
			if (telMgr.getDeviceId() != null)
				imsi = telMgr.getDeviceId().trim();
	
		mapview.getController().registerStatusListener(this, 15) ;
		dataThread.start() ;
		
		m_Handler.removeMessages(1) ;
		m_Handler.sendEmptyMessageDelayed(1, 1000) ;
	}
	
	/**
	 * Only stops the worker at its next check; a request already running finishes, but its result
	 * is dropped at the stop checks.
	 */
	public void close() {
		dataThreadStop = true ;
		synchronized (downloadLock) {
			downloadLock.notify();
		}
	}

	/**
	 * Reads in 8 KB chunks until len bytes arrive and throws EOFException if the stream ends
	 * first; a len of 0 returns an empty array.
	 */
	private static byte[] readExactly(InputStream in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("invalid length " + len);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Renders the drawable at its intrinsic size, into ARGB_4444 when it has any transparency and
	 * into RGB_565 when it is opaque.
	 */
	private Bitmap getBitmap(Context context, int id) {
		Drawable d = context.getResources().getDrawable(id);

		Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(),
				d.getIntrinsicHeight(),
				d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444
						: Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		d.draw(c);
		return b;
	}

	@Override
	public void draw(Canvas mCanvas, HelloMap mapview, boolean shadow) {
		// 2.计算微观化事故车事件点图片绘制
		int mw = mapview.getWidth(), mh = mapview.getHeight();
		
		// The packed result holds x in the high 16 bits and y in the low 16. Its y, as a signed
		// short and clamped at 0, becomes the top screen row checked.
		int sxy = M3DEngine.glToPixel(0, 2 * mh, 0) ;

		int minyl = Math.max(0, (short) (65535 & sxy));

		int[] lonlat00 = new int[2];
		M3DEngine.pixelToLonLat(0.0f, minyl, lonlat00);

		int[] lonlat11 = new int[2];
		M3DEngine.pixelToLonLat(mw, mh, lonlat11);

		int[] lonlat01 = new int[2];
		M3DEngine.pixelToLonLat(0.0f, mh, lonlat01);

		int[] lonlat10 = new int[2];
		M3DEngine.pixelToLonLat(mw, minyl, lonlat10);

		int maxlon = 0, minlon = 0, maxlat = 0, minlat = 0;
		// The lon/lat box spans the four corners between row minyl and the bottom, so the
		// coordinate test skips most far-off events cheaply.
		maxlon = Math.max(
				Math.max(Math.max(lonlat00[0], lonlat11[0]), lonlat01[0]),
				lonlat10[0]);
		minlon = Math.min(
				Math.min(Math.min(lonlat00[0], lonlat11[0]), lonlat01[0]),
				lonlat10[0]);
		maxlat = Math.max(
				Math.max(Math.max(lonlat00[1], lonlat11[1]), lonlat01[1]),
				lonlat10[1]);
		minlat = Math.min(
				Math.min(Math.min(lonlat00[1], lonlat11[1]), lonlat01[1]),
				lonlat10[1]);

		long curTime = System.currentTimeMillis() ;
		synchronized (eventList) {
			for (TrafEvent ant : eventList) {
				if (ant.x < minlon || ant.x > maxlon || ant.y < minlat
						|| ant.y > maxlat) {
					continue;
				}

				// Screen positions are cached until onMapStatusChanged marks them stale.
				if (ant.mScreenValidate == false) {
					sxy = M3DEngine.lonlatToPixel(ant.x, ant.y, 0) ;
					ant.mScreenX = (short) (sxy >> 16);
					ant.mScreenY = (short) (65535 & sxy);
					ant.mScreenValidate = true;
				}

				if (ant.mScreenY < minyl || ant.mScreenY < 0
						|| ant.mScreenY > mh || ant.mScreenX < 0
						|| ant.mScreenX > mw) {
					continue;
				}

				// animation frame index derived from the current time
				int ind = (int) ((curTime + ant.mCreateTime) % 1000);
				// This reduces to the phase divided by 250, giving 0 to 3. For a phase of 600 the
				// value is 2, which is even, so frame 0 shows. Frames thus swap every 250 ms, and
				// mCreateTime offsets each event's phase.
				ind = ind * 10000 / (1000 * 2500);
				Bitmap[] mEventDot = null;
				if (ant.type == 201 || ant.type == 202 || ant.type == 203) {
					mEventDot = mAcciIcon;
				} 
				else if( ant.type == 710 ) {
					mEventDot = mWorkIcon ;
				}
				else if( ant.type == 493) {
					mEventDot = mForbIcon; 
				}
				else {
					mEventDot = mForbIcon;
				}

				if( ind % 2 == 0 )
					mCanvas.drawBitmap(mEventDot[0], ant.mScreenX
							- mEventDot[0].getWidth() / 2, ant.mScreenY
							- mEventDot[0].getHeight(), null);
				else
					mCanvas.drawBitmap(mEventDot[1], ant.mScreenX
							- mEventDot[1].getWidth() / 2, ant.mScreenY
							- mEventDot[1].getHeight(), null);

			}
		}
		
	}

	@Override
	public boolean onTap(MapCoordinate p, HelloMap mapView) {
		double minz = 4.0;
		synchronized (eventList) {
			for (TrafEvent ant : eventList) {
				// The hit box grows with zoom: zoomVal 10 gives 10*4*32 = 1280 units each way. The
				// first event in list order that matches wins.
				if (Math.abs(ant.x - p.x) < mapView.getController().getZoomVal() * minz * 32
						&& Math.abs(ant.y - p.y) < mapView.getController().getZoomVal() * minz * 32) {
					Toast.makeText(mapView.getContext(), ant.disc,
							Toast.LENGTH_LONG).show();
					return true;
				}
			}
		}
	
		return super.onTap(p, mapView);
	}
	
	private int getCurCityCode() {
		return mMap.MapGetCityCode() ;
	}
	
	/**
	 * Runs on its own thread from m_Handler. Because curCityCode starts at 0, the first non-zero
	 * city code read triggers a download at once.
	 */
	private Runnable chkCityCodeThread = new Runnable() {

		@Override
		public void run() {
			if( mMap == null ) return ;
			int citycode = getCurCityCode() ;
			if( curCityCode != citycode && citycode != 0 ) {
				curCityCode = citycode ;
				synchronized (downloadLock) {
					downloadLock.notify() ;
				}
			}
		}
		
	} ;

	private static class TrafEvent {

		int type;

		String disc;

		int x;

		int y;

		short mScreenX = 0;

		short mScreenY = 0;

		boolean mScreenValidate = false;

		/**
		 * Random phase in 0..999 ms so that nearby icons do not blink in step.
		 */
		int mCreateTime = (int) (Math.random() * 1000);
	}

	private static final int time2wait = 240 * 1000 ;
	
	/**
	 * Message 1 is the only one handled; callers remove any pending one before sending, so
	 * repeated triggers end in one check.
	 */
	private Handler m_Handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ) {
			case 1 :
				new Thread(chkCityCodeThread).start() ;
				break ;
			}
		}
		
	} ;
	
	@Override
	public void onMapStatusChanged(int mapstatu, int value) {
		// Status 1 below zoom 5000 pushes the city check 3 s later, so a run of changes ends in a
		// single check.
		if( mapstatu == 1 &&
			mMap.getController().getZoomVal() < 5000 ) {
			m_Handler.removeMessages(1) ;
			m_Handler.sendEmptyMessageDelayed(1, 3000) ;
		}
		// mark screen positions as stale
		synchronized (eventList) {
			for( TrafEvent ant : eventList ) {
				ant.mScreenValidate = false ;
			}
		}
	}
	
}
