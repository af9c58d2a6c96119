/*
 * Draws a direction icon that follows the map's 3D view and lets a tap switch the map's display
 * mode. The constructor loads the icon, finds the map through the application object and registers
 * this view as a map-status listener. onDraw tilts and rotates the icon to match the map's pitch
 * and rotation. onMapStatusChanged posts messages to the inner handler: a start message makes the
 * icon visible again, while a delayed end message is queued once the map is flat and unrotated. If
 * the icon fails to load, none of the map wiring happens and every method does nothing.
 */
package com.evleria.traffic.mapper.panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.evleria.maplet.HelloMap;
import com.evleria.maplet.mapex.MapController;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;

public class DirectionLayer extends ImageView implements MapController.MapStatusListener{

	private Context mContext;
	/* 用于控制层的显示 */
	AlphaAnimation dimAni = new AlphaAnimation(1f, 0);
	private HelloMap mapView;
	private MapController mapController;
	private Handler naviHandler;// 用于接收地图操作消息，更新方向图标
	private Drawable icon;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 开始
				dimAni.reset();
				DirectionLayer.this.setVisibility(View.VISIBLE);
				break;
			case 1:// 结束
				break;

			}
		}

	};

	
	public  DirectionLayer(Context context) {
		super(context);
		mContext=context;
		dimAni.setDuration(1000);
		try {
			icon = context.getResources().getDrawable(R.drawable.mapdir);
		} catch (Exception e) {
			icon = null;
		}
		if (icon != null) {
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			setImageDrawable(icon);
			
			// Map wiring happens only when the icon loaded, so mapController and mapView stay null
			// otherwise; onDraw, onTouchEvent and onMapStatusChanged check for that.
			mapView=((ApplicationEx) (context.getApplicationContext())).getMapAct().getMap();
			mapController=mapView.getController();
			mapController.registerStatusListener(this, 10);
			naviHandler = handler;
		}
	
		
	}
	
@Override
public void onDraw(Canvas canvas) {
	if (mapController != null) {
	
		canvas.save();
		// Moves the origin to the view centre so the tilt and rotation below pivot about the
		// icon's middle, then moves it back before drawing.
		canvas.translate(getWidth() / 2, getHeight() / 2);
		Matrix matrix = new Matrix();
		Camera mCamera = new Camera();
		mCamera.save();
		// Tilt is two thirds of the map's pitch away from 90: a DAngle of 90 gives no tilt, and 45
		// gives (90-45)*2/3 = 30 degrees.
		mCamera.rotateX((90 - mapController.getDAngle()) * 2 / 3);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		canvas.concat(matrix);
		// Rotates opposite to the map rotation, so the icon turns against the map.
		canvas.rotate(-mapController.getRotateAngle());
		canvas.translate(-getWidth() / 2, -getHeight() / 2);
		super.onDraw(canvas);
		canvas.restore();
	}
}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Acts only on ACTION_DOWN, so one tap changes the mode once; true is returned for every
		// event, so the view consumes all touches.
		if (null!=mapView && ev.getAction() == MotionEvent.ACTION_DOWN) {
			((ApplicationEx) (mContext
					.getApplicationContext()))
					.setMapNorth(true);

			((ApplicationEx) (mContext.getApplicationContext()))
					.setTapDirectionLayer(true);
			// North is set true before this switch; mode 2 sets it back to false as it switches to
			// mode 3 with tracking and a fixed zoom of 32, while mode 3 goes back to mode 2 with
			// tracking off.
			switch (mapView.getMapMode()) {
			case 1://导航
				mapView.reset(true);//整体概览
				break;
			case 2:
				mapView.getController().stopAnimation(
						15, false);
				mapView.setMapMode(3);
				mapView.getController().setZoomVal(32);
				((ApplicationEx) mContext.getApplicationContext()).setM_bMapTracking(true);
    			((ApplicationEx) mContext.getApplicationContext()).setMapNorth(false);
				break;
			case 3:
				mapView.setMapMode(2);
				mapView.MapIncDriveLine();
				((ApplicationEx) mContext.getApplicationContext()).setM_bMapTracking(false);
				((ApplicationEx) mContext.getApplicationContext()).setMapNorth(true);
				mapView.reset(true);
				break;
			}
			mapView.postInvalidate(); 
				
			
			
		}
		return true;
	}

	@Override
	public void onMapStatusChanged(int msg, int value) {
		if(null!=mapController){
			// The map counts as flat only when the pitch is exactly 90 and the rotation exactly 0.
			if (90.0f == mapController.getDAngle()
					&& mapController.getRotateAngle() == 0) {// 地图为平面，更新图标

				if (this.getVisibility() == View.VISIBLE
						&& !handler.hasMessages(1)) {
					handler.sendEmptyMessageDelayed(1,
							2000);
				}

			} else {
				// Any tilt or rotation cancels a pending end message and sends a start message,
				// which shows the icon again.
				handler.removeMessages(1);// 删除消息
				handler.sendEmptyMessage(2);// 添加开始消息
			}
		}
		}



	

}
