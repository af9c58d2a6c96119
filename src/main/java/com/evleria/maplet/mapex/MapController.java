/*
 * Keeps the map's view state and changes it either at once or by animation. The focus coordinate,
 * zoomer and rotator are shared objects that are also handed to MapProjection, so changing them in
 * place changes what the projection uses. The tilt angle is held by the M3DController. Each direct
 * setter notifies the listeners registered under the matching bit. animateTo builds one
 * MapAnimator per requested bit, and each stepAnimation call then applies the interpolated values
 * through those same setters until every animator has finished.
 */
package com.evleria.maplet.mapex;

import android.os.Message;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.evleria.m3d.M3DController;
import com.evleria.m3d.M3DSurface;
import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.MapWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief 地图控制器 
 */
public class MapController implements M3DController.AngleListener{
	
	/**
	 * Bit flags: registerStatusListener and unRegisterStatusListener test each bit on its own. For
	 * example, FOCUS|ZOOM = 0x05 puts one listener into two lists.
	 */
	public static final int LISTENER_TYPE_FOCUS    = 0x01;  ///< 焦点监听
	public static final int LISTENER_TYPE_ROTATE   = 0x02;  ///< 旋转监听
	public static final int LISTENER_TYPE_ZOOM     = 0x04;  ///< 缩放监听
	public static final int LISTENER_TYPE_3D       = 0x08;  ///< 3维监听
	public static final int LISTENER_TYPE_ANIMATE  = 0x10;  ///< 动画监听
	public static final int LISTENER_TYPE_ALL      = LISTENER_TYPE_FOCUS | LISTENER_TYPE_ROTATE | LISTENER_TYPE_ZOOM | LISTENER_TYPE_3D | LISTENER_TYPE_ANIMATE;  ///< 监听所有
	
	/**
	 * Sent as the value argument to ANIMATE listeners. START is sent once per animateTo call, and
	 * END once per finished animator.
	 */
	public static final int LISTENER_VALUE_ANI_START = 0x01; ///< 动画开始 
	public static final int LISTENER_VALUE_ANI_END   = 0x02; ///< 动画结束
	
	private MapWindow           m_Window;             ///< 窗口
	private M3DSurface          m_Surface;            ///< 窗口
	M3DController               m_3DController;       ///< 3d控制器
	                                     
	/**
	 * This same object is passed to MapProjection, so setCenter and scrollBy change its fields in
	 * place and never replace it.
	 */
	private MapCoordinate       m_Focus;              ///< 地图中心点
	private MapZoomer           m_Zoomer;             ///< 地图缩放器
	private MapProjection       m_Projection;         ///< 地图投影
	                              
	MapRotator                  m_Rotator = new MapRotator(); ///<平面旋转器
	                       
	/**
	 * Each animator is null when idle. stepAnimation and stopAnimation set it back to null once it
	 * is done.
	 */
	private MapAnimator		    m_DAngleAnimator;      ///< 3维动画
	private MapAnimator		    m_FocusAnimator;       ///< 中心移动动画
	private MapAnimator		    m_ZoomAnimator;        ///< 缩放动画
	private MapAnimator		    m_NAngleAnimator;      ///< 地图旋转动画
	
	/**
	 * One scratch point shared by all four animators. Each step writes it and reads it right away,
	 * so no value in it survives between animators.
	 */
	private MapAnimator.MapAnimatCoordinate m_InterpolatPoint;     ///< 当前插值点
	
	/**
	 * Used by every animation except decelerateAnimateTo, which uses m_DInter.
	 */
	private Interpolator        m_ADInter = new AccelerateDecelerateInterpolator(); ///< 插值器, 先加速后减速 
	private Interpolator        m_DInter = new DecelerateInterpolator(); ///< 插值器, 减速
	                        
	/**
	 * Four slots, indexed 0 to 3 by getZoom from the map grade. The array is passed to MapZoomer
	 * at construction.
	 */
	public int[]                m_piMapGradeZoomIndex;
	
