/*
 * A GLSurfaceView that turns touch input into map movement. Events with one finger go to a
 * GestureDetector for scroll, fling, long press, single tap and double tap. Events with two or
 * more fingers rotate and pinch-zoom the map through MapController, then call requestRender. Every
 * event first reaches the touch listeners, then the overlay bundle, which can consume it. The
 * fields for the last angle, the last finger positions, the multi-touch flag and the multi-touch
 * counter carry gesture state from one event to the next. The map controller, projection, overlays
 * and layers are used without null checks, so they must be assigned before the first event
 * arrives.
 */
package com.evleria.m3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.OverlayBundle;
import com.evleria.maplet.mapex.MapController;
import com.evleria.maplet.mapex.MapPointEx;
import com.evleria.maplet.mapex.Projection;
import com.evleria.maplet.mapex.ScrCoordinate;

import java.util.ArrayList;
import java.util.List;

/*
 * Open GL Surface的管理类 管理M3D Engine
 */
class M3DGLSurface extends GLSurfaceView {
	private GestureDetector m_GestureDetector;
	// 最后一次监测到Multiple Touch的角度
	private int m_iLastAngle;
	/**
	 * Sentinel meaning no reference angle is recorded yet; the single-finger branch resets the
	 * angle to this value.
	 */
	private static final int NOT_A_ANGLE = Integer.MIN_VALUE;

	M3DController m_3DCtrl;
	MapController m_MapCtrl;
	Projection m_Proj;
	private boolean m_bCanRota = true; // 旋转是否可用
	/**
	 * In modes 2 and 3, onTouchEvent consumes every event without doing anything.
	 */
	protected int m_iMapMode = 1;
	
	HelloMap mapView;
	OverlayBundle overlayBundle;
	M3DUsrIcon usrPointLayer;
	M3DLabelLayer labelContext;

	/**
	 * POI tap listeners are called from onSingleTapConfirmed, long-press listeners from
	 * onLongPress, and touch listeners for every event outside modes 2 and 3.
	 */
	List<M3DSurface.POITapedListener> POITapedListenerList = new ArrayList<M3DSurface.POITapedListener>();
	List<M3DSurface.LongPressListener> LongPressListenerList = new ArrayList<M3DSurface.LongPressListener>();
	List<M3DSurface.MapTouchEventListener> TouchEventListenerList = new ArrayList<M3DSurface.MapTouchEventListener>();

	public M3DGLSurface(Context context) {
		super(context);

		m_GestureDetector = new GestureDetector(context,
				new TouchGestureDetecter());
		m_GestureDetector
				.setOnDoubleTapListener(new DoubleClickDetecter());

		// 初始化角度标志值
		m_iLastAngle = NOT_A_ANGLE;
		m_iMapMode = 1;
	}

	public void setRotaEnable(boolean bEnable) {
		m_bCanRota = bEnable;
	}

	// The Multiple Touch's pointer
	private float m_iLastX0;
	private float m_iLastY0;
	private float m_iLastX1;
	private float m_iLastY1;
	private boolean m_bLastMultiple;
	private boolean m_bRotating;
	private boolean m_bBending;

