/*
 * Wraps a 3D map surface in a ViewGroup and forwards most calls to it, to its MapController, and
 * to a TrafInfoMgr, a PathFinder and a Maper3Server. All of them are built in the constructor
 * around one data directory read from the default shared preferences. Besides the surface, the
 * group lays out a progress bar and any other child that has MapLayoutParams, either at fixed
 * screen coordinates or at the screen projection of a longitude/latitude. Data version, censor
 * code and ISBN come from the server when it has them, otherwise from a nav file read once at
 * construction. ExitMap nulls the surface, so it must be the last call; methods that reach
 * m_MapEngine without a null check throw NullPointerException after it.
 */
package com.evleria.maplet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evleria.m3d.M3DEngine;
import com.evleria.m3d.M3DSurface;
import com.evleria.maplet.AdmEngine.MapCityData;
import com.evleria.maplet.maper3.Maper3Server;
import com.evleria.maplet.mapex.MapController;
import com.evleria.maplet.mapex.MapLayoutParams;
import com.evleria.maplet.mapex.ScrCoordinate;
import com.evleria.maplet.path.BandObj;
import com.evleria.maplet.path.PathFinder;
import com.evleria.maplet.trafinfo.Agent;
import com.evleria.maplet.trafinfo.TrafInfoMgr;
import com.evleria.maplet.trafinfo.TrafInfoMgr4;
import com.evleria.tools.ArrayList;
import com.evleria.tools.ByteBuffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class HelloMap extends ViewGroup {
	private final static String c_SVN_STRING = "1123";
	private final static String c_Version = "6.33.0";
		
	
	/**
	 * Joins the fixed version, the engine's own version and c_SVN_STRING with dots, giving
	 * "6.33.0.<engine version>.1123".
	 */
	public static String getMapEngineVersion(){
		return c_Version+"."+M3DEngine.getVersion()+"."+c_SVN_STRING;
	}
	
	private M3DSurface m_MapEngine;
	private MapController m_MapControler;
	private ProgressBar m_ProgressBar;
	
	private PathFinder 		m_PathFinder;
	private TrafInfoMgr 	m_TrafInfoMgr;
	private Maper3Server    m_Maper3Server;
	/**
	 * Read from the preference "maper3datadir" (default "") and shared by the surface, traffic
	 * manager, path finder and server. initDataVersions appends "mapdata/evleria.nav" to it
	 * directly, so a non-empty value needs a trailing separator.
	 */
	private String 			m_DataDir;	
	private String m_DataVersion="";		//数据版本信息
	private String m_CensorCode="";			//审图号
	private String m_ISBNCode="";			//ISBN号	
	private int    m_FlowSizeRecord;		//记录从地图打开开始的从网络获取的流量
	
	/**
	 * The surface is created first because the controller, the server and every forwarding method
	 * depend on it. The progress bar is added as a second child and starts hidden.
	 * initDataVersions runs before the server lookup, so the file values are already set as
	 * fallbacks.
	 */
	public HelloMap(Context context, int lon, int lat, int zoomLevel) {
		super(context);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		m_DataDir = settings.getString("maper3datadir", "");
		m_MapEngine = new M3DSurface(context,this,m_DataDir,lon,lat,zoomLevel);
		addView(m_MapEngine, new MapLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0, 0,
				Gravity.LEFT | Gravity.TOP));

		m_MapControler = m_MapEngine.getController();
		
		m_TrafInfoMgr=TrafInfoMgr.getInstance(this, m_DataDir);
		m_PathFinder=new PathFinder(m_DataDir);
		
		m_ProgressBar = new ProgressBar(context);
		addView(m_ProgressBar, new MapLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0,
				Gravity.LEFT | Gravity.TOP));
		m_ProgressBar.setVisibility(View.INVISIBLE);

		initDataVersions();

		// getInstance may return null; the lifecycle, observer, flow and version methods check for
		// that, so the map still works without a server.
		m_Maper3Server=Maper3Server.getInstance(m_DataDir,context,this,m_MapEngine);
		if(m_Maper3Server != null)
		{
			// Baseline download count at construction; ExitMap subtracts it to log only the
			// traffic of this map instance.
			m_FlowSizeRecord = m_Maper3Server.getFlowDown();	
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 地图初始化/退出/更新等函数
	///////////////////////////////////////////////////////////////////////////////////////////////

	public void setProgressBarPos(int x, int y)
	{
		// Changes x and y in the existing MapLayoutParams in place. onLayout reads them, so the
		// bar moves at the next layout pass; this method does not request one itself.
		if(m_ProgressBar != null)
		{
			MapLayoutParams layoutParams =(MapLayoutParams)m_ProgressBar.getLayoutParams();
			if(layoutParams != null)
			{
				layoutParams.x = x;
				layoutParams.y = y;
			}	
		}
	}
	
	public void setRotaEnable(boolean enable){
		m_MapEngine.setRotaEnable(enable);
	}

	public void registerDataObserver(DataObserver obs)
	{
		if(m_Maper3Server!=null)
		    m_Maper3Server.registerDataObserver(obs);
	}
	
	public void unregisterDataObserver(DataObserver obs)
	{
		if(m_Maper3Server!=null)
		    m_Maper3Server.unregisterDataObserver(obs);
	}
	
	/**
	 * Unlike the observer and lifecycle methods, it has no null check and needs getInstance to
	 * have returned a server. The same holds for getCacheSize and setMapBaseUrl.
	 */
	public int getWebFlow()
	{
		return m_Maper3Server.getFlowDown();
	}

	public int getCacheSize()
	{
		return m_Maper3Server.getCacheSize();
	}
	
	/**
	 * 设置Map背景资源ID
	 * @param bgid
	 */
	public void setMapBackgroundTex(int bgid, int skyid1, int skyid2)
	{
		m_MapEngine.setMapBGTex(bgid, skyid1, skyid2);
	}
	
	/**
	 * Resumes the surface, then the traffic manager, then the server if there is one; onPause
	 * pauses them in the same order.
	 */
	public void onResume()
	{
		m_MapEngine.onResume();
		m_TrafInfoMgr.onResume();
		if(m_Maper3Server!=null)
			m_Maper3Server.onResume();
	}

	public void onPause()
	{
		m_MapEngine.onPause();
		m_TrafInfoMgr.onPause();
		if(m_Maper3Server!=null)
			m_Maper3Server.onPause();
	}
	
	/**
	 * Frees the path finder, closes traffic, finalizes the surface and then logs the traffic used
	 * since construction. For example, 2500 bytes gives "2.5KB" and 800 gives "800B". Values up to
	 * and including 1000 stay in bytes, and the KB figure divides by 1000, not 1024.
	 */
	public void ExitMap()
	{
		if(m_PathFinder!=null){
		    m_PathFinder.PathFinderFree();
		}
		
		if(m_TrafInfoMgr!=null){
			m_TrafInfoMgr.close();
		}
		
		if(m_MapEngine!=null){
			m_MapEngine.finalize();
		}
		// After this, Redraw, postInvalidate, MapGetDrawable, setMapMode, getMapMode and
		// MapIncDriveLine do nothing, or return 0, because they test m_MapEngine.
		m_MapEngine=null;
		
		if(m_Maper3Server != null)
		{
			int flowsize = m_Maper3Server.getFlowDown() - m_FlowSizeRecord;
			String flowlog = null;
			if(flowsize > 1000)
			{
				flowlog =  "::::::::>Map Flow Size = "+(float)flowsize/1000.0+"KB";
			}
			else
			{
				flowlog = "::::::::>Map Flow Size = "+flowsize+"B";
			}
			MapLog.AddMapFlowLog(flowlog);

			m_Maper3Server.close();
		}
		System.gc();
	}
	
	/**
	 * 重绘地图
	 */
	public void Redraw()
	{
		if(m_MapEngine!=null)
			m_MapEngine.requestRender();
	}
	
	/**
	 * Overrides the View method so that invalidating this group asks the GL surface for a new
	 * frame instead of the default invalidation.
	 */
	public void postInvalidate()
	{
		if(m_MapEngine!=null)
			m_MapEngine.requestRender();
	}
	
	public MapController getController()
	{
		return m_MapControler;
	}
	
	/**
	 * 地图旋转角度复位 
	 */
	public void reset(boolean useAnimate)
	{
		// Acts only when the map is rotated or the D-angle differs from 90. Without animation, it
		// stops the running animation, removes rotation and sets 90 at once. With animation, it
		// animates both values to 0 and 90 in one call.
		if (m_MapControler.getRotateAngle() != 0 || 90.0f != m_MapControler.getDAngle())
		{
			if(!useAnimate)
			{
				m_MapControler.stopAnimation(12, false);
				m_MapControler.closeRotate();
				m_MapControler.setDAngle(90);
			}
			else
			{
				m_MapControler.animateToNDAngle(0,90);
			}
		}
	}
	
	/**
	 * 获取光标（中心点）的屏幕位置，坐标左上角为(0,0)
	 * @return
	 */
	public ScrCoordinate getCursorPos(){
		ScrCoordinate res = new ScrCoordinate();
		// glToPixel packs screen x into the high 16 bits and y into the low 16 bits, each read
		// back as a signed short. For example, 0x00640032 gives (100, 50) and a low half of 0xFFF6
		// gives y = -10. Projecting GL point (0,0,0) yields the screen position of the map center.
		int sxy = M3DEngine.glToPixel(0, 0, 0);
		res.x =(short) (sxy>>16);
		res.y =(short) (sxy&0xFFFF);
		
		return res;
	}
	
	public void setLabelSizeScale(float scale)
	{
		m_MapEngine.setLabelSizeScale(scale);
	}
	
	public boolean isNightMode()
	{
		return m_MapEngine.isNightMode();
	}
	
	public void setNightMode(boolean flag){
		m_MapEngine.setNightMode(flag);
	}

	/**
	 * 地理坐标到屏幕坐标转换
	 * @param lonlatCoorIn
	 * @param scrCoorOut
	 * @return		true表示坐标有效 false表示无效
	 */
	public boolean LonLat2Screen(MapCoordinate lonlatCoorIn, ScrCoordinate scrCoorOut) {
		// Uses height 0.
		return LonLat2Screen(lonlatCoorIn.x,lonlatCoorIn.y,0,scrCoorOut);
	}
	
	/**
	 * 地理坐标到屏幕坐标转换
	 * @param lonIn
	 * @param latIn
	 * @param height
	 * @param scrCoorOut
	 * @return
	 */
	public boolean LonLat2Screen(int lonIn, int latIn,int height, ScrCoordinate scrCoorOut){
		// The cutoff row is where the engine projects GL point (0, 2*height, 0), clamped to 0.
		// Rows above it are rejected. With height 800 and cutoff 120, y = 100 or y = 900 returns
		// false (900 > 850), while y = 500 returns true. The output coordinates are written even
		// when false is returned.
		int sxy = M3DEngine.glToPixel(0, 2*getHeight(), 0);
		short sy =(short) (sxy&0xFFFF);
		int miny = Math.max(0, sy);
		
		sxy = M3DEngine.lonlatToPixel(lonIn, latIn, height);
		scrCoorOut.x =(short) (sxy>>16);
		scrCoorOut.y =(short) (sxy&0xFFFF);
		if (scrCoorOut.y < miny || scrCoorOut.y > getHeight()+50)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	/**
	 * 屏幕坐标到地理坐标转换
	 * @param scrCoorOut
	 * @param lonlatCoorIn_out
	 * @return		true 转换有效，false 无效
	 */
	public boolean Screen2LonLat(ScrCoordinate scrCoorOut, MapCoordinate  lonlatCoorIn_out){		
		// Uses the same cutoff row as LonLat2Screen but no 50-pixel margin below. The output is
		// written only when the point is inside the view and pixelToLonLat returns non-zero.
		int sxy = M3DEngine.glToPixel(0, 2*getHeight(), 0);
		short sy =(short) (sxy&0xFFFF);
		int miny = Math.max(0, sy);											

		if (scrCoorOut.x < 0 || scrCoorOut.x > getWidth())
		{
			return false;
		}
		else if (scrCoorOut.y < miny || scrCoorOut.y > getHeight())
		{
			return false;
		}
		else
		{
			int[] ilonlat = new int[2];
			int flagres=M3DEngine.pixelToLonLat(scrCoorOut.x,scrCoorOut.y,ilonlat);
			if(flagres != 0){
				lonlatCoorIn_out.x =ilonlat[0];
				lonlatCoorIn_out.y =ilonlat[1];
				return true;
			}
			else
				return false;
			

		}
	}
	
	/**
	 * 逆时针 旋转角度
	 * 旋转角度 以正北方向为基准 
	 */
	public boolean rotate(int angle)
	{
		// 仅在地图模式允许旋转时生效
		if ((m_MapEngine.getMapMode() & 2) != 0)
		{
			m_MapControler.stopAnimation(4, false);
			return m_MapControler.rotate(angle);
		}
		else
			return true;
	}
	
	/**
	 * 恢复正北方向
	 */
	public void closeRotate()
	{
		// Stops the same animation kind that rotate stops before clearing rotation.
		m_MapControler.stopAnimation(4, false);
		m_MapControler.closeRotate();
	}
	
	public int getRotateAngle()
	{
		return m_MapControler.getRotateAngle();
	}
	
	public boolean isRotate()
	{
		return m_MapControler.isRotating();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 地图显示控制相关函数
	///////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 获取地图中心点坐标
	 * @param CentPoint
	 */
	public void MapGetCenter(MapCoordinate CentPoint) {
		m_MapControler.getCenter(CentPoint);
	}

	/**
	 * 设置地图显示中心坐标
	 * 
	 * @param nX
	 * @param nY
	 */
	public void MapSetCenter(int nX, int nY) {
		// Stops controller animation kind 1 and then sets the center directly without animating.
		// MapSetScrollFocusFactor stops the same kind.
		m_MapControler.stopAnimation(1, false);
		m_MapControler.setCenter(nX, nY);
	}


	/**
	 * 设置地图零点缩放时中心点的位置 
	 * 
	 * @param factorX, factorY
	 */
	public void MapSetScrollFocusFactor(float factorX, float factorY) {
		m_MapControler.stopAnimation(1, false);
		m_MapControler.setScrollFocusFactor(factorX, factorY);
	}

	/**
	 * 获取地图相应坐标的信息,如国家、省、市、县名称以及ID
	 * @param nX
	 * @param nY
	 * @return
	 */
	public MapPointInfo MapGetMapPointInfo(int nX, int nY) {
		// Each call builds a new MapPointInfo from the surface and the given coordinates.
		MapPointInfo mointres=new MapPointInfo(m_MapEngine, nX, nY);
		return mointres;
	}

	/**
	 * 放大
	 */
	public void zoomIn() {
		m_MapControler.zoomIn();
	}

	/**
	 * 缩小
	 */
	public void zoomOut() {
		m_MapControler.zoomOut();
	}
	
	/**
	 * 当前地图是否可以放大
	 * @return
	 */
	public boolean canZoomIn() {
		return m_MapControler.canZoomIn();
	}
	
	/**
	 * 当前地图是否可以缩小
	 * @return
	 */
	public boolean canZoomOut() {
		return m_MapControler.canZoomOut();
	}
	
	/**
	 * 设置地图显示等级
	 * 
	 * @param zoomIndex
	 */
	public void setZoom(int zoomIndex) 
	{
		// Stops animation kind 2 before setting the zoom, as the MapGrade overload also does.
		m_MapControler.stopAnimation(2, false);
		m_MapControler.setZoom(zoomIndex);
	}
	
	/**
	 * 将MapGrade转成Zoom级别
	 * @param grade 真实级别
	 */
	public void setZoom(MapGrade grade) {		
		// Each grade picks a fixed slot of the controller's m_piMapGradeZoomIndex table: COUNTRY
		// 0, PROVIENCE 1, CITY 2, STREET 3. CITY therefore sets the zoom stored at index 2. A null
		// grade throws NullPointerException in the switch.
		m_MapControler.stopAnimation(2, false);
		int zoomLevel = 0;
		switch(grade){
		case COUNTRY:
			zoomLevel = m_MapControler.m_piMapGradeZoomIndex[0];break;
		case PROVIENCE:
			zoomLevel = m_MapControler.m_piMapGradeZoomIndex[1];break;
		case CITY:
			zoomLevel = m_MapControler.m_piMapGradeZoomIndex[2];break;
		case STREET:
			zoomLevel = m_MapControler.m_piMapGradeZoomIndex[3];break;
		}
		
		m_MapControler.setZoom(zoomLevel);
	}

	/**
	 * 获取地图显示等级
	 * 
	 * @return
	 */
	public int getZoom() {
		return m_MapControler.getZoomIndex();
	}
	
	
	/**
	 * 获取相应级别的ZOOM
	 * @param grade
	 * @return
	 */
	public int getZoom(MapGrade grade) {
		return m_MapControler.getZoom(grade);
	}

	/**
	 * 获取相应点的城市代码和城市名等信息
	 * @param nX
	 * @param nY
	 * @param hotCellId
	 * @return
	 */
	public MapCityData MapGetAreaCode(int nX, int nY, int hotCellId) {
		return null;
	}

	/**
	 * 获取快照，结果通过消息返回
	 * @param msg
	 */
	public void MapGetDrawable(Message msg) {	
		if(m_MapEngine!=null){
			// The snapshot arrives later through msg rather than as a return value.
			m_MapEngine.snapShot(msg);
		}
	}
	
	/**
	 * 获取快照
	 */
	@Deprecated
	public void MapGetDrawable(int sizew, int sizeh, Bitmap resBmp) {

	}
	
	@Deprecated
	public void MapGetDrawable(int sizew, int sizeh,int cenlon, int cenlat, Bitmap resBmp) {

	}
	
	@Deprecated
	public void MapGetDrawable(int sizew, int sizeh,int cenlon, int cenlat,int zoomLevel, int angle, Bitmap resBmp) {

	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public void addM3DLayer(M3DSurface.M3DLayer lis){
		m_MapEngine.addM3DLayer(lis);
	}
	
	public void removeM3DLayer(M3DSurface.M3DLayer lis){
		m_MapEngine.removeM3DLayer(lis);
	}
	
	public void addPOITapedListener(M3DSurface.POITapedListener lis){
		m_MapEngine.addPOITapedListener(lis);
	}
	
	public void removePOITapedListener(M3DSurface.POITapedListener lis){
		m_MapEngine.removePOITapedListener(lis);
	}
	
	public void addLongPressListener(M3DSurface.LongPressListener lis){
		m_MapEngine.addLongPressListener(lis);
	}
	
	public void removeLongPressListener(M3DSurface.LongPressListener lis){
		m_MapEngine.removeLongPressListener(lis);
	}
	
	public void addTouchEventListener(M3DSurface.MapTouchEventListener lis){
		m_MapEngine.addTouchEventListener(lis);
	}
	
	public void removeTouchEventListener(M3DSurface.MapTouchEventListener lis){
		m_MapEngine.removeTouchEventListener(lis);
	}
	
	/**
	 * AddPoint 加入点
	 */
	public int AddPoint(int nX, int nY, String szPnt, int icon, int ptLevel) {
		// Places the point at height 0. The overloads without ptLevel pass level 0.
		return m_MapEngine.addPoint(nX, nY, (short)0, ptLevel, szPnt, icon);
	}
	
	/**
	 * add point - 高度
	 */
	public int AddPoint(int nX, int nY, int nZ, String sName, int nIcon, int ptLevel) {
		// nZ is narrowed to short, so heights outside -32768..32767 wrap; 40000 becomes -25536.
		// The same applies to every other add and update call that casts to short.
		return m_MapEngine.addPoint(nX, nY, (short)nZ, ptLevel, sName, nIcon);
	}
	
	public int AddPoint(int nX, int nY, int nZ, String sName, int nIcon)
	{
		return m_MapEngine.addPoint(nX, nY, (short)nZ, 0, sName, nIcon);
	}
	
	public int AddPoint(int nX, int nY, int nZ, String sName, Drawable icon, int ptLevel)
	{
		return m_MapEngine.addPoint(nX, nY, (short)nZ, ptLevel, sName, icon);
	}
	
	public int AddPoint(int nX, int nY, int nZ, String sName, Drawable icon)
	{
		return m_MapEngine.addPoint(nX, nY, (short)nZ, 0, sName, icon);
	}
	
	public int AddDrivePoint(int nX, int nY, int nZ, String szPnt, int icon, int ptLevel){
		return m_MapEngine.addDrivePoint(nX, nY, (short)nZ, ptLevel, szPnt, icon);		
	}

	/**
	 * UpdatePoint 根据图标ID更新点坐标lon/lat
	 * @param nID
	 * @param ilon
	 * @param ilat
	 * @param ALT
	 * @return
	 */
	public int UpdatePoint(int nID, int ilon, int ilat, int ALT) {
		// Moves an existing point by the ID returned from an AddPoint call. ALT is narrowed to
		// short.
		return m_MapEngine.updatePointXY(nID, ilon, ilat, (short)ALT);
	}

	public int UpdatePointConf(int nID, int icon) {
		return m_MapEngine.updatePointIcon(nID, icon);
	}
	
	public int UpdatePointIcon(int nID, Drawable icon) {
		return m_MapEngine.updatePointIcon(nID, icon);
	}

	/**
	 * AddPLine 单色线
	 * @param StrId
	 * @param pstrX
	 * @param pstrY
	 * @param nWidth
	 * @param nRGB
	 * @return
	 */
	public int AddPLine(int StrId, int nRGB, int[] pstrX, int[] pstrY,
			String tName, int nWidth) {		
		// The only AddPLine that forwards a color and width; it uses line configuration 31 with
		// the flag false.
		return m_MapEngine.addPline(pstrX, pstrY, null, tName, 31, false, nRGB, nWidth, 0, 0);
	}

	/**
	 * AddPLine－Draw线（可跟随地图移动）
	 */
	public int AddPLine(int[] pstrX, int[] pstrY, String tName) 
	{	
		// Same configuration 31 and flag false, but with color and width 0.
		return m_MapEngine.addPline(pstrX, pstrY, null, tName, 31, false, 0, 0, 0, 0);
	}
	

	/**
	 * AddPline 标注线
	 * @param pstrX
	 * @param pstrY
	 * @param tName
	 * @param confType 线配置类型
	 * @param dynamic
	 * @return
	 */
	public int AddPLine(int[] pstrX, int[] pstrY, String tName,
			int confType, boolean dynamic) {
		// Forwards confType in place of 31; the other arguments match the two-argument form.
		return m_MapEngine.addPline(pstrX, pstrY, null, tName, confType, false, 0, 0, 0, 0);
	}
	
	public int AddPline(int[] pstrX, int[] pstrY, short[] pstrZ, String strInfo, int confType)
	{
		return m_MapEngine.addPline(pstrX, pstrY,  pstrZ, strInfo, confType, false, 0, 0, 0, 0);
	}
	
	/**
	 * AddPline_三维空间－轨迹线
	 */
	@SuppressWarnings("deprecation")
	public int AddPline(int[] pstrX, int[] pstrY, short[] pstrZ, String tName,
			int colorm, int mw, int colorb, int bw) {

		// Passes confType 0 and the flag true, forwarding colorm, mw, colorb and bw; AddDrivePline
		// does the same plus its last three values.
		return m_MapEngine.addPline(pstrX, pstrY, pstrZ, tName, 0, true, colorm, mw, colorb, bw);
	}
	
	/**
	 * 
	 * @param pstrX
	 * @param pstrY
	 * @param pstrZ
	 * @param tName
	 * @param colorm
	 * @param mw
	 * @param colorb
	 * @param bw
	 * @param birdFlag
	 * @param index
	 * @param objId
	 * @return
	 */
	public int AddDrivePline(int[] pstrX, int[] pstrY, short[] pstrZ, String tName,
			int colorm, int mw, int colorb, int bw, int birdFlag, int index, int objId){
		return m_MapEngine.addDrivePline(pstrX, pstrY, pstrZ, tName, 0, true, colorm, mw, colorb, bw, birdFlag, index, objId);
	}
	
	/**
	 * 该方法删除3D引擎引擎中所有元素（图标点/线/动画点/多边形）
	 * @return 无
	 */
	public void RemoveAllObjs(){
		m_MapEngine.removeAllObjs();
	}
	
	/**
	 * 通过对象标识删除特定元素
	 * @param id
	 */
	public void RemoveObj(int id){
		m_MapEngine.removeObj(id);
	}
	
	/**
	 * Returns whatever list the surface holds; addOverlay and removeOverlay change it through the
	 * surface.
	 */
	public final List<Overlay> getOverlays()
	{
		return m_MapEngine.getOverlays();
	}
	
	public boolean addOverlay(Overlay overlay)
	{
		return m_MapEngine.addOverlay(overlay);
	}
	
	public boolean removeOverlay(Overlay overlay)
	{
		return m_MapEngine.removeOverlay(overlay);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// POI引擎相关函数
	///////////////////////////////////////////////////////////////////////////////////////////////
	

	public String getPOIEngineVersion()
	{
		return "";
	}
	
	public String MapPointGetAddress(int mLon, int mLat, int mapgrade) {
		return null;
	}
	
	public String MapPointGetTelephone(int mLon, int mLat, int mapgrade) {
		return null;
	}

	public ArrayList searchPOI(String POIname, int tileid, int maxrows, int ranges[]) {
		return null;
	}

	public ArrayList searchPOI(int lon, int lat, int radius,
			int maxrows, String POIname, int ranges[]) {
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 交通信息相关函数
	///////////////////////////////////////////////////////////////////////////////////////////////
	public void MapSetTrafinfoServer(String ipaddr, int port){
		if(m_TrafInfoMgr!=null)
			m_TrafInfoMgr.setServerAddr(ipaddr, port);
	}
	
	/**
	 * Opens the manager before handing it to the surface and closes it before detaching it. Then
	 * it always re-renders. Nothing happens if there is no manager.
	 */
	public void setTrafInfoStat(boolean showtraf){
		if(m_TrafInfoMgr!=null){
			if(showtraf){
				m_TrafInfoMgr.open();
				m_MapEngine.setTrafInfoStat(true, m_TrafInfoMgr);
			}else{
				m_TrafInfoMgr.close();
				m_MapEngine.setTrafInfoStat(false, m_TrafInfoMgr);
			}
			m_MapEngine.requestRender();
		}

	}
	
	public boolean getTrafInfoStat(){
		return m_MapEngine.getTrafInfoStat();
	}
	
	/**
	 * Called to announce fresh traffic data. It lets the surface rebuild and then requests a
	 * frame; synchronized on this view.
	 */
	public synchronized void onTrafInfoUpdated(){
		m_MapEngine.onTrafInfoUpdated();
		m_MapEngine.requestRender();
	}
	public int MapGetCityCode()
	{
		// Requires getInstance to have returned a TrafInfoMgr4, otherwise the cast throws
		// ClassCastException. The base-URL and updateTrafInfo methods below have the same
		// requirement.
		return ((TrafInfoMgr4)m_TrafInfoMgr).getCityCode();
	}
	public int MapGetTrafinfoData(int meshid, int linkid, int dir){
		// Returns 0 when there is no traffic manager. The two-argument overload queries direction
		// 0.
		return m_TrafInfoMgr==null?0:m_TrafInfoMgr.getLinkTrafStat(meshid, linkid, dir);
	}

	public int MapGetTrafinfoData(int meshid, int linkid){
		return m_TrafInfoMgr!=null?m_TrafInfoMgr.getLinkTrafStat(meshid, linkid, 0):0;
	}

	public int MapGetLoadState(){
		return M3DEngine.getLoadStat();
	}

	public void setTrafHandler(Handler trafhandler){
		// A null handler is ignored, so an earlier handler stays set.
		if(m_TrafInfoMgr!=null && trafhandler!=null){
			m_TrafInfoMgr.setUpdateHandler(trafhandler);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// 路径规则相关函数
	///////////////////////////////////////////////////////////////////////////////////////////////
	public String getPathEngineVersion(){
		return "";
	}

	public void MapStopPathFinding(){
	}
	
	public LinkData MapGetLinkData(int mapid,int linkid){
		// The path-finder getters return null, or -1 for distances, when no PathFinder exists.
		// They never throw on that case.
		return m_PathFinder==null?null:m_PathFinder.getLinkData(mapid, linkid);
	}
	
	public Link MapGetLink(int mapid,int linkid){
		return m_PathFinder==null?null:m_PathFinder.getLink(mapid, linkid);
	}
	
	public Node MapGetNode(int mapid,int nodeid){
		return m_PathFinder==null?null:m_PathFinder.getNode(mapid, nodeid);
	}


	public void MapSetPathSrc(MapCoordinate[] lonlats){
		if(m_PathFinder!=null){
			m_PathFinder.SetSource(lonlats);
		}
	}

	public void MapAddPathPass(MapCoordinate passpnt){
		if(m_PathFinder!=null){
			m_PathFinder.AddPassPoint(passpnt.x, passpnt.y);
		}
	}


	public void MapClearAllPathPass() {
		if(m_PathFinder!=null){
			m_PathFinder.ClearPassPoint();
		}		
	}
	
	public void MapRemovePathPass(int passindex){
		if(m_PathFinder!=null){
			m_PathFinder.RemovePassPnt(passindex);
		}
	}
			
	public void MapSetPathDes(MapCoordinate lonlats){
		if(m_PathFinder!=null){
			m_PathFinder.SetDestination(lonlats.x, lonlats.y);
		}
	}

	public void MapSetPathTollAdv(boolean tolladv) {
		if(m_PathFinder!=null){
			m_PathFinder.SetTollAdv(tolladv);
		}
	}

	public void MapSetPathTrafAdv(boolean traf) {
		if(m_PathFinder!=null){
			m_PathFinder.SetTrafAdv(traf);
		}
	}

	public void MapSetPathType(int pathType){
		if(m_PathFinder!=null){
			m_PathFinder.SetSearchType(pathType);
		}
	}
	
	public int MapGetPathBandDist(int lon, int lat){
		return m_PathFinder==null?-1:m_PathFinder.GetSrcBandDist(lon, lat);
	}
	
	public BandObj MapGetPathBandObj(int lon, int lat){
		return m_PathFinder==null?null:m_PathFinder.GetSrcBandObj(lon, lat);
	}

	public int MapGetPathLonLatDist(int lon1, int lat1, int lon2, int lat2){
		return m_PathFinder==null?-1:m_PathFinder.GetLonLatDist(lon1, lat1, lon2, lat2);
	}

	public void MapSetPathTurnAdv(boolean turnadv){
		if(m_PathFinder!=null){
			m_PathFinder.SetTurnAdv(turnadv);
		}
	}
	
	public void MapSetEludedPath(Link[] eludedlinks){
		// A null array is ignored instead of clearing; use MapClearEludedPath to clear.
		if(m_PathFinder!=null && eludedlinks!=null){
			m_PathFinder.SetEludedPath(eludedlinks);
		}
	}
	
	public void MapClearEludedPath(){
		if(m_PathFinder!=null){
			m_PathFinder.ClearEludedPath();
		}
	}

	/**
	 * Calls Find repeatedly on the calling thread until it returns something other than 1, so it
	 * blocks until the search ends. MapGetRouteLinks then reads the links it produced.
	 */
	public void MapSearchPath(){
		if(m_PathFinder!=null){
			int findres=1;
			while(findres==1){
				findres=m_PathFinder.Find();
			}
		}
	}

	public ArrayList MapGetRouteLinks(){
		return m_PathFinder==null?null:m_PathFinder.PathFinderGetLinkRes();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is the union of child rectangles anchored at their layout x/y, not including
		// padding. A child at x = 20 with measured width 100 reaches 120. For longitude/latitude
		// children, x is only an offset, so their projected position does not count here.
		int count = getChildCount();

		int maxHeight = 0;
		int maxWidth = 0;

		// Find out how big everyone wants to be
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		// Find rightmost and bottom-most child
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				MapLayoutParams layoutParams = (MapLayoutParams) child.getLayoutParams();
				int childRight = layoutParams.x + child.getMeasuredWidth();
				int childBottom = layoutParams.y + child.getMeasuredHeight();

				maxWidth = Math.max(maxWidth, childRight);
				maxHeight = Math.max(maxHeight, childBottom);
			}
		}

		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

		// Check against our minimum height and width
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(
				maxHeight, heightMeasureSpec));
	}
	
	@Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        
        ScrCoordinate poxXY = new ScrCoordinate();
        
		// Computes the same cutoff row as LonLat2Screen once per layout pass for all projected
		// children.
		int sxy = M3DEngine.glToPixel(0, 2*getHeight(), 0);
		short sy =(short) (sxy&0xFFFF);
		int minyl = Math.max(0, sy);

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                MapLayoutParams lp = (MapLayoutParams) child.getLayoutParams();
                boolean displayflag = true;
				// Mode 0 projects lp.point to the screen and adds lp.x/lp.y as a pixel offset. A
				// projected child above the cutoff is laid out as an empty rectangle instead of
				// being set GONE, so it keeps its size but is not visible. Children below the
				// screen are not hidden.
				if (lp.mode == 0)
				{// 经纬度
					sxy = M3DEngine.lonlatToPixel(lp.point.x, lp.point.y, 0);	
					poxXY.x = (short)(sxy >> 16);
					poxXY.y =  (short)(sxy & 0xFFFF);
					if (poxXY.y < minyl)
					{
						displayflag = false;
					}
					else
					{
						displayflag = true;
					}												
					poxXY.x = (short) (poxXY.x + lp.x);
					poxXY.y = (short) (poxXY.y + lp.y);
				}
				else
				{// 屏幕
					// Any other mode treats lp.x/lp.y as screen coordinates.
					poxXY.x = (short) lp.x;
					poxXY.y = (short) lp.y;
				}
				
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                int childLeft = poxXY.x;
                int childTop = poxXY.y;
                final int gravity = lp.alignment;
                
                // Gravity shifts the child so that the anchor sits at its center or its last
                // pixel. A width-41 child anchored at x = 200 with RIGHT gets left 160 and covers
                // 160..200. LEFT and TOP leave the anchor at the top-left.
                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
					case Gravity.CENTER_HORIZONTAL:
						childLeft -= (childWidth/2);
						break;
					case Gravity.RIGHT:
						childLeft -= (childWidth-1);
						break;
                }
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
					case Gravity.CENTER_VERTICAL:
						childTop -= (childHeight/2);
						break;
					case Gravity.BOTTOM:
						childTop -= (childHeight-1);
						break;
                }
                // Offset the child by the padding, since we are measuring without padding.
                childLeft += getPaddingLeft();
                childTop += getPaddingTop();
                // The padding is added after the gravity shift, so it moves every child, including
                // projected ones.
                if(displayflag)
                {
                	child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                }
                else
                {
                	child.layout(0, 0, 0, 0);
                }
            }
        }
    }	
	
	//数据版本信息接口
	public String getDataDir()
	{
		return m_DataDir;
	}
	
	/**
	 * A null or empty server value falls back to the file value, which stays "" if the nav file
	 * could not be read. getCensorCode and getISBNCode follow the same rule.
	 */
	public String getDataVersion()
	{
		String dataVersion=null;
		if(m_Maper3Server!=null)
			dataVersion = m_Maper3Server.getDataVersion();
		if(dataVersion==null||dataVersion.length()==0)
			dataVersion = m_DataVersion;
		return dataVersion;
	}
	
	public String getCensorCode()
	{
		String censor=null;
		if(m_Maper3Server!=null)
			censor = m_Maper3Server.getCensorCode();
		if(censor==null||censor.length()==0)
			censor = m_CensorCode;
		return censor;
	}
	
	public String getISBNCode()
	{
		String isbn=null;
		if(m_Maper3Server!=null)
			isbn = m_Maper3Server.getISBNCode();
		if(isbn==null||isbn.length()==0)
			isbn = m_ISBNCode;
		return isbn;
	}
	
	private void initDataVersions()
	{		
		RandomAccessFile navfile = null;
		try{
			int[] versionnum=new int[7];
			navfile = new RandomAccessFile(m_DataDir+"mapdata/evleria.nav", "r");
			// Skips the first 4 bytes and loads the rest of the file. Seven ints then form the
			// version with zero padding. For example, 1,2,3,4,5,6,7 becomes "1.02.030405.6.7".
			byte[] buffer = new byte[(int)navfile.length()-4];
			navfile.seek(4);
			navfile.readFully(buffer);
			ByteBuffer myBuffer = ByteBuffer.wrap(buffer);
			for(int i=0;i<7;i++)
				versionnum[i]=myBuffer.getInt();
			
			m_DataVersion = String.format("%d.%02d.%02d%02d%02d.%d.%d",
					versionnum[0], versionnum[1], versionnum[2], versionnum[3], versionnum[4],
					versionnum[5], versionnum[6]);
			
			// The two codes are optional. When bytes remain, each code is an int length followed
			// by a string read with getUNIString.
			if(myBuffer.hasRemaining())
			{
				int codelength = myBuffer.getInt();
				m_CensorCode = myBuffer.getUNIString(codelength);
				
				codelength = myBuffer.getInt();
				m_ISBNCode = myBuffer.getUNIString(codelength);
			}
		}catch (IOException e){

		}finally
		{
			if(navfile!=null)
			{
				try {
					navfile.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 启动进入车导航状态
	 */
	public void startNavi(int startlon,int startlat,int endlon,int endlat)
	{
		// Starts the Agent service with the start and end coordinates under the keys StartLon,
		// StartLat, EndLon and EndLat, and InApp set to true.
		Intent serviceIntent = new Intent();
		serviceIntent.setClass(getContext(), Agent.class);
		serviceIntent.putExtra("StartLon", startlon);
		serviceIntent.putExtra("StartLat", startlat);
		serviceIntent.putExtra("EndLon", endlon);
		serviceIntent.putExtra("EndLat", endlat);
		serviceIntent.putExtra("InApp", true);
		getContext().startService(serviceIntent);
	}
	
	//地图模式
	public void setMapMode(int mapmode)
	{
		// Skips the call and the re-render when the mode is unchanged or the surface is gone.
		if(mapmode!=getMapMode() && m_MapEngine!=null)		
		{
			m_MapEngine.setMapMode(mapmode);
			m_MapEngine.requestRender();
		}
	}
	
	public int getMapMode()
	{
		// Returns 0 after ExitMap, so setMapMode(0) is also skipped then.
		if(m_MapEngine!=null)	
			return m_MapEngine.getMapMode();
		return 0;
	}
	
	//沿车路行驶
	public void MapIncDriveLine()
	{
		if(m_MapEngine!=null)
			m_MapEngine.incDriveLine();
	}
	
	//修改URL接口
	public void setMapBaseUrl( String baseurl )
	{
		// Null or empty URLs are ignored and the current URL stays.
		if((baseurl!=null)&&(baseurl.length()!=0))
			m_Maper3Server.setBaseUrl(baseurl );
	}
	
	public void setTrafBaseUrl( String baseurl )
	{
		if((baseurl!=null)&&(baseurl.length()!=0))
		    ((TrafInfoMgr4)m_TrafInfoMgr).setBaseUrl(baseurl );
	}
	
	public void setTrafCityCodeBaseUrl( String baseurl )
	{
		if((baseurl!=null)&&(baseurl.length()!=0))
			((TrafInfoMgr4)m_TrafInfoMgr).setCityCodeBaseUrl(baseurl);
	}
	
	public void updateTrafInfo()
	{
		((TrafInfoMgr4)m_TrafInfoMgr).updateTrafInfo();
	}
	
	/**
	 * Callback interface for data events; observers are registered through registerDataObserver,
	 * and the calls are made by the server.
	 */
	public static interface DataObserver
	{		
		public void onMapDataChanged();
		public void onZoomConfChanged();
		public void onLayerConfChanged();
		public void onThemeDataChanged();
		public void onDataWillDownload();
	}
	
	/**
	 * The grades map to zoom slots through setZoom(MapGrade); getZoom(MapGrade) asks the
	 * controller directly.
	 */
	public static enum MapGrade {
		COUNTRY, 	//国
		PROVIENCE,	//省
		CITY, 		//市
		STREET 		//街道
	}
}