	List<MapStatusListener>      m_FocusListenerList;  ///< 地图焦点监听器
	List<MapStatusListener>      m_RotateListenerList; ///< 地图旋转监听器 
	List<MapStatusListener>      m_ZoomListenerList;   ///< 地图缩放监听器 
	List<MapStatusListener>      m_DAngleListenerList; ///< 地图斜视角监听器
	List<MapStatusListener>      m_AnimationListenerList;///< 动画监听器 

	/**
	 * Fractions of the window width and height that give the screen point kept on the focus when
	 * scrolling. They start at the centre and setScrollFocusFactor keeps them within 0 to 1.
	 */
	private float				 m_ScrollFocusXFactor = 0.5f;
	private float				 m_ScrollFocusYFactor = 0.5f;
	/**
	 * Set when animateTo starts animators and cleared by clean when any animator ends or the
	 * animation is forced to finish.
	 */
	private boolean              m_bDirty;             ///< 是否需要刷新

	
	/**
	 * Order matters here: the focus and grade array must exist before the zoomer, and the zoomer
	 * and rotator before the projection. The listener lists are created before registering with
	 * the 3D controller, so an angle callback always finds them.
	 */
	public MapController(int nLon, int nLat, int zoom, String dir, MapWindow win, M3DSurface surface, M3DController d3cont){
		
		m_Window = win;
		m_Surface = surface;
		m_3DController = d3cont;
		
		//设置地图焦点
		m_Focus = new MapCoordinate(nLon, nLat);
		
		//初始化各级别对应的比例尺索引
		m_piMapGradeZoomIndex = new int[4];
		
		//初始化地图比例尺
		m_Zoomer = new MapZoomer(dir, m_piMapGradeZoomIndex, zoom);
		
		//初始化地图投影
		m_Projection = new MapProjection(win, m_Focus, m_Rotator, m_Zoomer);
		
		//当前帧插值点
		m_InterpolatPoint = new MapAnimator.MapAnimatCoordinate(); 
		
		m_FocusListenerList   = new ArrayList<MapStatusListener>();
		m_RotateListenerList  = new ArrayList<MapStatusListener>();
		m_ZoomListenerList    = new ArrayList<MapStatusListener>();
		m_DAngleListenerList  = new ArrayList<MapStatusListener>();
		m_AnimationListenerList  = new ArrayList<MapStatusListener>();
		
		m_3DController.registerAngleListener(this);
		
	}
	
	/**
	 * @brief 获取真实角度值
	 */
	public float getDAngle(){
		return m_3DController.getAngle();
	}
	
	/**
	 * @brief 设置真实角度值
	 */
	public void setDAngle(int nAngle){
		m_3DController.setAngle(nAngle);
	}
	
	/** 
	 * @brief 地图放大
	 */
	public synchronized boolean zoomIn(){
		//检查是否可以放大
		if(!canZoomIn()){
			return false;
		}
		
		// If the zoom-in value is not positive, nothing animates but the call still returns true.
		// Type 2 animates only the zoom and keeps the focus.
		float zoomval = m_Zoomer.getInZoomVal();
		if(zoomval > 0){
			animateTo(m_Focus, zoomval, m_Rotator.getAngle(), m_3DController.getAngle(), m_ADInter, 
					  2, null, null);
		}
		return true;
	}
	
	/** 
	 * @brief 地图放大
	 */
	public synchronized boolean zoomIn(MapCoordinate focus){
		//检查是否可以放大
		if(!canZoomIn()){
			return false;
		}
		
		float zoomval = m_Zoomer.getInZoomVal();
		if(zoomval > 0){
			// Type 3 animates focus and zoom together, so the map moves to the given point while
			// zooming in.
			animateTo(focus, zoomval, m_Rotator.getAngle(), m_3DController.getAngle(), m_ADInter, 
					  3, null, null);
		}
		
		return true;
	}
	
