/*
 * Renders the map through the native M3DEngine on the GL thread and keeps the engine in step with
 * a MapController. Layers and data-loaded listeners are held in synchronized lists.
 * onSurfaceCreated loads the data, textures and map state, then notifies layers and listeners.
 * onDrawFrame calls layer hooks around each engine frame. It keeps requesting frames while the
 * engine or animation reports activity, and fills queued snapshot bitmaps once a frame is stable.
 * A Handler later finishes and returns those bitmaps. MapController status callbacks push centre,
 * rotation and zoom changes into the engine.
 */
package com.evleria.m3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.mapex.MapController;
import com.evleria.maplet.mapex.MapRotator;
import com.evleria.maplet.mapex.MapZoomer;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** 
 * 地图渲染类, 将地图绘制到 M3DSurface 上<br>
 * 负责加载 M3D 引擎的数据, 并在数据加载完成后触发 M3DSurface 的图层准备.<br>
 * <br>
 * 此类有一个 DataLoadingListener的回调结构, 用于在数据加载完成后进行回调<br>
 * 另外还可注册M3DLayer的回调结构进行地图渲染
 */
public class M3DRenderer implements GLSurfaceView.Renderer, MapController.MapStatusListener{

	/**
	 *	数据加载完成的回调类
	 */
	interface DataLoadingListener{
		void onDataLoaded();
	};

	private List<M3DSurface.M3DLayer> lisList = new ArrayList<M3DSurface.M3DLayer>();	// 渲染回调类
	private List<DataLoadingListener> dataLisList = new ArrayList<DataLoadingListener>();// 数据加载完成通知回调队列
	private M3DSurface surface;	// gl界面
	private String datadir;		// 数据包地址
	
	private M3DController m_3DCtrl;		// 3D角度控制
	private MapController m_MapCtrl;	// 地图基本控制类
	private MapRotator    m_Rotator;	// 地图旋转
	private MapZoomer     m_Zoomer;		// 地图缩放
	private MapCoordinate m_Focus;		// 地图焦点信息

	/**
	 * 地图渲染类构造函数<br>
	 * 渲染类获取地图基本信息并注册相应参数的回调函数
	 * @param surf - gl界面
	 * @param cont - 角度控制
	 * @param mapController - 基本控制类
	 * @param dir - 数据包地址
	 */
	public M3DRenderer(M3DSurface surf,M3DController cont,MapController mapController, String dir){

		datadir = dir;
		
		surface = surf;
		m_3DCtrl = cont;
		m_MapCtrl = mapController;
		// A reference is kept, not a copy, so onMapStatusChanged always reads the controller's
		// current focus when it syncs the engine centre.
		m_Focus = mapController.getCenterRef();
		m_Zoomer = mapController.getZoomer();
		m_Rotator = mapController.getRotator();

		// 注册地图状态变化的回调控制
		m_MapCtrl.registerStatusListener(this, 31);
	}

	/**
	 * 添加数据加载完成的回调函数
	 * @param lis - 回调函数
	 */
	public void addDataLoadingListener(DataLoadingListener lis){
		synchronized (this.dataLisList) {
			if ( !this.dataLisList.contains(lis)){
				this.dataLisList.add(lis);
			}
		}
	}
	
	/**
	 * 删除数据加载完成的回调函数
	 * @param lis - 回调函数
	 */
	public void removeDataLoadingListener(DataLoadingListener lis){
		synchronized (this.dataLisList) {
			this.dataLisList.remove(lis);
		}
	}

	/**
	 * 添加渲染回调<br>
	 * 回调类在相应方法中进行渲染的前后处理
	 * @param lis - 回调函数
	 */
	public void addM3DLayer(M3DSurface.M3DLayer lis){
		
		synchronized (this.lisList) {
			
			if ( !this.lisList.contains(lis)){
				this.lisList.add(lis);
			}
		}
	}

	/**
	 * 删除渲染回调
	 * @param lis - 回调函数
	 */
	public void removeM3DLayer(M3DSurface.M3DLayer lis){
		synchronized (this.lisList) {
			this.lisList.remove(lis);
		}
	}
	
	/**
	 * 快照消息队列<br>
	 * 需要截屏处理的消息在此缓存, 并在引擎绘图完成后通过句柄进行截屏
	 */
	private List<Message> snapShotMsgList = new ArrayList<Message>();
	
	private int mBGTex;
	private int mSkyTex1;
	private int mSkyTex2;
	/**
	 * Only stores resource ids; they are read in onSurfaceCreated, so they must be set before the
	 * GL surface is created to take effect, and an id of 0 means no texture.
	 */
	public void setMapBGTex(int bgid, int skyid1, int skyid2){
		mBGTex = bgid;
		mSkyTex1 = skyid1;
		mSkyTex2 = skyid2;
	}
	
