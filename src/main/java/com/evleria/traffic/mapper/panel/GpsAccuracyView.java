/*
 * Draws the current position marker on the map, with a tinted circle for GPS accuracy and a bitmap
 * turned by the compass heading. onDraw takes the position from the application's current
 * location, or from the location saved in settings when there is none. When tracking is on it also
 * recentres the map on that position. An orientation-sensor listener, registered in onResume and
 * removed in onPause, stores the heading and asks for a redraw. onMapStatusChanged records whether
 * a map animation is running so that recentring waits until it ends.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;

import com.evleria.entry.service.SettingService;
import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.mapex.MapController;
import com.evleria.maplet.mapex.ScrCoordinate;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.route.CommonDefination;

/**
 * 绘制当前GPS定位情况，包括定位点本身和精度范围
 */

public class GpsAccuracyView extends View implements MapController.MapStatusListener {
	private Paint paint = new Paint(); // 定位点、 定位精确图圈
	private Paint paint1 = new Paint(); // 绘制Bitmap
	private MapCoordinate mc = new MapCoordinate(); // Map坐标
	private ScrCoordinate sc = new ScrCoordinate(); // Screen坐标
	private Bitmap m_bmCompass = null; // 标识定位点位图
	/**
	 * Heading used to rotate the marker bitmap: map rotation plus sensor azimuth, set by
	 * setnAngle.
	 */
	private float nAngle = 0;
	private ApplicationEx mApplication;
	private HelloMap mapview;
	private SensorManager mSensorManager;
	private MapCoordinate curCor = new MapCoordinate();
	/**
	 * Guards onResume and onPause so the sensor listener is registered at most once and
	 * unregistered only when registered.
	 */
	private boolean m_bRegistered = false;
	/**
	 * True between map animation start and end; while set, onDraw does not move the map centre.
	 */
	private boolean m_bAnimating = false;

	public GpsAccuracyView(Context context) {
		super(context);
		mApplication = (ApplicationEx) context.getApplicationContext();
		mapview = ((ApplicationEx) (context.getApplicationContext()))
				.getMapAct().getMap();
		mSensorManager = (SensorManager) mApplication
				.getSystemService(Context.SENSOR_SERVICE);
	}

	public void onPause() {
		if (m_bRegistered) {
			mSensorManager.unregisterListener(mListener);
			m_bRegistered = false;
		}
	}

	public void onResume() {
		if (!m_bRegistered) {
			mSensorManager.registerListener(mListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_NORMAL);
			m_bRegistered = true;
		}
	}

	@Override
	protected void onDraw(Canvas g) {
		double r = 0;
		Location loc = mApplication.getmCurrentLocation();
		if (null == loc) {
			m_bmCompass = BitmapFactory.decodeResource(getResources(),
					R.drawable.nav_notification_icon_suspended);
			SettingService mSettingService = new SettingService(
					mapview.getContext());
			int preX = mSettingService.getLocationLon();
			int preY = mSettingService.getLocationLat();
			mc.x = preX;
			mc.y = preY;
		} else {
			m_bmCompass = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_navigator);
			// Degrees are scaled to the map's integer coordinates by
			// CommonDefination.MAPDATAFACTOR.
			mc.x = (int) (loc.getLongitude() * CommonDefination.MAPDATAFACTOR);
			mc.y = (int) (loc.getLatitude() * CommonDefination.MAPDATAFACTOR);
		}

		// A zero coordinate, for example no saved location, means nothing is drawn.
		if (mc.x == 0 || mc.y == 0) {
			return;
		}

		if (mApplication.isM_bMapTracking()) {
			mapview.getController().getCenter(curCor);
			// Recentres only when no animation is running and the controller is not dirty, and
			// only if the centre differs, so a redraw does not restart map movement.
			if (!m_bAnimating && !mapview.getController().isDirty()) {
				if (mc.x != curCor.x || mc.y != curCor.y) {
					mapview.getController().setCenter(mc.x, mc.y);
					mapview.postInvalidate();
				}
			}
		}