	/**
	 * @brief 地图缩小, 实现比例尺间动画
	 */
	public synchronized boolean zoomOut(){
		//检查是否可以缩小
		if(!canZoomOut()){
			return false;
		}
		
		float zoomval = m_Zoomer.getOutZoomVal();
		if(zoomval > 0){
			animateTo(m_Focus, zoomval, m_Rotator.getAngle(), m_3DController.getAngle(), m_ADInter, 
				  	  2, null, null);
		}
		return true;
	}
	
	
	/** 
	 * @brief 比例版地图缩放
	 */
	public boolean scaleBy(double dFact){
		// The new zoom value is the current one divided by dFact, so zoom 100 with dFact 2 gives
		// 50. A factor above 1 is refused once the value is at or below the minimum, and a factor
		// below 1 is refused at the maximum. A factor of exactly 1 passes both checks.
		if(dFact > 1.0 && m_Zoomer.getZoomVal() <= m_Zoomer.getMinZoom()){//禁止缩放到极小
			return false;
		}
		
		if(dFact < 1.0 && m_Zoomer.getZoomVal() >= m_Zoomer.getMaxZoom()){//禁止缩放到极大
			return false;
		}
		
		float newscale = m_Zoomer.getZoomVal();
		newscale = (float) (newscale / dFact);
		if(m_Zoomer.setZoomVal(newscale)){
			//回调缩放状态
			dispatchZoomChanged();
			return true;
		}
		return false;
	}
	
	
	/**
	 * @brief 无动画, 直接设置地图比例尺
	 */
	public boolean setZoomVal(float fZoom){
		// Exact float comparison. When the value is unchanged this returns true and no listeners
		// fire.
		if(m_Zoomer.getZoomVal() != fZoom){
			if(!m_Zoomer.setZoomVal(fZoom)){
				return false;
			}else{
				//回调缩放状态
				dispatchZoomChanged();
			}
		}
		return true;
	}

	/**
	 * @brief 无动画, 直接设置地图缩放
	 */
	public synchronized boolean setZoom(int zoom){
		//边界检查
		if(zoom > (m_Zoomer.getZoomCnt() - 1)){
			zoom = m_Zoomer.getZoomCnt() - 1;
		}else if(zoom < 0){
			zoom = 0;
		}
		
		if(zoom == m_Zoomer.getZoomIndex()){
			return false;
		}
		
		m_Zoomer.setZoomIndex(zoom);
		
		//回调缩放状态
		dispatchZoomChanged();
		return true;
	}
	
	
	/**
	 * @brief 设置地图中心 
	 */
	public synchronized boolean setCenter(int nLon, int nLat){
		// x is wrapped by whole spans of 1296000000 into -648000000 to 648000000 (700000000
		// becomes -596000000), and y is clamped to ±324000000. Then the scroll focus screen point
		// and m_Focus are passed to fromPixels. Both branches return true.
		if(m_Focus.x != nLon || m_Focus.y != nLat){
			m_Focus.x = nLon;
			m_Focus.y = nLat;
			
			while(m_Focus.x < -648000000) m_Focus.x += 1296000000;
			while(m_Focus.x > 648000000) m_Focus.x -= 1296000000;
			
			if(m_Focus.y < -324000000) m_Focus.y = -324000000;
			if(m_Focus.y > 324000000) m_Focus.y = 324000000;
			
			m_Projection.fromPixels((int)(m_Window.m_iStartX + m_Window.m_iWindowWidth * m_ScrollFocusXFactor),
			    					(int)(m_Window.m_iStartY + m_Window.m_iWindowHeight * m_ScrollFocusYFactor),
			    					m_Focus);
			
			//回调焦点状态
			dispatchFocusChanged();
			return true;
		}
		
		return true;
	}
	
	/**
	 * @brief 设置滚动平移时保持的焦点
	 * 为了方便用户控制画面, 可以把焦点的位置设置到屏幕的其他地方
	 * 如(0.5,0.2)代表焦点位于X轴中间位置, Y轴上1/5的位置
	 */
	public synchronized void setScrollFocusFactor(float fxFactor, float fyFactor){
		// If either factor is outside 0 to 1, neither factor changes and nothing is reported.
		if(fxFactor < 0 || fxFactor > 1){
			return;
		}
		if(fyFactor < 0 || fyFactor > 1){
			return;
		}
		
		m_ScrollFocusXFactor = fxFactor;
		m_ScrollFocusYFactor = fyFactor;
	}
	
