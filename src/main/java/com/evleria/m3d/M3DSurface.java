/*
 * Provides the GLSurfaceView that shows the 3D map. It builds the controllers, renderer and layers
 * and makes them work together. The constructor creates a MapController and the M3DRenderer, which
 * reads that controller's state. It then registers the background and label layers as GL layers
 * and itself as the renderer's data-loaded listener. Canvas drawing in onDraw layers labels, user
 * icons and prioritised overlays over the GL frame. Public methods forward points, lines, traffic,
 * night mode, map mode and route framing to the user-point layer, label layer, controllers or
 * engine. Night mode and traffic are kept in fields so they can be re-applied after the engine
 * reloads.
 */
package com.evleria.m3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.view.MotionEvent;

import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.MapEnvelope;
import com.evleria.maplet.MapWindow;
import com.evleria.maplet.Overlay;
import com.evleria.maplet.OverlayBundle;
import com.evleria.maplet.mapex.MapController;
import com.evleria.maplet.mapex.MapPointEx;
import com.evleria.maplet.mapex.MapZoomer;
import com.evleria.maplet.mapex.ScrCoordinate;
import com.evleria.maplet.trafinfo.TrafInfoMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class M3DSurface extends M3DGLSurface implements M3DRenderer.DataLoadingListener{


	/**
	 *	<b>M3D layer</b> 图层绘制回调结构,<br>
	 *	图层的渲染需要通过渲染类触发回调之后才会绘制
	 */
	public interface M3DLayer {
		public void onRenderReady(GL10 gl);
		public void beforeRender(GL10 gl);
		public void onRender(GL10 gl, int ret);
		public void onSurfaceChanged(GL10 gl, int width, int height);
		public void onRemoveFromSurface();
	}

	/**
	 *	<b>地图 POI 点的单击</b>事件回调结构
	 */
	public interface POITapedListener {
		public void onPOITaped(MapPointEx pointInfo);
	}

	/**
	 *	<b> POI 点的长按事件 </b>事件回调结构
	 */
	public interface LongPressListener {
		public void onLongPress(MapPointEx pointInfo, MapCoordinate lonlat, ScrCoordinate screen);
	}
	
	/**
	 *	<b> 地图手势 </b>事件回调结构
	 */
	public interface MapTouchEventListener{
		public void onMapTouchEvent(MotionEvent event);
	}
	

	private M3DRenderer m_Renderer;
	private DrivePlineOverlay m_drvOverlay = null;
	private MapBGLayer mapbg;
	private M3DIcons icomMgr;
	
	private boolean bNightMode;
	private String datadir;

	
	/**
	 * 导航线路显示范围的宽高比例因子
	 */
	private static int MAPFACTORX = 4;
	private static int MAPFACTORY = 5;

	private MapWindow m_MapWindow;	// 地图界面属性,在 onSizeChanged 中进行设置
	private boolean mIsTrafficOn;

	/**
	 * 构造函数 <br> 
	 * 构造函数执行完成后,已经具备了 <b>M3D图层</b> 和 <b>POI图层</b> 的加载
	 * 
	 * @param context - 绘图的上下文,最终由 GLSurfaceView 使用
	 * @param mapView - 地图主类, 可能包含其它的 UI 控件<br>
	 * @param dir     - 资源文件夹, 图层加载必须指定路径<br>
	 * <br>
	 * @param cenlon  - 地图中心点经度<br>
	 * @param cenlat  - 地图中心点纬度<br>
	 * @param zoomval - 地图zoom值<br>
	 */
	public M3DSurface(Context context, HelloMap mapView, String dir, int cenlon, int cenlat, int zoomval) {
		super(context);

		datadir = dir;
		this.mapView = mapView;
		
		m_MapWindow = new MapWindow();
		m_3DCtrl = new M3DController();		// 角度控制控制类
		// The controller must exist before the renderer, which reads its centre, zoom and rotator
		// and registers for its status changes in its own constructor.
		m_MapCtrl = new MapController(cenlon, cenlat, zoomval, dir, this.m_MapWindow, this, m_3DCtrl);
		m_Renderer = new M3DRenderer(this, this.m_3DCtrl, m_MapCtrl, dir);	
		m_Proj = m_MapCtrl.getProjection();	// 拿到一个地图投影信息的引用
		setRenderer(m_Renderer);
		// GLSurfaceView requires setRenderMode after setRenderer; in this mode a frame is drawn
		// only on request, and the renderer asks for more while it is busy.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// An icon directory named theme/.poiicon is preferred whenever it exists; otherwise
		// theme/poiicon is used. resetTheme applies the same rule.
		File tempFile =new File(dir+"theme/.poiicon");
		 if(tempFile.exists()){
	     	 icomMgr = new M3DIcons(context,dir+"theme/.poiicon/icon");
		 }
		 else{
			 icomMgr = new M3DIcons(context,dir+"theme/poiicon/icon");
		 }
		 
		labelContext = new M3DLabelLayer(context, this, icomMgr);							// 放到主图区协助绘图
		usrPointLayer = new M3DUsrIcon(context, this, icomMgr); // 自定义图层
		mapbg = new MapBGLayer(this);					// 背景图层

		// Layer callbacks run in registration order, so the background's hooks always run before
		// the label layer's in each frame.
		m_Renderer.addM3DLayer(mapbg);			// 添加背景图层绘制回调结构
		m_Renderer.addM3DLayer(labelContext);	// 添加一个经纬度图层绘制回调结构
		bNightMode = false;
		
		m_Renderer.addDataLoadingListener(this);
		
		overlayBundle = new OverlayBundle();
		this.m_drvOverlay = new DrivePlineOverlay(context, this);
		// Routing the drive-line overlay through addOverlay places it by its priority from the
		// start.
		addOverlay(m_drvOverlay);
		
		// Without this the view would skip onDraw, and none of the canvas layers would show.
		setWillNotDraw(false);
	}
	
	/**
	 * 界面绘制<br> 
	 * 
	 * 先绘制 <b>标签图层</b> 再绘制 <b>图标图层</b> 最后绘制 <b>Overlay图层</b>
	 */
	@Override
	public void onDraw(Canvas canvas) {

		// 触发 标签图层 的渲染绘制
		labelContext.onDraw(canvas);
		
		// 触发 图标图层 的渲染绘制
		if ( 2 != m_iMapMode){
			usrPointLayer.onDraw(canvas);
		}
		
		if ( this.mapView != null ){
			this.mapView.onLayout(true, 0, 0, 0, 0);
		}
		
		//绘制 Overlay 的信息
		 if (overlayBundle.draw(canvas, mapView, getDrawingTime())) {
	            invalidate();
	     }
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The map window is updated in place; the MapController received this same object at
		// construction. For example, a 1080×1920 view gives the focus (540, 960).
		super.onSizeChanged(w, h, oldw, oldh);
		// 同步元地图窗口信息,给图层类提供绘制区域信息
		this.m_MapWindow.m_iStartX = 0;
		this.m_MapWindow.m_iStartY = 0;
		this.m_MapWindow.m_iWindowWidth = w;
		this.m_MapWindow.m_iWindowHeight = h;
		this.m_MapWindow.m_iFocusX = w / 2;
		this.m_MapWindow.m_iFocusY = h / 2;
	}
	
	public void setMapBGTex(int bgid, int skyid1, int skyid2){
		m_Renderer.setMapBGTex(bgid, skyid1, skyid2);
	}
	public void snapShot(Message msg){
		m_Renderer.snapShot(msg);
	}

	@Override
	public void finalize() {
		// Each layer is unregistered from the renderer before it is finalized, so the GL thread
		// cannot call it afterwards.
		if (mapbg != null) {
			m_Renderer.removeM3DLayer(mapbg);
			mapbg.finalize();
		}

		if (labelContext != null) {
			m_Renderer.removeM3DLayer(labelContext);
			labelContext.finalize();
		}
	}

	public MapController getController() {
		return m_MapCtrl;
	}

	public void addM3DLayer(M3DLayer lis) {
		m_Renderer.addM3DLayer(lis);
	}

	/**
	 * Unregistering comes first, then the layer is told it was removed; lis must not be null.
	 */
	public void removeM3DLayer(M3DLayer lis) {
		m_Renderer.removeM3DLayer(lis);
		lis.onRemoveFromSurface();
	}

	public void addPOITapedListener(POITapedListener lis) {
		if (!this.POITapedListenerList.contains(lis)) {
			this.POITapedListenerList.add(lis);
		}
	}

	public void addLongPressListener(LongPressListener lis) {
		if (!this.LongPressListenerList.contains(lis)) {
			this.LongPressListenerList.add(lis);
		}
	}
	
	public void addTouchEventListener(MapTouchEventListener lis){
		if (!this.TouchEventListenerList.contains(lis)) {
			this.TouchEventListenerList.add(lis);
		}
	}

	public void removePOITapedListener(POITapedListener lis) {
		this.POITapedListenerList.remove(lis);
	}

	public void removeLongPressListener(LongPressListener lis) {

		this.LongPressListenerList.remove(lis);
	}
	
	public void removeTouchEventListener(MapTouchEventListener lis){
		this.TouchEventListenerList.remove(lis);
	}

	/**
	 *	设置和取消路况状态
	 */
	public void setTrafInfoStat(boolean stat, TrafInfoMgr tiMgr) {
		if (stat) {
			if ( M3DEngine.isTrafficOn() == 0){	// 开启路况
				M3DEngine.setTraffic(1);
			}
            mIsTrafficOn = true;
			M3DEngine.invalidateTilesLayer(0);
		} else {
			if ( M3DEngine.isTrafficOn() == 1){	// 关闭路况
				M3DEngine.setTraffic(0);
			}
            mIsTrafficOn = false;
			M3DEngine.invalidateTilesLayer(0);
		}
	}

	public boolean getTrafInfoStat() {
		return mIsTrafficOn;		
	}

	/**
	 * Refreshes engine line traffic status and redraws tile layer 0.
	 */
	public void onTrafInfoUpdated() {
		M3DEngine.updatePlinesTrafStat();	
		M3DEngine.invalidateTilesLayer(0);
	}
	
	public void resetTheme(){
		if ( this.icomMgr != null ){
			File tempFile =new File(datadir+"theme/.poiicon");
			if(tempFile.exists()){
				this.icomMgr.reset(datadir + "theme/" + ".poiicon/icon");
			}else{
				this.icomMgr.reset(datadir + "theme/" + "poiicon/icon");
			}
		}
		if ( this.labelContext != null ){
			this.labelContext.reset();
		}
	}
	

	/**
	 * Does nothing when the mode is unchanged; on a change the engine and background switch
	 * together and labels are reset so they pick up the new style.
	 */
	public void setNightMode(boolean flag) {

		if (this.bNightMode != flag) {

			this.bNightMode = flag;

			if (this.bNightMode) { // 夜间模式
				M3DEngine.setNightMode(1);
				this.mapbg.setNightMode(true);
			} else { // 正常模式
				M3DEngine.setNightMode(0);
				this.mapbg.setNightMode(false);
			}
			
			labelContext.reset();
		}
	}

	public boolean isNightMode() {
		return this.bNightMode;
	}

	@Override
	public void onDataLoaded() {
		if (this.bNightMode) { // 夜间模式
			M3DEngine.setNightMode(1);
		} else {  // 正常模式
			M3DEngine.setNightMode(0);
		}

		if ( mIsTrafficOn) {
			M3DEngine.setTraffic(1);
		} else {
			M3DEngine.setTraffic(0);
		}

	}

	// 添加M3D点
	public int addPoint(int lon, int lat, short ele, int mposid, String disc, int modid) {
		return usrPointLayer.addPoint(lon, lat, ele, mposid, disc, modid);
	}

	// 添加M3D点
	public int addPoint(int lon, int lat, short ele, int mposid, String disc, Drawable drawable) {
		return usrPointLayer.addPoint(lon, lat, ele, mposid, disc, drawable);
	}

	// 添加M3D点, 导航车模
	public int addDrivePoint(int lon, int lat, short ele, int mposid, String disc, int modid) {
		return usrPointLayer.addDrivePoint(lon, lat, ele, mposid, disc, modid);
	}

	// 更新M3D点的经纬度
	public int updatePointXY(int nID, int ilon, int ilat, short ele) {
		return usrPointLayer.updatePointXY(nID, ilon, ilat, ele);
	}

	// 更新M3D点的图标
	public int updatePointIcon(int nID, int newtype) {
		return usrPointLayer.updatePointIcon(nID, newtype);
	}

	// 更新M3D点的图片
	public int updatePointIcon(int nID, Drawable newicon) {
		return usrPointLayer.updatePointIcon(nID, newicon);
	}

	// 添加M3D线
	public int addPline(int[] ilon, int[] ilat, short[] ele, String disc, int colortype, boolean isSolid, int topcolor,
			int topwide, int botcolor, int botwide) {
		return usrPointLayer.addPline(ilon, ilat, ele, disc, colortype, isSolid, topcolor, topwide, botcolor, botwide);
	}

	// 添加M3D线
	public int addDrivePline(int[] ilon, int[] ilat, short[] ele, String disc, int colortype, boolean isSolid,
			int topcolor, int topwide, int botcolor, int botwide, int state, int mapid, int linkid) {
		return usrPointLayer.addDrivePline(ilon, ilat, ele, disc, colortype, isSolid, topcolor, topwide, botcolor, botwide, state, mapid, linkid);
	}

	// 删除全部M3D图标
	public void removeAllObjs() {
		M3DEngine.removeAllObjs();
		usrPointLayer.removeAllObjs();
	}

	// 删除M3D图标
	public void removeObj(int id) {
		// The user-point layer gets the first try; the engine removes the id only when that layer
		// reports it did not own it.
		if (!usrPointLayer.removeObj(id)) {
			M3DEngine.removeObj(id);
		}
	}

	public final List<Overlay> getOverlays() {
		return overlayBundle.getOverlays();
	}

	public boolean addOverlay(Overlay overlay) {
		List<Overlay> overlays = overlayBundle.getOverlays();
		// Keeps overlays sorted by ascending priority ordinal; the new one goes before the first
		// with an equal or higher ordinal. For example, ordinals [0,1,1,3] plus 1 gives
		// [0,1(new),1,1,3]. Returns false if the list is null or already holds the overlay.
		if (overlays != null && !overlays.contains(overlay)) {
			boolean needAdd = true;
			for (int i = 0; i < overlays.size(); ++i) {
				if (overlay.getPriorityLevel().ordinal() > overlays.get(i)
						.getPriorityLevel().ordinal()) {
					continue;
				}

				overlays.add(i, overlay);
				needAdd = false;
				break;
			}
			if (needAdd) {
				overlays.add(overlay);
			}
			return true;
		}
		return false;

	}

	public boolean removeOverlay(Overlay overlay) {
		return overlayBundle.getOverlays().remove(overlay);
	}

	public ArrayList<MapPointEx> getPointList(int pixelX, int pexilY) {
		
		// Hits from user icons and labels are merged, then sorted with the nearest first, by the
		// sum of the absolute differences between each point's m_pLonLatx/m_pLonLaty and the given
		// pixel values.
		ArrayList<MapPointEx> res = new ArrayList<MapPointEx>(usrPointLayer.getPointList(pixelX, pexilY));
		
		// 单击是判断 当前点击是否在文字点击的区域
		res.addAll(labelContext.getPointList(pixelX, pexilY));

		Collections.sort(res, new MapPointExComparorLL(pixelX, pexilY));
		return res;
	}

	public void setLabelSizeScale(float scale) {

		labelContext.setLabelSizeScale(scale);
	}

	public void setMapMode(int mapmode) {
		//如果不是同一种地图模式，就做地图模式切换处理
		if ( m_iMapMode != mapmode ){
			if(labelContext != null){
				labelContext.setMapMode(mapmode);
			}
			this.m_iMapMode = mapmode;
			this.m_MapCtrl.setMapMode(mapmode);
			this.m_3DCtrl.setMapMode(mapmode);
			this.m_drvOverlay.setMapMode(mapmode);
			M3DEngine.setMapMode(mapmode);
			M3DEngine.resetTilesLayer(0);
		}
	}

	public int getMapMode() {
		// The label layer's mode wins when present; the engine is asked only when there is no
		// label layer.
		return labelContext != null ? labelContext.getMapMode() : M3DEngine.getMapMode();
	}
	
	public DrivePlineOverlay getDrivePlineOverlay() {
		return m_drvOverlay;
	}

	/**
	 * Frames the drive route. It widens the route box to a balanced aspect, adds margin and adds
	 * height for camera tilt. It then zooms to the whole route if the resulting zoom is small
	 * enough, else centres on the route start at the maximum drive zoom.
	 */
	public void incDriveLine() {
		// 根据当前线路的目标
		MapEnvelope env = m_drvOverlay.getRouteEnv();
		if (env != null) {

			// 当前线路的经纬度范围
			int dlon = env.m_iEndLon - env.m_iStartLon;
			int dlat = env.m_iEndLat - env.m_iStartLat;

			// 缩放中心点
			int cenlon = (env.m_iEndLon + env.m_iStartLon) / 2;
			int cenlat = (env.m_iEndLat + env.m_iStartLat) / 2;

			// 确保路径横向的范围足够, 能够方便察看地图
			if (dlat < MAPFACTORX * dlon / MAPFACTORY ) {
				dlat = MAPFACTORX * dlon / MAPFACTORY;
			}
			if (dlon <  MAPFACTORX * dlat / MAPFACTORY  ) {
				dlon = MAPFACTORX * dlat / MAPFACTORY;
			}

			// 更大的状态正好能看到完整的线路
			dlon = dlon * 10 / 9;
			dlat = dlat * 5 / 4;

			// 确保地图缩放到3D状态时候依然能够显示全部的线路
			float DAngle = this.m_3DCtrl.getAngle();
			if ( DAngle < 90 ){
				// A tilt of 30° adds 10000*sin 30° = 5000, giving 15000; the compound assignment
				// truncates the double back to int. A tilt of 90° or more adds nothing.
				dlat += dlat * Math.sin(DAngle*Math.PI/180);
			}

			if (dlon > 0 && dlat > 0) {
				
				// 缩放级别
				int dLat = Math.max(dlon, dlat);
				int window = Math.max(m_MapWindow.m_iWindowWidth, this.m_MapWindow.m_iWindowHeight);
 				// Integer division: with dLat 15000 and a 1920-pixel window, 15000/1920 = 7, and
 				// 7/3 gives zoom 2.
 				int routeZoom = dLat/window/3;
				
 				// 线路范围足够小时缩放到整条线路
				if ( routeZoom <= MapZoomer.MAXDRVMODEZOOM ){
					// 计算中心点
					MapCoordinate coord = new MapCoordinate(cenlon, cenlat);
					// 停止上一次动画, 不回调
					m_MapCtrl.stopAnimation(15, false);
					// 同步地图参数
					m_MapCtrl.setCenter(coord.x, coord.y);
					m_MapCtrl.setZoomVal(routeZoom);
				}else{
					// 否则以起点为中心
					int[] lonlat = new int[2];
					m_drvOverlay.getStartPoint(lonlat);
					// 设置中心点
					MapCoordinate coord = null ;
					// The start point from the overlay is used only when both coordinates are
					// nonzero; otherwise the envelope's start corner is used.
					if ( lonlat[0] != 0 && lonlat[1] != 0){
						coord = new MapCoordinate(lonlat[0], lonlat[1]);
					}else{
						coord = new MapCoordinate(env.m_iStartLon, env.m_iStartLat);
					}						
					// 停止上一次动画, 不回调
					m_MapCtrl.stopAnimation(15, false);
					// 同步地图参数
					m_MapCtrl.setCenter(coord.x, coord.y);
					m_MapCtrl.setZoomVal(MapZoomer.MAXDRVMODEZOOM);

				}
			}
		}
	}

	/**
	 * Orders points by the sum of absolute differences from the stored pair, nearest first; the
	 * result is negative when object1 is closer.
	 */
	private class MapPointExComparorLL implements Comparator<MapPointEx> {

		int lon;
		int lat;

		public MapPointExComparorLL(int lon, int lat) {
			this.lon = lon;
			this.lat = lat;
		}

		public int compare(MapPointEx object1, MapPointEx object2) {

			return Math.abs(object1.m_pLonLatx - lon) + Math.abs(object1.m_pLonLaty - lat)
					- Math.abs(object2.m_pLonLatx - lon) - Math.abs(object2.m_pLonLaty - lat);

		}
	}
	
	@Override
	public void onResume() {
	}
	
	@Override
	public void onPause() {
	}
}
