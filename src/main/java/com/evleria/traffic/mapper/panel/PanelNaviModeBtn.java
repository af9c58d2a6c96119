/*
 * A clickable button anchored bottom-right that switches the map into car-view navigation. A click
 * sets the application mode to MAP_MODE_NAVI_MODE, posts MESSAGE_PANEL_SET for
 * PANEL_MODE_NAVI_MODE, turns north-up on and tracking off, clears the map bubble, and puts the
 * engine in mode 2. PanelNavi's back-key handling later returns the engine to mode 1. reset
 * recomputes the button's bottom margin from two pixel heights measured at construction, the
 * message's arg2 and the tracking flag.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evleria.maplet.HelloMap;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIInfoList;
import com.evleria.uicommon.Constant;

public class PanelNaviModeBtn extends Panel {
	
	private HelloMap mMapEngine;
	private ITIService mTrafficService;
	private TIInfoList mPlayList;
	
	private ImageView	iv_ref;
	
	/**
	 * Pixel offsets used for the bottom margin; they are zero until the constructor measures them.
	 */
	private int height1 =0,height2 =0;
	/**
	 * Layout case kept between resets. It starts at 1 and is changed only by arg2 values below 3.
	 */
	private int type = 1;
	
	public PanelNaviModeBtn(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		
		// height1 is the bg_dest_right_n drawable's height plus 30dp in pixels; height2 is 30dp
		// alone. For example, at density 2 with a 48px drawable, height1 = 48 + 40 + 20 = 108 and
		// height2 = 60.
		height1=getResources().getDrawable(R.drawable.bg_dest_right_n).getIntrinsicHeight()+(int)(20 * getResources().getDisplayMetrics().density)+(int)(10 * getResources().getDisplayMetrics().density);
		height2=(int)(20 * getResources().getDisplayMetrics().density)+(int)(10*getResources().getDisplayMetrics().density);
		
		this.setClickable(true);
		this.setBackgroundResource(R.drawable.panel_refresh_road);
		
		mMapEngine = ((ApplicationEx)context.getApplicationContext()).getMapAct().getMap();
		
		if (mTrafficService == null)
			mTrafficService = MainInfo.GetInstance().getTrafficService();
		
		iv_ref= new ImageView(context);
		iv_ref.setBackgroundResource(R.drawable.ic_panel_dest_drive);
		
		addView(iv_ref);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		
		params.gravity=Gravity.BOTTOM|Gravity.RIGHT;
		
		
		// The initial margin is the same as reset's type 1 case with tracking off.
		params.bottomMargin=height1*2;
		
		setLayoutParams(params);
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message message = new Message();
	        	 message.what = HandleMsg.MESSAGE_PANEL_SET;
	             message.arg1 = PanelManager.PANEL_MODE_NAVI_MODE;
	             // The application mode is set before the message is posted, so it is already
	             // NAVI_MODE when the handler processes the message.
	             mApplication.setMapMode(Constant.MAP_MODE_NAVI_MODE);
	             mApplication.getMapAct().getHandler().sendMessage(message);
	             ((ApplicationEx)mContext.getApplicationContext()).setMapNorth(true);
	             mApplication.getMapAct().getMap().reset(true);
	             ((ApplicationEx)mContext.getApplicationContext()).setM_bMapTracking(false);
	             
	             //显示车标后，地图上的图钉需要删除掉
	    		mApplication.getMapAct().mBubble.reset();
	        		
	    		// The drive line is prepared before the engine enters mode 2, then the map is
	    		// repainted.
	    		mMapEngine.MapIncDriveLine();
	    		
	    		mMapEngine.setMapMode(2);
	    		mMapEngine.postInvalidate();
	            
			}
		});
	}

	@Override
	protected void showPanel() {
		 if (getVisibility() != View.VISIBLE) {
	            setVisibility(View.VISIBLE);
	        }
	}

	@Override
	protected boolean hidePanel() {
		setVisibility(View.INVISIBLE);
        return false;
	}

	@Override
	protected void onPausePanel() {
        // nothing to do
		
	}

	@Override
	protected void onResumePanel() {
		// nothing to do
		
	}

	@Override
	protected boolean onActivityResult_2(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected boolean onMenuItemSelected(int featureId, MenuItem item) {
		  return false;
	}

	@Override
	protected void reset(Message m) {
		// A null message leaves the layout unchanged.
		if(m!=null)
		{
			
			// New params are built on each call, so a margin from an earlier case never carries
			// over.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			
			params.gravity=Gravity.BOTTOM|Gravity.RIGHT;
			
			// arg2 values 1 and 2 select the case; 3 and above keep the previous case; 0 or
			// negative values fall to default and leave the margin at 0. For example, with height1
			// = 108 and height2 = 60, type 2 with tracking off gives 168px, and with tracking on
			// gives 60px.
			if(m.arg2<3)
				type=m.arg2;
			
			  switch (type) {
				case 1:
					if (!mApplication.isM_bMapTracking())
						params.bottomMargin=height1*2;
					else
						params.bottomMargin=height1;
					break;
				case 2:
					if(!mApplication.isM_bMapTracking())
						params.bottomMargin=height1+height2;
					else
						params.bottomMargin=height2;
					break;
				default:
					break;
				}
			
			setLayoutParams(params);

		}
	}

}