	/**
	 * @brief 设置地图旋转 
	 * 
	 * 带角度校正时, 角度为0则关闭旋转
	 */
	private synchronized boolean rotate(int angle, boolean ajust){
		// With ajust set and angle 0, rotation is switched off instead of being stored as an
		// active 0. Animations pass true, so an animation that ends at 0 disables rotation, while
		// public rotate(0) keeps rotation on.
		if(angle != m_Rotator.m_iAngle){
			if(ajust && angle == 0)
				m_Rotator.setStat(false, 0);
			else
				m_Rotator.setStat(true, angle);
		
			//回调旋转状态
			dispatchRotationAngleChanged();
		}
		
		return true;
	}
	
	/**
	 * @brief 设置地图旋转 
	 */
	public boolean rotate(int angle){
		return rotate(angle, false);
	}
	
	/**
	 * @brief 取消旋转
	 */
	public synchronized boolean closeRotate(){
		// Listeners fire only if rotation was on.
		if(m_Rotator.m_bRotate){
			m_Rotator.setStat(false, 0);
			
			//回调旋转状态
			dispatchRotationAngleChanged();
		}
		
		return true;
	}

	/**
	 * @brief 是否可以继续放大 
	 */
	public synchronized boolean canZoomIn(){
		return m_Zoomer.canZoomIn();
	}
	
	/** 
	 * @brief 是否可以继续缩小
	 */
	public synchronized boolean canZoomOut(){
		return m_Zoomer.canZoomOut();
	}
	
	/** 
	 * @brief 获取当前地图中心点
	 */
	public void getCenter(MapCoordinate pLonLat){
		if(pLonLat != null){
			pLonLat.x = m_Focus.x;
			pLonLat.y = m_Focus.y;
		}
	}
	
	/**
	 * @brief 获取中心点引用, 直接返回
	 */
	public MapCoordinate getCenterRef(){
		// Returns the live object shared with the projection. Writing to it moves the map without
		// notifying any listener.
		return m_Focus;
	}
	
	/**
     * @brief 获取旋转控制器
     */
	public MapRotator getRotator(){
		return m_Rotator;
	}
	
	/** 
	 * @brief 获取缩放值
	 */
	public double getZoomVal(){
		return m_Zoomer.getZoomVal();
	}
	
	/**
	 * @brief 获取最大缩放值 
	 */
	public int getMaxZoomVal(){
		return m_Zoomer.getMaxZoom();
	}
	
	/**
	 * @brief 获取最小缩放值
	 */
	public int getMinZoomVal(){
		return m_Zoomer.getMinZoom();
	}
	
	/** 
	 * @brief 获取地图比例尺索引
	 */
	public int getZoomIndex(){
		return m_Zoomer.getZoomIndex();
	}
	
	/**
     * @brief 获取地图当前grade对应的比例尺
     */
    public int getZoom(HelloMap.MapGrade grade){
        // Maps the grade to slot 0 through 3. Any grade not listed reads slot 0.
        int index = 0;
        switch(grade){
            case COUNTRY:{
                index = 0;
            }break;
            case PROVIENCE:{
                index = 1;
            }break;
            case CITY:{
                index = 2;
            }break;
            case STREET:{
                index = 3;
            }break;
        }
        
        return this.m_piMapGradeZoomIndex[index];
    }
	
	/** 
	 * @brief 获取旋转角度
	 */
	public int getRotateAngle(){
		return m_Rotator.m_iAngle;
	}
	
	public boolean isRotating(){
		return m_Rotator.m_bRotate;
	}
	
	/** 
	 * @brief 注册状态监听器, 
	 * 
	 * 地图内部状态改变会通过此监听器进行回调
	 */
	public synchronized void registerStatusListener(MapStatusListener lis, int type){
		// Duplicates are skipped in each list separately, so registering again with a wider mask
		// adds only the new kinds.
		if((type & LISTENER_TYPE_FOCUS) != 0 && !m_FocusListenerList.contains(lis))
			m_FocusListenerList.add(lis);
		if((type & LISTENER_TYPE_ROTATE) != 0 && !m_RotateListenerList.contains(lis))
			m_RotateListenerList.add(lis);
		if((type & LISTENER_TYPE_ZOOM) != 0 && !m_ZoomListenerList.contains(lis))
			m_ZoomListenerList.add(lis);
		if((type & LISTENER_TYPE_3D) != 0 && !m_DAngleListenerList.contains(lis))
			m_DAngleListenerList.add(lis);
		if((type & LISTENER_TYPE_ANIMATE) != 0 && !m_AnimationListenerList.contains(lis))
			m_AnimationListenerList.add(lis);
	}
	
