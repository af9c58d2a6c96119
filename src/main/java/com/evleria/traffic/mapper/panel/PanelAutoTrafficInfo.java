/*
 * Shows a one-line traffic strip at the top of the map, with the text the traffic service is
 * playing or a prompt to open the traffic list. Any touch on the strip sends a panel-show message
 * for the traffic list mode to the map activity's handler. reset refreshes the text from the
 * application's traffic service, and hidePanel puts the prompt back before hiding the strip.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evleria.maplet.HelloMap;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.route.ATRoute;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIInfoList;

public class PanelAutoTrafficInfo extends Panel{
	
	private HelloMap mMapEngine;
	private View view=null;
	private TextView mTrafficInfoTextView=null;
	private TIInfoList mPlayList;
	private ATRoute standardRoute;
	private ITIService mTrafficService;
	
	public PanelAutoTrafficInfo(Context context) {
		super(context);
		mMapEngine = ((ApplicationEx) (context.getApplicationContext())).getMapAct().getMap();
		if (mTrafficService == null) {
			// This service reference is held in a field, but reset reads the service from the
			// application instead.
			mTrafficService = MainInfo.GetInstance().getTrafficService();
		}
		init();
	}
	
	private void init() {
		this.setGravity(Gravity.TOP);
		
		view=LayoutInflater.from(mContext).inflate(R.layout.traffic_textinfo, null);
		mTrafficInfoTextView=(TextView)view.findViewById(R.id.traffic_text);
		this.addView(view, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		// The listener returns true for every touch event, so each event, not only the first down,
		// sends a show message.
		view.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Message msg=new Message();
				msg.what=HandleMsg.MESSAGE_PANEL_SHOW;
				msg.arg1=PanelManager.PANEL_MODE_TRAFFICLIST;
				mApplication.getMapAct().getHandler().sendMessage(msg);
				return true;
			}
		});
	}
	
	@Override
	protected void showPanel() {
		this.setVisibility(View.VISIBLE);
	}
	@Override
	protected boolean hidePanel() {
		
		// Restores the prompt so the strip does not show old traffic text the next time it
		// appears.
		mTrafficInfoTextView.setText("点击进入路况信息列表");
		this.setVisibility(View.INVISIBLE);
		return false;
	}
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
	}
	@Override
	protected boolean onActivityResult_2(int requestCode, int resultCode,
			Intent data) {
		return false;
	}
	@Override
	protected void reset(Message message) {
		try {
			// No service means the text is left unchanged; a RemoteException resets it to the
			// prompt.
			ITIService traffic = mApplication.getmTrafficService();
			if (traffic != null){
				String str = traffic.getPlayingContent();
				// A null content is treated as empty, so it shows as blank for the listed types or
				// brings back the prompt for other types.
				if(str == null){
					str = "";
				}
				int playType = traffic.getPlayingType();
				// For these playing types the content is shown, and setText is called only when
				// the text differs. For other types the prompt is shown only when the content is
				// empty, so non-empty content of another type leaves the current text in place.
				if(playType ==9||playType ==2||
						playType ==1
						||playType ==19
						||playType ==18
						||playType ==200){
					if(!mTrafficInfoTextView.getText().toString().equals(str))
						mTrafficInfoTextView.setText(str);
				}else{
					if(str.equals("")){
						mTrafficInfoTextView.setText("点击进入路况信息列表");
					}
				}
			}
		} catch (RemoteException e) {
			mTrafficInfoTextView.setText("点击进入路况信息列表");
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean dispatchPanelKeyEvent(KeyEvent event) {
		
		// BACK and MENU key-downs return false without going to Panel; all other events use
		// Panel's default handling.
		if(event.getAction() == KeyEvent.ACTION_DOWN
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK
						|| event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
			return false;
		} else
		return super.dispatchPanelKeyEvent(event);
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
	protected void onPausePanel() {
		
	}
	@Override
	protected void onResumePanel() {
		
	}
}