		if (!isLocationOnScreen(mc))
			return;
		if (!mapview.LonLat2Screen(mc, sc))
			return;
		int zoom = (int) mapview.getController().getZoomVal();
		if (loc != null && loc.hasAccuracy()) {// GPS定位正常
			// Accuracy is scaled by 40/zoom before conversion to pixels: accuracy 20 m at zoom 32
			// gives 20*40/32 = 25 m.
			r = loc.getAccuracy() * 40.f / zoom;
			r = mapview.getController().getProjection()
					.metersToEquatorPixels((int) r);
		} else {
			// A location without accuracy uses a fixed 30 m radius; no location at all uses 200 m.
			if (loc != null)
				r = mapview.getController().getProjection()
						.metersToEquatorPixels(30);
			else
				// 当处于模拟导航模式或者GPS不可用时
				r = mapview.getController().getProjection()
						.metersToEquatorPixels(200);
		}
		g.save();
		paint.setColor(Color.BLUE);
		paint.setAlpha(25);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(50, 0x66, 0x99, 0xFF));
		paint.setStyle(Paint.Style.FILL);
		g.translate(sc.x, sc.y);
		Matrix matrix = new Matrix();
	
			// The circle is drawn only when its radius is over 15 pixels. Its camera tilt of 90
			// minus the pitch stays on the canvas, so the bitmap below is drawn in the same tilted
			// plane.
			if (r > 15) {
				Camera mCamera = new Camera();
				mCamera.save();
				mCamera.rotateX(90 - mapview.getController().getDAngle());
				mCamera.getMatrix(matrix);
				g.concat(matrix);
				g.drawCircle(0, 0, (float) r, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				paint.setColor(Color.argb(80, 0x00, 0x33, 0x99));
				g.drawCircle(0, 0, (float) r, paint);
			}
		

		Matrix matrix2 = new Matrix();
		// Rotates about the bitmap's own centre, and the translate below centres the bitmap on the
		// position point.
		matrix2.setRotate(nAngle, (float) (m_bmCompass.getWidth() / 2),
				(float) (m_bmCompass.getHeight() / 2));
		g.translate((float) -(m_bmCompass.getWidth() / 2),
				(float) -(m_bmCompass.getHeight() / 2));
		g.drawBitmap(m_bmCompass, matrix2, paint1);
		g.restore();
	}

	private void setnAngle(float orentation) {
		// For example, a map rotation of 30 and an azimuth of 90 give a heading of 120.
		float angle = mapview.getController().getRotateAngle() + orentation;
		this.nAngle = angle;
	}

	/*
	 * 判断当前位置是否在可见区域？
	 */
	private boolean isLocationOnScreen(MapCoordinate location) {
		boolean update = false;
		// Returns false while the map load state is 0. The bounds checked are the map view's width
		// and height, not this view's.
		if (mapview.MapGetLoadState() != 0) {
			ScrCoordinate tempPoint = new ScrCoordinate();
			mapview.LonLat2Screen(location, tempPoint);
			Rect screen = new Rect();
			screen.set(0, 0, mapview.getWidth(), mapview.getHeight());
			update = screen.contains(tempPoint.x, tempPoint.y);
		}
		return update;
	}

	SensorEventListener mListener = new SensorEventListener() {
		long lastInvalidateTime = 0;
		float lastAngle = 0;

		public void onSensorChanged(SensorEvent event) {
			float orentation = event.values[0];

			// A reading is taken on the first event (lastAngle still 0) or when the azimuth moves
			// by at least 10 degrees; smaller changes are dropped.
			if (0 == lastAngle
					|| Math.abs(orentation - lastAngle) >= 10) {
				lastAngle = orentation;
				setnAngle(orentation);
				// Redraws at most once per 500 ms, but the new heading is stored even when the
				// redraw is skipped, so the next draw uses it.
				if ((System.currentTimeMillis() - lastInvalidateTime) > 500) {
					postInvalidate();
					lastInvalidateTime = System.currentTimeMillis();
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	};

	@Override
	public void onMapStatusChanged(int msg, int value) {
		switch (msg) {
		case 16:// 地图动画状态
			switch (value) {
			case 1:// 动画开始
				m_bAnimating = true;
				break;
			case 2:// 动画结束
				m_bAnimating = false;
				break;
			}
			break;
		}
	}


}