	/**
	 * Removing a listener that is not in a list leaves that list unchanged.
	 */
	public synchronized void unRegisterStatusListener(MapStatusListener lis, int type){
		if((type & LISTENER_TYPE_FOCUS) != 0)
			m_FocusListenerList.remove(lis);
		if((type & LISTENER_TYPE_ROTATE) != 0)
			m_RotateListenerList.remove(lis);
		if((type & LISTENER_TYPE_ZOOM) != 0)
			m_ZoomListenerList.remove(lis);
		if((type & LISTENER_TYPE_3D) != 0)
			m_DAngleListenerList.remove(lis);
		if((type & LISTENER_TYPE_ANIMATE) != 0)
			m_AnimationListenerList.remove(lis);
	}
	
	/**
	 * @brief 根据回调类型进行不同的状态分发
	 */
	private void dispatchRotationAngleChanged(){
		//在构建之前初始化了集合对象，在这里就不判空了
		for(MapStatusListener lis : m_RotateListenerList){
			lis.onMapStatusChanged(LISTENER_TYPE_ROTATE, m_Rotator.m_iAngle);
		}
	}
	
	private void dispatchFocusChanged(){
		for(MapStatusListener listener : m_FocusListenerList){
			// The value is always 0, so focus listeners must read the centre themselves.
			listener.onMapStatusChanged(LISTENER_TYPE_FOCUS, 0);
		}
	}
	
	private void dispatchZoomChanged(){
		for(MapStatusListener lis : m_ZoomListenerList){
			// The zoom value is truncated for listeners, so 12.7 is reported as 12.
			lis.onMapStatusChanged(LISTENER_TYPE_ZOOM, (int)m_Zoomer.getZoomVal());
		}
	}
	
	private void dispatchDAngleChanged(){
		for(MapStatusListener lis : m_DAngleListenerList){
			lis.onMapStatusChanged(LISTENER_TYPE_3D, (int) m_3DController.getAngle());
		}
	}
	
	private void dispatchAnimationChanged(int stat){
		for(MapStatusListener listener : m_AnimationListenerList){
			listener.onMapStatusChanged(LISTENER_TYPE_ANIMATE, stat);
		}
	}
	
	public Projection getProjection(){
		return m_Projection;
	}
	
	/**
	 * @brief 旋转和斜视角动画, 从当前角度变化到指定角度 
	 */
	public void animateToNDAngle(int nAngle, int dAngle){
		// Type 12 is 4|8: rotation and tilt together, with focus and zoom left alone.
		animateTo(m_Focus, m_Zoomer.getZoomVal(), nAngle, dAngle, m_ADInter, 
				  12, null, null);
	}
	
	/**
	 * 旋转动画
	 */
	public void animateToNAngle(int nAngle){
		animateTo(m_Focus, m_Zoomer.getZoomVal(), nAngle, m_3DController.getAngle(), m_ADInter,
				4, null, null);
	}
	
	/**
	 * 斜视角动画
	 */
	public void animateToDAngle(int nAngle){
		animateTo(m_Focus, m_Zoomer.getZoomVal(), m_Rotator.getAngle(), nAngle, m_ADInter,
				8, null, null);
	}

	/**
	 * @brief 带动画, 从当前地图中心移动到指定点
	 */
	public void animateTo(MapCoordinate point){
		// Type exactly 1 is the only case in which the focus animator gets true as its last
		// constructor argument.
		animateTo(point, m_Zoomer.getZoomVal(), m_Rotator.getAngle(), m_3DController.getAngle(), m_ADInter, 
				  1, null, null);
	}
	
	/**
	 * @brief 带动画， 从当前地图中心移动到指定点
	 */
	public void animateTo(MapCoordinate point, Message message){
		animateTo(point, m_Zoomer.getZoomVal(), m_Rotator.getAngle(), m_3DController.getAngle(), m_ADInter, 
				  1, null, message);
	}
	