	/**
	 * 引擎渲染<br>
	 * 分别通知渲染回调类渲染前处理和后处理, 并进行地图本身的渲染
	 */
	@Override
	public void onDrawFrame(GL10 gl) {

		// 触发渲染前处理回调
		synchronized (this.lisList) {
			for(M3DSurface.M3DLayer lis:lisList){
				lis.beforeRender(gl);
			}
		}
		
		// 调用 M3D 引擎绘制接口
		int ret = M3DEngine.render(1, m_3DCtrl.ex, m_3DCtrl.ey, m_3DCtrl.ez, m_3DCtrl.lx, m_3DCtrl.ly, m_3DCtrl.lz);

		// 按需强制绘制
		if ( this.m_MapCtrl.stepAnimation() ){
			ret = 1;
		}

		boolean snapable;
		// Snapshots are only taken on a frame where neither the engine nor the animation asked for
		// another, so the captured image is not mid-transition.
		if ( ret !=0 ){
			surface.requestRender();
			snapable = false;
		}else{
			snapable = true;
		}

		// 触发后续处理回调
		synchronized (this.lisList) {
			for(M3DSurface.M3DLayer lis:lisList){
				lis.onRender(gl,ret);
			}
		}
		
		// Reading the frame buffer here, before the frame is swapped, gives the image just drawn;
		// each pending message is read once and marked, then the handler is woken to return it.
		if ( snapable ){ // 地图稳定下来了, 开始截屏
			synchronized (this.snapShotMsgList) {
				if ( this.snapShotMsgList.size() != 0 ){ // 存在截屏请求
					for(Message msg:snapShotMsgList){
						if ( msg.arg1 != 1 ){ // 当前请求未做过截屏
							Bitmap bmp = (Bitmap)msg.obj;
							takeSnapShot(gl,bmp);
							msg.arg1 = 1;
						}
					}
					handler.sendEmptyMessage(0);
				}
			}
		}

		// Triggers the view's onDraw so the canvas-drawn labels, icons and overlays follow the new
		// GL frame.
		surface.postInvalidate();
	}
	