	/*
	 * 单指：拖动和点取；两指：旋转和缩放。
	 * 两指的角度为第一个点到第二个点的连线在单位圆中的角度。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// 模式2和模式3下不处理触摸事件
		if(2 == m_iMapMode || 3 == m_iMapMode)
			return true;
		
		for(M3DSurface.MapTouchEventListener lis: TouchEventListenerList ){
			lis.onMapTouchEvent(event);
		}
		
	    // When the overlay consumes the event, no map gesture runs, but the touch listeners have
	    // already seen it.
	    if (overlayBundle.onTouchEvent(event, mapView)) {
	    	return true;
	    }

		if (2 <= event.getPointerCount()) // 两点 旋转 缩放事件
		{

			if (m_bLastMultiple) {

			}

			int iAngle = 0;
			if(!m_bBending)
			{
				float pointDelta;
				float pointDist;
				double alpha;
				// 计算第一个点和第二个点的在单位圆中的角度
				pointDelta = event.getX(1) - event.getX(0);
				pointDist = (float) Math.sqrt(pointDelta * pointDelta
						+ (event.getY(1) - event.getY(0))
						* (event.getY(1) - event.getY(0)));

				// acos gives 0 to 180 degrees, and a negative dy mirrors the result to cover the
				// full circle. For example, finger 0 at (0,0) and finger 1 at (10,-10):
				// acos(10/14.14) is 45 degrees, dy is below zero, so the angle is 315.
				alpha = Math.acos(pointDelta / pointDist) * 180.0 / Math.PI;
		
                iAngle = (int)alpha;
                if(event.getY(1) - event.getY(0)<0){
      			  iAngle = 360 - iAngle;
      		  }

			}

			boolean bRotate = false;
			// Rotation needs rotation to be enabled, an earlier two-finger event, and an angle
			// that is more than 10 degrees from the reference or a rotation already in progress.
			// For example, a reference of 90 and a current angle of 105 differ by 15, which
			// passes.
			if (m_bCanRota
					&& m_bLastMultiple
					&& ((!m_bBending && (Math.abs(iAngle - m_iLastAngle) > 10) || m_bRotating)))
			{

				if (!m_bBending){
					bRotate = true;
				}
			}

			// 如果是旋转的话
			if (bRotate) {
				// 判断是否是手指交错换位
				float X0delta = m_iLastX0 - event.getX(0);
				float Y0delta = m_iLastY0 - event.getY(0);
				float X1delta = m_iLastX1 - event.getX(1);
				float Y1delta = m_iLastY1 - event.getY(1);
				// Fingers moving in opposite directions give a negative product. For example,
				// finger 0 moves +4 in x (X0delta -4) and finger 1 moves -3 (X1delta 3), so the
				// product is -12 and rotation starts; a drag with both fingers one way gives a
				// positive product.
				if ((X0delta * X1delta) < -10 || (Y0delta * Y1delta) < -10) {
					m_bRotating = true;

					// 停止当前动画
					m_MapCtrl.stopAnimation(4, false);

					// 当前旋转角
					int ri = m_MapCtrl.getRotateAngle();
					// 增量
					int ai = iAngle - m_iLastAngle;

					// Once rotating, the reference angle follows every event, so ai is only the
					// change since the previous event.
					m_MapCtrl.rotate(ri - ai);
					
					requestRender();
				}

			}

            getMotionEventDetail(event);
			// Zoom applies only on ACTION_MOVE, once a previous value exists and more than three
			// two-finger events have passed, so the first events only set up the baseline. A
			// previous value of 100 and a current value of 120 call scaleBy(1.2).
			if(m_fLastAverageDistanceFromCenter != -1.0 && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)
	        {
				if (m_iMultiTouchCnt > 3){
					double scaleFactor = m_fCurAverageDistanceFromCenter / m_fLastAverageDistanceFromCenter;
					m_MapCtrl.scaleBy(scaleFactor);

					requestRender();
				}

	        }
			// The counter is reset only in the single-finger branch.
			m_iMultiTouchCnt++;
			
			m_fLastAverageDistanceFromCenter = m_fCurAverageDistanceFromCenter;


			m_bLastMultiple = true;

			// 记录本次两指的角度
			if (NOT_A_ANGLE == m_iLastAngle || m_bRotating) {
				m_iLastAngle = iAngle;
			}

			// 记录此次的点坐标
			m_iLastX0 = event.getX(0);
			m_iLastY0 = event.getY(0);
			m_iLastX1 = event.getX(1);
			m_iLastY1 = event.getY(1);

			// getAction is compared without masking, and one finger of two lifting reports a
			// pointer-up action, not ACTION_UP. So in most cases this returns early, and the
			// single-finger branch clears the state.
			if (MotionEvent.ACTION_UP != event.getAction()
					&& MotionEvent.ACTION_CANCEL != event.getAction()) // 对于除两指消失外的操作不处理相关交互事件
			{
				return true;
			}

			m_iLastAngle = NOT_A_ANGLE;
			m_bLastMultiple = false;
			m_bBending = false;
			m_bRotating = false;
		
			return true;
		} else // 单点 拖动和点取
		{
			
			// Only this first single-finger event after a two-finger phase is kept from the
			// detector, because m_bLastMultiple is cleared just below.
			if (m_bLastMultiple) {
				// 对于两点变一点的事件不处理滚动
				// NOTE： 这是个比较tricky 的实现
			} else {
				m_GestureDetector.onTouchEvent(event); // 只要没有经过两指状态，就可以处理滚动事件
			}

			m_iLastAngle = NOT_A_ANGLE;
			m_bLastMultiple = false;
			m_bBending = false;
			m_bRotating = false;
			m_iMultiTouchCnt = 0;
			
			return true;
		}
	}
	
	private int m_iMultiTouchCnt;

	private double m_fCurAverageDistanceFromCenter = -1;
	private double m_fLastAverageDistanceFromCenter = -1;

	/**
	 * Sums the positions to find the centroid, truncating to int, then adds each finger's distance
	 * from it to the field's existing value and divides by the finger count. For fingers at (0,0)
	 * and (100,0) the centroid is (50,0) and each distance is 50.
	 */
	private void getMotionEventDetail(MotionEvent event) {
		int centerx = 0, centery = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			centerx += event.getX(i);
			centery += event.getY(i);
		}