	/**
	 * @brief 带动画， 从当前地图中心移动到指定点
	 */
	public void animateTo(MapCoordinate point, Runnable runnable){
		animateTo(point, m_Zoomer.getZoomVal(), m_Rotator.getAngle(), m_3DController.getAngle(), m_ADInter, 
				  1, runnable, null);
	}
	
	/**
	 * @brief 带动画, 从当前地图中心移动到指定点，并调整到指定比例尺
	 */
	public void animateTo(MapCoordinate point, int zoom){
		// The int is passed as the zoom value to animateTo, not as a zoom index.
		animateTo(point, zoom, m_Rotator.getAngle(), m_3DController.getAngle(), m_ADInter, 
				  3, null, null);
	}
	
	/**
	 *@brief 减速动画
	 */
	public void decelerateAnimateTo(MapCoordinate point){
		// Type 3 with the current zoom value means the zoom runs but stays constant, so only the
		// focus moves, eased by the decelerate interpolator.
		animateTo(point, m_Zoomer.getZoomVal(), m_Rotator.getAngle(), m_3DController.getAngle(), m_DInter, 
				  3, null, null);
	}

	
	/**
	 * @brief 动画到指定状态
	 * type 按位组合: 1 中心移动, 2 缩放, 4 旋转, 8 斜视角
	 */
	public synchronized void animateTo(MapCoordinate point, float zoom, float nangle, float dangle,
			Interpolator iter, int type, Runnable runnable, Message message){
		//如果已经进行动画, 关闭之前的部分动画
		stopAnimation(type, false);
		
		//计算动画时间
		int durtime = 1000;
		// The duration is 1000 ms unless the focus or zoom changes. In that case it is 5 ×
		// sqrt(pixel distance² + 10000 if the zoom changes), capped at 2000. A move of (60,80)
		// pixels gives 500 ms, a zoom with no move gives 500 ms, and (300,400) gives 2500, which
		// is capped to 2000.
		float zoomval = m_Zoomer.getZoomVal();
		{
			int zoomtime = 0;
			if(zoomval != zoom){
				//如果有缩放, 则把屏幕对角线折算成点
				zoomtime = 10000;
			}
			
			// Rotation-only or tilt-only animations skip this and keep 1000 ms.
			if(point.x != m_Focus.x || point.y != m_Focus.y || zoomval != zoom){
				ScrCoordinate scrp = m_Projection.toPixels(point.x, point.y);
				ScrCoordinate censcr = m_Projection.toPixels(m_Focus.x, m_Focus.y);
				durtime = (int) Math.min(2000, (Math.sqrt((scrp.x - censcr.x) * (scrp.x - censcr.x) +
													(scrp.y - censcr.y) * (scrp.y - censcr.y) + 
													zoomtime)) * 5);
			}
		}
		
		//创建动画对象
		MapAnimator.MapAnimatCoordinate start = new MapAnimator.MapAnimatCoordinate(m_Focus.x, m_Focus.y, zoomval, m_Rotator.m_iAngle, m_3DController.getAngle());
		// Both endpoints carry all five components. Each animator uses only the components
		// selected by its type bit.
		MapAnimator.MapAnimatCoordinate end = new MapAnimator.MapAnimatCoordinate(point.x, point.y, zoom, nangle, dangle);
		// The stopAnimation call above dropped any running animators for these bits without
		// jumping to their end, so a new animation starts from the current interpolated state.
		if((type & 2) != 0){
			m_ZoomAnimator = new MapAnimator(start, end, durtime, iter, 2, false);
			m_ZoomAnimator.startNow();
		}
		if((type & 1) != 0){
			if(type == 1)
				m_FocusAnimator = new MapAnimator(start, end, durtime, iter, 1, true);
			else
				m_FocusAnimator = new MapAnimator(start, end, durtime, iter, 1, false);
			m_FocusAnimator.startNow();
		}
		if((type & 4) != 0){
			m_NAngleAnimator = new MapAnimator(start, end, durtime, iter, 4, false);
			m_NAngleAnimator.startNow();
		}
		if((type & 8) != 0){
			m_DAngleAnimator = new MapAnimator(start, end, durtime, iter, 8, false);
			m_DAngleAnimator.startNow();
		}
		
		// Sent once even when several animators start. A type 3 animation therefore gives one
		// START and later two END events.
		dispatchAnimationChanged(LISTENER_VALUE_ANI_START);
		
		//刷新
		m_bDirty = true;
		//触发渲染
		if(durtime > 3000){//如果动画在3秒以上, 直接调用完成
			stopAnimation(type, true);
			clean();
		}else{
			// Asks the surface to render a frame.
			repaint();
		}
	}
	