	// 读取 GL 帧缓冲到 bitmap, 交换红蓝通道并上下翻转
	private void takeSnapShot(GL10 gl, Bitmap bitmap){

		// Reads a w×h block from the bottom-left of the frame buffer, so the bitmap size decides
		// how much of the surface is captured.
		int x = 0, y = 0, w, h;
		if ( bitmap != null ){

			bitmap.eraseColor(Color.BLACK);
			
			w = bitmap.getWidth();
			h = bitmap.getHeight();

			int bufSize = w*h;
			int pixelsBuffer[] = new int[bufSize];
			int bt[] = new int[w*h];

			IntBuffer pixelBuffer = IntBuffer.wrap(pixelsBuffer);
			pixelBuffer.position(0);

			gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
			int pix, pb, pr, pg;

			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					// glReadPixels with RGBA bytes gives ints whose bits 0-7 and 16-23 are in the
					// opposite positions to Bitmap's ARGB ints, so those two bytes are swapped
					// while alpha and green stay put.
					pix = pixelsBuffer[i * w + j];
					pb = (pix >> 16) & 0xff;
					pr = (pix << 16) & 0xff0000;
					pg = pix & ~0xff00ff;	// 保留 alpha 和绿色通道
					pix  = pg | pr | pb;
					// GL rows run bottom-up and Bitmap rows top-down; source row i goes to row
					// h-i-1, e.g. with h=480 row 0 lands on row 479.
					bt[(h - i - 1) * w + j] = pix;
				}
			}
			bitmap.setPixels(bt, 0, w, x, y, w, h);
		}
	}
	
	/**
	 * 截屏消息的缓存, 地图稳定后统一处理
	 * @param msg
	 */
	public void snapShot(Message msg){
		if ( msg != null ){
			
			synchronized (this.snapShotMsgList) {
				if ( !this.snapShotMsgList.contains(msg) ){
					this.snapShotMsgList.add(msg);
				}
			}
		}
	}
	
	/**
	 * 截屏处理句柄<br>
	 * 将截屏的bmp对象用消息传回请求处
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			synchronized (snapShotMsgList) {

				if ( snapShotMsgList.size() != 0 ){
					
					Canvas canvas = new Canvas();
					Message bmpMsg;
					// Walking backwards while removing takes out every captured message in one pass.
					for (int i = snapShotMsgList.size() -1 ; i >=0 ; i --){
						if ( snapShotMsgList.get(i).arg1 != 1 ){
							continue;
						}
						bmpMsg = snapShotMsgList.remove(i);
						if ( bmpMsg !=null && bmpMsg.obj != null ){
							canvas.setBitmap((Bitmap)bmpMsg.obj);
							// Draws the view's 2D layers and overlays over the captured GL image,
							// so the returned bitmap matches what the user sees.
							surface.onDraw(canvas);
							try{
								// The message goes back to its own target Handler with the
								// finished bitmap; any exception from sending is dropped.
								bmpMsg.sendToTarget();
							}catch (Exception e) {  
							}
						}
					}
				}
			}
		}
	};

	/**
	 * 引擎界面变化<br>
	 * 先进行 M3D 的地图界面重置, 再通知渲染回调进行后续处理
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		// 调用 M3D 引擎改变界面接口
		M3DEngine.resize(width, height, 30, 5.0f, 5000.0f);
		
		// 通知渲染回调界面变化
		synchronized (this.lisList) {
			for(M3DSurface.M3DLayer lis:lisList){
				lis.onSurfaceChanged(gl, width, height);
			}
		}
		// 调用 M3D 角度类初始化
		this.m_3DCtrl.onSizeChanged(width, height, 0, 0);
	}

	/**
	 * M3D 引擎初始化<br>
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		// 1. 加载基本数据包
		if ( M3DEngine.load(this.datadir) ){
			// Re-applies the current map mode after a successful load so the freshly loaded engine
			// matches the view.
			surface.setMapMode(surface.getMapMode());
		}
		
		// 2. 设置背景纹理
		
		// 设置引擎背景删格
		if ( mBGTex != 0 && M3DEngine.getResStat(2) == 0 ){
			// Each texture is pushed only when an id was set and the engine reports that slot (2,
			// 3 or 4) as unset. The bitmap is recycled right after it is handed over.
			Bitmap bgBitmap = getBitmap(mBGTex);
			if ( bgBitmap != null ){
				M3DEngine.setRes(2, bgBitmap);
				bgBitmap.recycle();
			}	
		}
		
		// 设置天空纹理 1
		if ( mSkyTex1 != 0 && M3DEngine.getResStat(3) == 0 ){
			Bitmap skyBitmap1 = getBitmap(mSkyTex1);
			if ( skyBitmap1 != null ){
				M3DEngine.setRes(3,skyBitmap1);
				skyBitmap1.recycle();
			}	
		}
		
		// 设置天空纹理 2
		if ( mSkyTex2 != 0 && M3DEngine.getResStat(4) == 0 ){
			Bitmap skyBitmap2 = getBitmap(mSkyTex2);
			if ( skyBitmap2 != null ){
				M3DEngine.setRes(4,skyBitmap2);
				skyBitmap2.recycle();
			}	
		}
		
		// 3. 引擎缩放
		M3DEngine.scale(0.05f, 0.05f, 0.05f);
		// 4. 引擎绘制选项 (地图模式 2 下不开启选项 9)
		if ( 2 != this.surface.getMapMode() ){
			M3DEngine.glmEnable(9);
		}
		M3DEngine.glmDisable(4);
		// 5. 同步地图中心点
		M3DEngine.setCenter(m_Focus.x, m_Focus.y);
		// 6. 同步zoom等级
		M3DEngine.setzoomval((int)m_Zoomer.getZoomVal());
		// 7. 同步角度
		if ( this.m_Rotator.getAngle() == 0 ){
			M3DEngine.closeRotate();
		}else{
			M3DEngine.rotate(-m_Rotator.getAngle());
		}
		
		// 通知渲染回调类, 渲染准备
		synchronized (this.lisList) {
			for(M3DSurface.M3DLayer lis:lisList){
				lis.onRenderReady(gl);
			}
		}
		
		// 触发数据加载完成的回调
		synchronized (this.dataLisList) {
			for(DataLoadingListener lis:dataLisList){
				lis.onDataLoaded();
			}
		}
	}
	
	/**
	 * 接受同步消息
	 */
	@Override
	public void onMapStatusChanged(int type, int value) {
		// Type values 1, 2 and 4 select centre, rotation and zoom; any other type is ignored.
		switch (type) {
		case 1:
			// 同步地图中心点
			M3DEngine.setCenter(m_Focus.x, m_Focus.y);
			break;
		case 2:
			// 同步角度
			if ( this.m_Rotator.getAngle() == 0 ){
				M3DEngine.closeRotate();
			}else{
				M3DEngine.rotate(-m_Rotator.getAngle());
			}
			break;
		case 4:
			// 同步zoom等级
			M3DEngine.setzoomval((int)m_Zoomer.getZoomVal());
			break;
		}
	}

	/**
	 * Rasterises a drawable resource at its intrinsic size, so the drawable must report a positive
	 * width and height. It uses ARGB_4444 when not opaque and RGB_565 when opaque.
	 */
	private Bitmap getBitmap(int resid){
		Drawable drawable = surface.getContext().getResources().getDrawable(resid);
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),  
				drawable.getIntrinsicHeight(),  
				drawable.getOpacity() != PixelFormat.OPAQUE ?  
						Bitmap.Config.ARGB_4444: Bitmap.Config.RGB_565);  
		Canvas canvas = new Canvas(bitmap);  
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  
		drawable.draw(canvas);  

		return bitmap;
	}
}