		centerx /= event.getPointerCount();
		centery /= event.getPointerCount();

		for (int i = 0; i < event.getPointerCount(); i++) {
			float dx = event.getX(i) - centerx;
			float dy = event.getY(i) - centery;
			m_fCurAverageDistanceFromCenter += Math.sqrt(dx * dx + dy * dy);
		}
		
	 m_fCurAverageDistanceFromCenter /= (double)(event.getPointerCount());
	   
			
	}

	private class TouchGestureDetecter implements
			GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {

			return true; // 继续
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Any fling that involves more than one finger, or that follows a two-finger phase, is
			// ignored.
			if (1 < e1.getPointerCount()
					|| 1 < e2.getPointerCount()
					|| m_bLastMultiple) {
				return false;
			}

			MapCoordinate mapcenter = m_MapCtrl.getCenterRef();
			ScrCoordinate centerscr = m_Proj.toPixels(mapcenter.x, mapcenter.y);

			// 速度缩小为1/16后作为位移
			short xx = (short) (velocityX / 16);
			short yy = (short) (velocityY / 16);

			MapCoordinate despoint = m_Proj.fromPixels(
					centerscr.x - xx, centerscr.y - yy);

			m_MapCtrl.decelerateAnimateTo(despoint);
			requestRender();

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (1 < e.getPointerCount() || m_bLastMultiple) {
				return;
			}

			// 低于该屏幕纵坐标的点才处理
			int y = (int) e.getY();
			// The low 16 bits of the packed glToPixel result, read as a signed short and clamped
			// at 0, give a screen y. Presses above it are ignored.
			int sxy = M3DEngine.glToPixel(0, getHeight() * 2, 0);
			int miny = Math.max(0, (short) (0xffff & sxy));
			if (y < miny) {
				return;
			}
            	int[] gxy = new int[2];
				MapCoordinate poi = new MapCoordinate();
				M3DEngine.pixelToLonLat((short) e.getX(),
						(short) e.getY(), gxy);
				poi.x = gxy[0];
				poi.y = gxy[1];

				// Hit-testing checks the user point layer first, then the label layer, and
				// otherwise passes null. Every listener also gets the lon/lat and the screen
				// point.
				MapPointEx fuz = usrPointLayer.getPointAtLocation(
						(int) e.getX(), (int) e.getY());
				if (null != fuz) {
					for(M3DSurface.LongPressListener lis: LongPressListenerList ){
						ScrCoordinate epoint = new ScrCoordinate((short)e.getX(),(short) e.getY());
						lis.onLongPress(fuz,poi,epoint);
					}

				} else {
					fuz = 	labelContext.getPointAtLocation((int) e.getX(), (int) e.getY());
		              if (null != fuz) {
		        			for(M3DSurface.LongPressListener lis: LongPressListenerList ){
		        				ScrCoordinate epoint = new ScrCoordinate((short)e.getX(),(short) e.getY());
		        				lis.onLongPress(fuz,poi,epoint);
		        			}
		              }
		              else{

	        			for(M3DSurface.LongPressListener lis: LongPressListenerList ){
	        				ScrCoordinate epoint = new ScrCoordinate((short)e.getX(),(short) e.getY());
	        				lis.onLongPress(null,poi,epoint);
	        			}
		              }
				}
				return;
			
			
		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
				float distanceX, float distanceY) {

			if (1 < arg0.getPointerCount() || 1 < arg1.getPointerCount()
					|| m_bLastMultiple) {
				return false;
			}

			// Running animation is stopped before the truncated scroll distance is applied.
			m_MapCtrl.stopAnimation(1, false);
			int xSize = (int) (distanceX);
			int Ysize = (int) (distanceY);
			m_MapCtrl.scrollBy(xSize, Ysize);

			requestRender();

			return true;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			// Taps are handled in onSingleTapConfirmed of the double-tap listener.
			return false;
		}
	}

	private class DoubleClickDetecter implements GestureDetector.OnDoubleTapListener{
		@Override
		public boolean onDoubleTap(MotionEvent arg0) {

			if (1 < arg0.getPointerCount()
					|| m_bLastMultiple) {
				return false;
			}
			int y = (int) arg0.getY();
			int sxy = M3DEngine.glToPixel(0, getHeight() * 2, 0);
			int miny = Math.max(0, (short) (0xffff & sxy));
			// Taps above the cutoff are consumed without zooming.
			if (y < miny) {
				return true;
			}

	            	 int[] gxy = new int[2];
				     MapCoordinate poi = new MapCoordinate();
				    M3DEngine.pixelToLonLat((int) arg0.getX(), y
								, gxy);
			         poi.x = gxy[0];
			        poi.y = gxy[1];
		             // Zooms in around the tapped lon/lat.
		             m_MapCtrl.zoomIn(poi);

			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent arg0) {
			if (1 < arg0.getPointerCount()
					|| m_bLastMultiple) {
				return false;
			}

			int y = (int) arg0.getY();
			int sxy = M3DEngine.glToPixel(0, getHeight() * 2, 0);
			int miny = Math.max(0, (short) (0xffff & sxy));
			if (y < miny) {
				return true;
			}
            	int[] gxy = new int[2];
				MapCoordinate poi = new MapCoordinate();
				M3DEngine.pixelToLonLat((short) arg0.getX(),
						(short) arg0.getY(), gxy);
				poi.x = gxy[0];
				poi.y = gxy[1];

			// Overlays get the tap first, and a consumed tap skips POI hit-testing.
			if(overlayBundle.onTap(poi,mapView))
			{
				return true;
			}

				MapPointEx fuz = usrPointLayer.getPointAtLocation(
						(int) arg0.getX(), (int) arg0.getY());
				if (null != fuz) {
					for(M3DSurface.POITapedListener lis: POITapedListenerList ){
						lis.onPOITaped(fuz);
					}

				} else {
					// The listeners are called with the label layer's result even when it is null.
					fuz = 	labelContext.getPointAtLocation((int) arg0.getX(), (int) arg0.getY());
					for(M3DSurface.POITapedListener lis: POITapedListenerList ){
						lis.onPOITaped(fuz);
					}
				}
				return true;
		}

	}
}