	public MapZoomer getZoomer(){
		return m_Zoomer;
	}
	
	/**
	 * @brief 动画单步
	 */
	private boolean stepSubAnimation(MapAnimator ani){
		// Returns true while the animator is still running, and false when it is null or has just
		// finished. When it finishes, the exact end values are applied so the last interpolated
		// frame does not leave the map short.
		boolean res = false;
		if(ani != null){
			res = ani.getInterpolation(m_InterpolatPoint);
			if(res){
				//未结束
				if((ani.m_iAniType & 1) != 0){
					// setCenter and setZoomVal each notify listeners, so focus and zoom listeners
					// fire on every frame of an animation.
					setCenter((int)m_InterpolatPoint.m_iLon, (int)m_InterpolatPoint.m_iLat);
					// A focus animation also applies the zoom. Both focus and zoom animations
					// apply the fractional value.
					setZoomVal(m_InterpolatPoint.m_iZoom);
				}
				if((ani.m_iAniType & 2) != 0){
					setZoomVal(m_InterpolatPoint.m_iZoom);
				}
				if((ani.m_iAniType & 4) != 0){
					rotate((int)m_InterpolatPoint.m_iNAngle, true);
				}
				if((ani.m_iAniType & 8) != 0){
					m_3DController.setAngle((int)m_InterpolatPoint.m_i3DAngle);
				}
			}else{
				//结束
				ani.getEnd(m_InterpolatPoint);
				if((ani.m_iAniType & 1) != 0){
					setCenter((int)m_InterpolatPoint.m_iLon, (int)m_InterpolatPoint.m_iLat);
					setZoomVal(m_InterpolatPoint.m_iZoom);
				}
				if((ani.m_iAniType & 2) != 0){
					setZoomVal(m_InterpolatPoint.m_iZoom);
				}
				if((ani.m_iAniType & 4) != 0){
					rotate((int)m_InterpolatPoint.m_iNAngle, true);
				}
				if((ani.m_iAniType & 8) != 0){
					m_3DController.setAngle((int)m_InterpolatPoint.m_i3DAngle);
				}
				
				// Clears the dirty flag as soon as any one animator ends, even while others are
				// still running.
				clean();
				dispatchAnimationChanged(LISTENER_VALUE_ANI_END);
			}
		}
		return res;
	}
	/**
	 * Steps the four animators in a fixed order (zoom, focus, rotation, tilt), clears the finished
	 * ones and returns true if any is still running.
	 */
	public synchronized boolean stepAnimation(){
		boolean res = false;
		
		if(!stepSubAnimation(m_ZoomAnimator)){
			m_ZoomAnimator = null;
		}else{
			res = true;
		}
		if(!stepSubAnimation(m_FocusAnimator)){
			m_FocusAnimator = null;
		}else{
			res = true;
		}
		if(!stepSubAnimation(m_NAngleAnimator)){
			m_NAngleAnimator = null;
		}else{
			res = true;
		}
		if(!stepSubAnimation(m_DAngleAnimator)){
			m_DAngleAnimator = null;
		}else{
			res = true;
		}
		
		return res;
	}
	
