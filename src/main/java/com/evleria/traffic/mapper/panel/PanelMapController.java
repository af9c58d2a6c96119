/*
 * Shows zoom-in and zoom-out buttons over the map and hides them after 5000 ms without a map touch
 * or a show. Each show or map touch makes the buttons visible and restarts a one-shot Timer. The
 * timer's task posts to mHandler, which hides the buttons on the handler's thread. hidePanel stops
 * the countdown and makes the whole panel invisible but returns false, so PanelManager keeps this
 * instance attached and reuses it. reset switches the bottom padding between two precomputed
 * heights.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evleria.m3d.M3DSurface;
import com.evleria.traffic.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * FileName : PanelMapController.java
 * Description :地图缩放控制面板，一段时间无操作后自动隐藏按钮
 */
public class PanelMapController extends Panel implements M3DSurface.MapTouchEventListener {

	private static final int m_nTimeDelay=5000;
	private LinearLayout m_LinearLayout;
	ImageButton m_nImageZoomIn;
	ImageButton m_nImageZoomOut;
	private Timer mTimer;
	private TimerTask mTimerTask;
	int m_nWidht;
	int m_nHeight1;
	int m_nHeight2;
	int m_nBtnHeight;
	public PanelMapController(Context context) {
		super(context);
		init();
		
	}
	
	private void init(){
		
		
		// Top padding is twice the drawable's intrinsic height plus 10dp; with height 60 at
		// density 2 that gives 120 + 20 = 140 px. m_nHeight1 is then 60 + 40 + 20 = 120 px and
		// m_nHeight2 is 40 + 20 = 60 px, with each dp term truncated to int separately.
		m_nWidht = getResources().getDrawable(R.drawable.bg_dest_right_n).getIntrinsicHeight() + getResources().getDrawable(R.drawable.bg_dest_right_n).getIntrinsicHeight()
				  +(int)(getResources().getDisplayMetrics().density*10);
		m_nHeight1 = getResources().getDrawable(R.drawable.bg_dest_right_n).getIntrinsicHeight() + (int)(getResources().getDisplayMetrics().density*20)
				  +(int)(getResources().getDisplayMetrics().density*10);
		m_nHeight2 = (int)(getResources().getDisplayMetrics().density*20) + (int)(getResources().getDisplayMetrics().density*10);
		m_LinearLayout = (LinearLayout)LayoutInflater.from( mContext ).inflate(R.layout.panel_mapcontroller, null);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		setLayoutParams( lp );
		
		m_nImageZoomOut = (ImageButton)m_LinearLayout.findViewById( R.id.panel_mapcontroller_zoom_out );
		m_nImageZoomIn = (ImageButton)m_LinearLayout.findViewById( R.id.panel_mapcontroller_zoom_in );
	
		addView(m_LinearLayout);
		
		setPadding(5, m_nWidht, 5, m_nHeight1);
		// Registers for map touches, so onMapTouchEvent can reveal the buttons and restart the
		// countdown.
		mApplication.getMapAct().getMap().addTouchEventListener( this );		
		setMapControllerTimer(m_nTimeDelay);
		onClick();
	}
	//设置隐藏的timertask
	private void setMapControllerTimer(int delay){
	
		
		// Cancelling the old Timer and task first means only the latest countdown can fire;
		// Timer.cancel also ends that Timer's background thread.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
		
		mTimerTask = new TimerTask(){
			
			@Override
			public void run(){
				// Runs on the Timer thread, so the hiding is handed to mHandler instead of
				// touching views here.
				mHandler.sendEmptyMessage( 0 );
			}
			
		};
		mTimer = new Timer();
		mTimer.schedule( mTimerTask, delay );
		
	}
    
	
	/**
	 * Created as a field initializer, which runs before the constructor body, so it already exists
	 * when init starts the first timer. The no-argument Handler binds to the constructing thread's
	 * looper.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			hideSelf();
		}
		
	};

	@Override
	protected void showPanel() {	
		showSelf();
		setMapControllerTimer(m_nTimeDelay);
    	if(getVisibility() != View.VISIBLE)
    		setVisibility(View.VISIBLE);
    	invalidate();
	}

	@Override
	protected boolean hidePanel() {
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
    	setVisibility( View.INVISIBLE );
		// false keeps this instance attached and cached by PanelManager.
		return false;
	}

	@Override
	protected boolean onActivityResult_2(int requestCode, int resultCode,
			Intent data) {
		return false;
	}
	public void onClick(){
		m_nImageZoomOut.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View vv) {
				// Zooms only when the map allows it, then asks for a redraw.
				if(mApplication.getMapAct().getMap().canZoomOut())
				{
					mApplication.getMapAct().getMap().zoomOut();
					mApplication.getMapAct().getMap().postInvalidate();				
				}	
			}
		});
		
		m_nImageZoomIn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mApplication.getMapAct().getMap().canZoomIn())
				{
					mApplication.getMapAct().getMap().zoomIn();
					mApplication.getMapAct().getMap().postInvalidate();
				}
			}
		});
	}
	@Override
	protected void reset(Message message) {
		if(null!=message){
			// arg2 1 selects the taller bottom padding and 2 the shorter one; other values and a
			// null message change nothing.
			switch (message.arg2) {
			case 1:
				this.setPadding(5 , m_nWidht, 5, m_nHeight1);
				break;
			case 2:
				this.setPadding(5 , m_nWidht, 5, m_nHeight2);
				break;
			}
		}
	
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {	
		return false;
	}

	@Override
	protected boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	private void showSelf() {
		m_nImageZoomOut.setVisibility(View.VISIBLE);
		m_nImageZoomIn.setVisibility( View.VISIBLE );
	}
	private void hideSelf() {
		// GONE hides only the two buttons; the panel itself stays visible, so a map touch can
		// bring them back.
		m_nImageZoomOut.setVisibility( View.GONE );
		m_nImageZoomIn.setVisibility( View.GONE );
	}

	@Override
	protected void onPausePanel() {	
	}

	@Override
	protected void onResumePanel() {
	}

	@Override
	public void onMapTouchEvent(MotionEvent event) {
		showSelf();
		setMapControllerTimer(m_nTimeDelay);
	}
}
