/*
 * A map overlay view that lets the user pick an area by holding a finger still or by drawing a
 * stroke, then loads traffic events for that area. Touch points are turned into lon/lat through
 * M3DEngine and kept in coorList. While the finger is down, the view shows a pulsing circle for a
 * held point or a blurred stroke for a drag. On release, a background thread posts the selection
 * to the server and parses the events into a list shared with the inner overlay, which draws them
 * as blinking dots. It also passes their descriptions to the bound traffic service. The Handler
 * runs the animations and delivers the listener callback on the thread that built the view. The
 * constructor binds the service and adds the overlay, so close() is needed to undo both.
 */
package com.evleria.obj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evleria.flowcount.FlowCount;
import com.evleria.m3d.M3DEngine;
import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.MapEnvelope;
import com.evleria.maplet.Overlay;
import com.evleria.maplet.mapex.MapController;
import com.evleria.tools.ByteBuffer;
import com.evleria.tools.ByteOrder;
import com.evleria.tools.IOToolSet;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.TIService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class FingerSelector extends View {

	/**
	 * One parsed traffic event: x and y are in the same integer lon/lat units M3DEngine uses, and
	 * mScreenX/mScreenY cache its pixel position, which is trusted only while mScreenValidate is
	 * true. mCreateTime is a random 0–999 ms phase, so that dots do not blink in step.
	 */
	private static class TrafEvent{
		String disc;
		
		int type;		
		int x;
		int y;

		short mScreenX = 0;
		short mScreenY = 0;
		boolean mScreenValidate = false;
		int mCreateTime = (int)(Math.random()*1000);
	}	
	
	/**
	 * Draws the events in eventList and listens for map status changes so it can drop the cached
	 * pixel positions, which stop matching once the view moves.
	 */
	private class TrafOverlay extends Overlay implements MapController.MapStatusListener{

		private List<TrafEvent> eventList = new ArrayList<TrafEvent>();
		
		public TrafOverlay() {
			mMap.getController().registerStatusListener(this, 15);
		}
		
		public void draw(Canvas canvas, HelloMap mapview, boolean flag) {			
			int mapWidth  = mapview.getWidth();
			int mapHeight = mapview.getHeight();

			// Screen positions are packed with x in the high 16 bits and y in the low 16 bits; the
			// low half, read as a signed short and clamped at 0, gives minyl, the topmost pixel
			// row that is drawn.
			int sxy = M3DEngine.glToPixel(0, mapHeight*2, 0);
			int minyl = Math.max(0, (short)(sxy&0x0000FFFF));
			
			// The four corners of the drawable area are turned into lon/lat, and their min/max
			// form a box that rejects far-off events before any per-event projection.
			int[] lonlat00 = new int[2];
			M3DEngine.pixelToLonLat(0, minyl, lonlat00);
			int[] lonlat11 = new int[2];
			M3DEngine.pixelToLonLat(mapWidth, mapHeight, lonlat11);
			int[] lonlat01 = new int[2];
			M3DEngine.pixelToLonLat(0, mapHeight, lonlat01);
			int[] lonlat10 = new int[2];
			M3DEngine.pixelToLonLat(mapWidth, minyl, lonlat10);

			int maxlon = Math.max(Math.max(Math.max(lonlat00[0], lonlat11[0]), lonlat01[0]), lonlat10[0]);
			int minlon = Math.min(Math.min(Math.min(lonlat00[0], lonlat11[0]), lonlat01[0]), lonlat10[0]);
			int maxlat = Math.max(Math.max(Math.max(lonlat00[1], lonlat11[1]), lonlat01[1]), lonlat10[1]);
			int minlat = Math.min(Math.min(Math.min(lonlat00[1], lonlat11[1]), lonlat01[1]), lonlat10[1]);

			long curTime = System.currentTimeMillis();
			synchronized(eventList){
				for(int k = 0; k < eventList.size(); k++){
					TrafEvent evt = eventList.get(k);
					if(evt.x>= minlon && evt.x<=maxlon 
							&& evt.y>= minlat && evt.y<=maxlat){
					
						// Each event is projected at most once until onMapStatusChanged clears the
						// flag again.
						if(!evt.mScreenValidate){
							sxy = M3DEngine.lonlatToPixel(evt.x, evt.y, 0);
							evt.mScreenX = (short)(sxy>>16);
							evt.mScreenY = (short)(sxy&0x0000FFFF);
							evt.mScreenValidate = true;
						}
						
						if(evt.mScreenY<minyl || evt.mScreenY < 0 || evt.mScreenY > mapHeight 
								|| evt.mScreenX < 0 || evt.mScreenX > mapWidth)
							continue;

						// The phase within each second is scaled by 10000/2500000, i.e. divided by
						// 250, giving 0–3, so the icon switches every 250 ms. Example: phase 600
						// gives 6,000,000/2,500,000 = 2, which is even, so the big icon is drawn.
						int ind = (int)((curTime+evt.mCreateTime)%1000);
						ind = ind*10000/2500000;
						Bitmap[] mEventDot = mTrafIcon;
						if(ind%2 == 0){
							canvas.drawBitmap(mEventDot[0], evt.mScreenX - mEventDot[0].getWidth()/2, evt.mScreenY - mEventDot[0].getHeight()/2, null);
						}else{
							canvas.drawBitmap(mEventDot[1], evt.mScreenX - mEventDot[1].getWidth()/2, evt.mScreenY - mEventDot[1].getHeight()/2, null);
						}
					}
				}
			}
		}

		@Override
		public void onMapStatusChanged(int event, int value) {
			synchronized(eventList){
				for(TrafEvent p : eventList){
					p.mScreenValidate = false;
				}
			}
		}
		
		@Override
		public boolean onTap (MapCoordinate p, HelloMap mapview) {
			boolean ret = true; 
			for (TrafEvent ant : eventList) {
				if (Math.abs(ant.x-p.x) < mapview.getController().getZoomVal()*4.0*32.0 &&
						Math.abs(ant.y-p.y) < mapview.getController().getZoomVal()*4.0*32.0) {
					Toast.makeText(mapview.getContext(), "交通信息:" + ant.disc.replaceAll("<[^>]*>", ""), Toast.LENGTH_LONG).show();
					return ret;
				}				
			}
			
			ret = super.onTap(p, mapview);
			return ret;
		}	
	}
	
	/**
	 * Called on the handler's thread with the number of events parsed; the early-exit path in
	 * touch_up and the exception path in getData report 0.
	 */
	public interface DataListener{
		abstract void onDataLoaded(int trafNum);
	}

	/**
	 * TOUCH_TOLERANCE is both the least movement in pixels that counts as a drag and the stroke
	 * width; the radii bound the pulsing circle.
	 */
	private static final float TOUCH_TOLERANCE = 24;
	private static final float MINRADIUS = 48;
	private static final float MAXRADIUS = 160;

	/**
	 * These paints are static and shared, and onDraw overwrites their alpha on every frame to
	 * apply the fade.
	 */
	private static final Paint LOCATION_ACCURACY_FILL_PAINT = new Paint();
	private static final int LOCATION_ACCURACY_FILL_PAINT_ALPHA = 30;
	private static final Paint LOCATION_ACCURACY_STROKE_PAINT;
	private static final int LOCATION_ACCURACY_STROKE_PAINT_ALPHA = 100;
	private static final Paint PATH_PAINT;
	private static final int PATH_PAINT_ALPHA = 255;
	private static final MaskFilter PATH_BLUR;

	static {
		LOCATION_ACCURACY_FILL_PAINT.setARGB(LOCATION_ACCURACY_FILL_PAINT_ALPHA, 0, 0, 0xff);
		LOCATION_ACCURACY_FILL_PAINT.setStyle(Paint.Style.FILL);
		LOCATION_ACCURACY_STROKE_PAINT = new Paint();
		LOCATION_ACCURACY_STROKE_PAINT.setARGB(LOCATION_ACCURACY_STROKE_PAINT_ALPHA, 0, 0, 0xff);
		LOCATION_ACCURACY_STROKE_PAINT.setStrokeWidth(2.5f);
		LOCATION_ACCURACY_STROKE_PAINT.setStyle(Paint.Style.STROKE);
		LOCATION_ACCURACY_STROKE_PAINT.setAntiAlias(true);

		PATH_PAINT = new Paint();
		PATH_PAINT.setAntiAlias(true);
		PATH_PAINT.setDither(true);
		PATH_PAINT.setARGB(PATH_PAINT_ALPHA, 0, 0, 0xff);
		PATH_PAINT.setStyle(Paint.Style.STROKE);
		PATH_PAINT.setStrokeJoin(Paint.Join.ROUND);
		PATH_PAINT.setStrokeCap(Paint.Cap.ROUND);
		PATH_PAINT.setStrokeWidth(TOUCH_TOLERANCE);
		PATH_BLUR = new BlurMaskFilter(16, BlurMaskFilter.Blur.NORMAL);
		PATH_PAINT.setMaskFilter(PATH_BLUR);
	}

	private int mAlpha;
	private float mBufferRadius;
	private boolean mbEnabled;
	private boolean mbGrowing;
	private Path mPath;
	private boolean mSinglePoint;
	private float mX;
	private float mY;
	private int mZoomValue; //全局定义的放大系数，用于配合作修正cluster的缓冲区大小
	
	private DataListener mDataListener;
	private ITIService mTrafficService;
	/**
	 * mTrafficService stays null until the connection arrives; clear() swallows the resulting
	 * exception, and getData checks for null before addExt.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mTrafficService = ITIService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};
	
	private List<MapCoordinate> coorList = new ArrayList<MapCoordinate>();
	private int[] mLonLatTrans = new int[2];
	private String url =  "http://host0.example:8082";
	
	private Context mContext = null;
	private HelloMap mMap = null;
	private TrafOverlay trafOverlay;
	private Bitmap[] mTrafIcon = new Bitmap[2]; //0:big 1:small
	/**
	 * The big icon is twice this value on each side (24 px), and the small one is this value (12
	 * px).
	 */
	private int mIconHalfSize = 12; // pixel
	
	public FingerSelector(Context context, HelloMap map) {
		super(context);

		mAlpha = 0;
		mBufferRadius = MINRADIUS;
		mbEnabled = false;
		mbGrowing = true;
		mSinglePoint = false;
		mContext = context;
		mMap = map;
		mPath = new Path();
		
		mTrafIcon[0] = getIcon(mIconHalfSize*2, mIconHalfSize*2, Color.BLUE);
		mTrafIcon[1] = getIcon(mIconHalfSize, mIconHalfSize, Color.BLUE);
		
		trafOverlay = new TrafOverlay();
		mMap.addOverlay(trafOverlay);
		
		// Binding creates the service if needed; close() must be called to unbind it.
		mContext.bindService(new Intent(mContext, TIService.class), mConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void close(){
		mContext.unbindService(mConnection);
		mMap.removeOverlay(trafOverlay);
	}
	
	public void setEnabled(boolean flag){
		mbEnabled = flag;
	}
	
	public boolean isEnabled(){
		return mbEnabled;
	}
	
	/**
	 * An mAlpha of 0 hides everything; otherwise each paint's base alpha is scaled by it. Example:
	 * mAlpha 128 gives the fill 30*128/255 = 15.
	 */
	protected void onDraw(Canvas canvas){
		if (mAlpha == 0) {
			return;
		}
		
		if (mSinglePoint) {
			LOCATION_ACCURACY_FILL_PAINT.setAlpha(LOCATION_ACCURACY_FILL_PAINT_ALPHA * mAlpha / 255);
			LOCATION_ACCURACY_STROKE_PAINT.setAlpha(LOCATION_ACCURACY_STROKE_PAINT_ALPHA * mAlpha / 255);
			canvas.drawCircle(mX, mY, mBufferRadius, LOCATION_ACCURACY_FILL_PAINT);
			canvas.drawCircle(mX, mY, mBufferRadius, LOCATION_ACCURACY_STROKE_PAINT);
		} else {
			PATH_PAINT.setAlpha(PATH_PAINT_ALPHA * mAlpha / 255);
			canvas.drawPath(mPath, PATH_PAINT);
		}
	}
	
	/**
	 * Resets the stroke, the coordinates, the service's extra list and the drawn events, so a new
	 * selection starts empty.
	 */
	public void clear(){
		mPath.reset();
		coorList.clear();
		try{mTrafficService.resetExt();}catch(Exception e){}
		synchronized (trafOverlay.eventList) {
			trafOverlay.eventList.clear();
		}		
	}
	
	/**
	 * Message 1 steps the pulse and message 2 steps the fade; each re-posts itself every 100 ms
	 * until it is removed. Removing before sending keeps only one copy of each queued. Message 3
	 * fires after a one-second hold, and message 4 reports the result.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 1://growing
				// The radius is multiplied or divided by 1.1 and turns around once it passes a
				// bound. Example: starting from MAXRADIUS while growing, 160 becomes 176, which
				// exceeds 160, so it shrinks to 160, then 145.5, and so on, down below 48.
				if(mbGrowing)
					mBufferRadius*=1.1f;
				else
					mBufferRadius/=1.1f;
				if(mBufferRadius > MAXRADIUS || mBufferRadius < MINRADIUS)
					mbGrowing = !mbGrowing;
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 100);
				invalidate();
				break;
			case 2://fading
				// From 255, 25 steps leave 5 and the 26th clamps to 0, about 2.6 s in all; the
				// loop keeps running, but onDraw then draws nothing.
				mAlpha -= 10;
				mAlpha = Math.max(0, mAlpha);
				handler.removeMessages(2);
				handler.sendEmptyMessageDelayed(2, 100);
				invalidate();
				break;
			// Reached only if the finger stayed within TOUCH_TOLERANCE for a full second, since
			// touch_move removes this message on any larger move. The pulse starts 500 ms later.
			case 3://判断是点选还是框选
				mSinglePoint = true;
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 500);
				invalidate();
				break;
			case 4://选择结束，通知结果
				// A listener must be set before any selection ends, since it is called without a
				// null check.
				mDataListener.onDataLoaded(msg.arg1);
				invalidate();
				break;
			}
		}
	};

	private void touch_start(float x, float y) {
		clear();
		mAlpha = 255;
		mbGrowing = true;
		mSinglePoint = false;
		mBufferRadius = MAXRADIUS;
	
		// The zoom is captured at press time so that the radius and width sent in getData match
		// the scale the user saw.
		mZoomValue = M3DEngine.getZoomValue(); 
		
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.sendEmptyMessageDelayed(3, 1000);
		mX = x;
		mY = y;
		mPath.moveTo(mX, mY);
		
		M3DEngine.pixelToLonLat(x, y, mLonLatTrans);
		coorList.add(new MapCoordinate(mLonLatTrans[0], mLonLatTrans[1]));
	}

	/**
	 * Moves smaller than TOUCH_TOLERANCE on both axes are ignored. In stroke mode, a move cancels
	 * the pulse and hold timer, adds a quadratic segment to the midpoint, and records one more
	 * coordinate. In single-point mode, it moves the circle centre and overwrites the only
	 * coordinate, so the list stays at one entry.
	 */
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			if(!mSinglePoint){
				handler.removeMessages(1);
				handler.removeMessages(3);
				mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
				mX = x;
				mY = y;
				M3DEngine.pixelToLonLat(x, y, mLonLatTrans);
				coorList.add(new MapCoordinate(mLonLatTrans[0], mLonLatTrans[1]));
			}else{
				this.mX = x;
				this.mY = y;
				M3DEngine.pixelToLonLat(x, y, mLonLatTrans);
				MapCoordinate coor = coorList.get(0);
				coor.x = mLonLatTrans[0];
				coor.y = mLonLatTrans[1];
			}
		}
	}

	/**
	 * A quick tap (one coordinate, no hold) reports 0 and sends no request. Otherwise the fade
	 * starts after 300 ms, touches are disabled until the caller calls setEnabled(true), and
	 * getData runs on a new thread.
	 */
	private void touch_up(float x, float y) {
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		if(coorList.isEmpty()){
			handler.sendEmptyMessage(4);
			return;
		}
		if (coorList.size() == 1 && mSinglePoint == false) {
			handler.sendEmptyMessage(4);
			return;
		}
		handler.sendEmptyMessageDelayed(2, 300);

		setEnabled(false);
		new Thread(){
			public void run(){
				getData();
			}
		}.start();
	}

	/**
	 * Compares the stroke's summed per-step |dx|+|dy| with 1.7 times the width plus height of the
	 * stroke's extent. Example: a closed square loop of side 100 gives 400 > 340, so it is an
	 * area; a straight 100-unit line gives 100 ≤ 340, so it is not. The list must not be empty.
	 */
	private boolean isEnv(){
		MapCoordinate coor = coorList.get(0);
		MapEnvelope env = new MapEnvelope(coor.x, coor.y);
		int dx = 0, dy = 0;
		for(int i = 1; i < coorList.size(); i++){
			MapCoordinate coor1 = coorList.get(i);
			env.ext2inc(coor1);
			dx+=Math.abs(coor1.x - coor.x);
			dy+=Math.abs(coor1.y - coor.y);
			coor = coor1;
		}
		int tdx = Math.abs(env.m_iEndLon - env.m_iStartLon);
		int tdy = Math.abs(env.m_iEndLat - env.m_iStartLat);
		return !(dx + dy <= (tdx+tdy)*1.7);
	}
	
	/**
	 * Builds the request with a type byte. Type 1 is a circle: centre plus radius
	 * mBufferRadius*mZoomValue/10, e.g. 100 at zoom 20 sends 200. Type 2 is a polyline: a short
	 * count, the points and width zoom*3/2. Type 3 is a polygon closed by repeating the first
	 * point, with its count raised by one.
	 */
	private void getData(){
		FlowCount flowCount = FlowCount.getInstance();
		boolean notified = false;
		try{
			boolean compressData = false;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			if(coorList.size()==1){
				IOToolSet.writeByte(baos, 1);
				MapCoordinate coor = coorList.get(0);
				IOToolSet.writeInt(baos, coor.x);
				IOToolSet.writeInt(baos, coor.y);
			    IOToolSet.writeInt(baos, (int)(mBufferRadius*mZoomValue/10.0f));
			}
			
			else if(!isEnv()){
				IOToolSet.writeByte(baos, 2);
				IOToolSet.writeShort(baos, coorList.size());
				for(int i = 0; i < coorList.size(); i++){
					MapCoordinate coor = coorList.get(i);
					IOToolSet.writeInt(baos, coor.x);
					IOToolSet.writeInt(baos, coor.y);
				}
				IOToolSet.writeInt(baos, mZoomValue*3/2);				
			}else{
				IOToolSet.writeByte(baos, 3);
				IOToolSet.writeShort(baos, coorList.size()+1);
				for(int i = 0; i < coorList.size(); i++){
					MapCoordinate coor = coorList.get(i);
					IOToolSet.writeInt(baos, coor.x);
					IOToolSet.writeInt(baos, coor.y);
				}
				MapCoordinate coor = coorList.get(0);
				IOToolSet.writeInt(baos, coor.x);
				IOToolSet.writeInt(baos, coor.y);
				IOToolSet.writeInt(baos, mZoomValue*3/2);				
			}
		    
			baos.flush();
			byte[] postdata = baos.toByteArray();
			baos.close();


			// Every exit from the request path calls netFinish to close the netStart bracket
			// opened here.
			if(flowCount != null)
				flowCount.netStart(url+"/traffic/traffic?type=1", true, true);

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpost = new HttpPost(url+"/traffic/traffic?type=1");

			if(postdata!=null)
				httpost.setEntity(new ByteArrayEntity(postdata));

			HttpResponse response = httpClient.execute(httpost);
			if (response == null || 200 != response.getStatusLine().getStatusCode()) {
				if (flowCount != null)
					flowCount.netFinish(url + "/traffic/traffic?type=1");
				return;
			}

			HttpEntity inputEntity = response.getEntity();
			// A missing or unknown content length (the library reports -1) is treated as an empty
			// response.
			int insize = (int) inputEntity.getContentLength();
			if (insize <= 0) {
				if (flowCount != null)
					flowCount.netFinish(url + "/traffic/traffic?type=1");
				return;
			}

			DataInputStream dis = null;
			byte[] buffer = null;
			if (compressData == false) {
				dis = new DataInputStream(inputEntity.getContent());
			} else {
				try {
					dis = new DataInputStream(new GZIPInputStream(inputEntity
							.getContent()));
				} catch (Exception e) {
					e.printStackTrace();
					if (flowCount != null)
						flowCount.netFinish(url + "/traffic/traffic?type=1");
					return;
				}
				insize = dis.readInt(); // 返回数据的原始大小
			}
			try {
				buffer = readBytes(dis, insize);
			} finally {
				dis.close();
			}

			ByteBuffer myBuffer = ByteBuffer.wrap(buffer);
			myBuffer.order(ByteOrder.BIG_ENDIAN);

			myBuffer.skip(20); // 跳过头部分：4*5 previousNextQueryId, previousNextCount, newqQyeryId, newCount, compressedSize
			byte spcCond = myBuffer.get();
			if (spcCond != 0) { //尚未发送以前的请求数据
				//跳过当前经纬度
				myBuffer.skip(4); 
				//跳过本次的数据
				myBuffer.skip(myBuffer.getInt() * 8);
			}

			// Previous events are cleared from both the service and the overlay before the new
			// ones are added, so the display shows only this selection.
			int mSize = myBuffer.getInt();
			try{mTrafficService.resetExt();}catch(Exception e){}
			synchronized (trafOverlay.eventList) {
				trafOverlay.eventList.clear();
			}
			
			// The service receives an opening line, one description per event and, when there are
			// events, a closing line.
			List<String> discList = new ArrayList<String>();
			if(mSize > 0)
				discList.add("现在为您播报 选中区域 交通信息：");
			else
				discList.add("选中区域 暂无 交通信息。");

			// Each record is read strictly in server order: a short-counted two-byte string, an
			// int-length block, 16 bytes, the description, then flag bytes that each gate an
			// optional part. Any misread shifts everything after it and usually throws into the
			// catch. An event without the position flag keeps x = y = 0.
			for (int i = 0; i < mSize; ++i) {
				myBuffer.skip(myBuffer.getShort()*2); //runame
				myBuffer.skip(myBuffer.getInt()); //cityname
				myBuffer.skip(16); //boundary

				TrafEvent evt = new TrafEvent();
				int len = myBuffer.getShort();
				evt.disc = myBuffer.getUNIString(len);
				
				if(myBuffer.get() == 1){
					evt.x = myBuffer.getInt();
					evt.y = myBuffer.getInt();
				}
				if(myBuffer.get() == 1){
					myBuffer.skip(16);
					evt.type = myBuffer.getInt();
				}
				synchronized (trafOverlay.eventList) {
					trafOverlay.eventList.add(evt);
				}
				discList.add(evt.disc);
				
				if(myBuffer.get()!=0){
					myBuffer.skip(4); 
					myBuffer.skip(myBuffer.getInt()*8);
				}
				if(myBuffer.get()==1)
					myBuffer.skip(myBuffer.getShort()*2);
				int expandLength = myBuffer.getInt();
				if(expandLength > 0)
					for(int j = 0; j < expandLength; j++)
						myBuffer.get();
			}
			
			if(mSize > 0)
				discList.add("选中区域 交通信息 播报完毕。");
			
			// The listener is notified before the service call; notified stops the catch from
			// sending a second message 4 if addExt or netFinish throws.
			handler.sendMessage(handler.obtainMessage(4, mSize, 0));
			notified = true;
			
			//在service保留一份信息
			if (mTrafficService != null){
				mTrafficService.addExt(discList);
			}
			
			if (flowCount != null)
				flowCount.netFinish(url + "/traffic/traffic?type=1");
		}catch(Exception e){
			e.printStackTrace();
			if(!notified)
				handler.sendEmptyMessage(4);
			if(flowCount != null)
				flowCount.netFinish(url + "/traffic/traffic?type=1");
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, returning false lets touches fall through to the map below; when enabled,
		// every touch is consumed.
		super.onTouchEvent(event);
		if(!mbEnabled)
			return false;
		
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up(x, y);
			invalidate();
			break;
		}
		return true;
	}
	
	public void setDataListener(DataListener listener){
		mDataListener = listener;
	}
	
	/**
	 * Loops because read may return fewer bytes than asked for, and throws EOFException if the
	 * stream ends early. The initial capacity is capped at 8192 bytes.
	 */
	private static byte[] readBytes(DataInputStream in, int size) throws IOException {
		if (size < 0)
			throw new IOException("invalid size: " + size);
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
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
	
	/**
	 * Draws a drawable at its intrinsic size, using ARGB_4444 if it has any transparency and
	 * RGB_565 otherwise.
	 */
	private Bitmap getBitmap(Context context, int drawableId) { //获取图形
		Drawable d = context.getResources().getDrawable(drawableId);
		Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
				d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(b);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		d.draw(canvas);
		return b;
	}
	
	/**
	 * Makes a transparent bitmap with a blurred filled oval over its middle half. Example: a 24-px
	 * icon gets an oval from 6 to 18 with a blur radius of 6.
	 */
	private Bitmap getIcon(int w, int h, int color){
		Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		res.eraseColor(0);
		
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(color);
		
	
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setMaskFilter(new BlurMaskFilter(w/4 , BlurMaskFilter.Blur.NORMAL));
		
		Canvas mCanvas = new Canvas(res);
		mCanvas.drawOval(new RectF(w/4, h/4, w*3/4, h*3/4), mPaint);
		
		return res;
	}
}