	/**
	 * @brief 停止指定动画
	 */
	private void stopSubAnimation(MapAnimator ani, boolean jump){
		// Without jump the animator is just dropped by the caller. With jump the end state is
		// applied as in the finish branch, but with no clean and no END event.
		if(jump && ani != null){
			ani.getEnd(m_InterpolatPoint);
				
			if((ani.m_iAniType & 1) != 0){
				setCenter((int)m_InterpolatPoint.m_iLon, (int)m_InterpolatPoint.m_iLat);
				setZoomVal(m_InterpolatPoint.m_iZoom);
			}
			if((ani.m_iAniType & 2) != 0){
				setZoomVal(m_InterpolatPoint.m_iZoom);
			}
			if((ani.m_iAniType & 4) != 0){
				rotate((int)m_InterpolatPoint.m_iNAngle, true);
			}
			if((ani.m_iAniType & 8) != 0){
				m_3DController.setAngle((int)m_InterpolatPoint.m_i3DAngle);
			}
		}
	}
	/** 
	 * @brief 停止动画
	 */
	public synchronized void stopAnimation(int type, boolean jumpToFinish){
		// The order is focus, zoom, tilt, rotation. Every selected animator is set to null whether
		// or not it was running.
		if((type & 1) != 0){
			stopSubAnimation(m_FocusAnimator, jumpToFinish);
			m_FocusAnimator = null;
		}
		if((type & 2) != 0){
			stopSubAnimation(m_ZoomAnimator, jumpToFinish);
			m_ZoomAnimator = null;
		}
		if((type & 8) != 0){
			stopSubAnimation(m_DAngleAnimator, jumpToFinish);
			m_DAngleAnimator = null;
		}
		if((type & 4) != 0){
			stopSubAnimation(m_NAngleAnimator, jumpToFinish);
			m_NAngleAnimator = null;
		}
		
	}
	
	/**
	 * @brief 地图滚动
	 */
	public void scrollBy(int xPixel, int yPixel){
		// Offsets the scroll focus pixel by the given amount. For example, with a window starting
		// at 0, 800 wide and factor 0.5, the x is 400 + xPixel. The result then gets the same wrap
		// and clamp as setCenter.
		int desx = (int)(m_Window.m_iStartX + m_Window.m_iWindowWidth * m_ScrollFocusXFactor) + xPixel;
		int desy = (int)(m_Window.m_iStartY + m_Window.m_iWindowHeight * m_ScrollFocusYFactor) + yPixel;
		m_Projection.fromPixels(desx, desy, m_Focus);
		
		while(m_Focus.x < -648000000) m_Focus.x += 1296000000;
		while(m_Focus.x > 648000000) m_Focus.x -= 1296000000;
		
		if(m_Focus.y < -324000000) m_Focus.y = -324000000;
		if(m_Focus.y > 324000000) m_Focus.y = 324000000;

		//回调焦点状态
		dispatchFocusChanged();
	}
	
	void repaint(){
		//触发渲染
		m_Surface.requestRender();
	}
	
	public boolean isDirty(){
		return m_bDirty;
	}
	
	void clean(){
		m_bDirty = false;
	}
	
	/** 
	 * @brief 3D角度变化回调
	 */
	@Override
	public void onAngleChanged(int angle) {
		// The angle argument is not used. Listeners are sent the angle read back from the 3D
		// controller.
		dispatchDAngleChanged();
	}
	
	/**
	 * @brief 地图状态监听器, 整张地图状态发生变化时, 会回调此监听器
	 */
	public static interface MapStatusListener{
		public void onMapStatusChanged(int type, int value);
	}
	
	/**
	 * @brief 修改地图模式
	 * @param mapmode 地图模式
	 */
	public void setMapMode(int mapmode){
	    //校准地图中轴的位置
        if(3 == mapmode){
            // Mode 3 puts the focus one third down the screen and sets zoom value 32. Modes 1 and
            // 2 centre the focus and cap the zoom at MAXDRVMODEZOOM. Other modes are only passed
            // to the zoomer. The zoom is set before the zoomer's mode changes.
            this.setScrollFocusFactor(0.5f, (float) (1/3.0));
            this.setZoomVal(32);
        }else if(2 == mapmode || 1 == mapmode){
            this.setScrollFocusFactor(0.5f, 0.5f);
            this.setZoomVal(Math.min(m_Zoomer.getZoomVal(), MapZoomer.MAXDRVMODEZOOM));
        }
        m_Zoomer.setMapMode(mapmode);
	}
}
