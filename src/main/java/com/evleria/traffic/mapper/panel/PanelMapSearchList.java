/*
 * Overlays the map with the current search key, zoom buttons and a list button. The key is read
 * from DataStorageManager once at construction. Because hidePanel returns true, PanelManager
 * discards the instance on hide and builds a new one on the next show, which re-reads the key. The
 * list button and the back key both send MESSAGE_PANEL_BACK_TO_LAST_SET, which restores the
 * previous panel mode from the manager's history, followed by MESSAGE_BUBBLE_REMOVE_RESULT_LIST.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleria.maplet.HelloMap;
import com.evleria.traffic.R;
import com.evleria.traffic.data.DataStorageManager;
import com.evleria.traffic.handler.HandleMsg;

/**
 * FileName	: PanelMapSearchList.java
 * Description	: 地图搜索结果缩放面板
 * 	
 */
public class PanelMapSearchList extends Panel{
	private TextView mTextViewKey;
	private ImageButton mImageButtonZoomIn;
	private ImageButton mImageButtonZoomOut;
	private ImageButton mImageButtonResultList;
	private HelloMap mMap;
	private View mainView;
	
	public PanelMapSearchList(Context context) {
		super( context );
		init();
		
	}
	
	private void init(){
		setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT) );
		mainView = LayoutInflater.from(mContext).inflate(R.layout.panel_mapresultlist, null);
		mImageButtonZoomIn = (ImageButton)mainView.findViewById( R.id.panel_mapresultlist_zoomin );
		mImageButtonZoomOut = (ImageButton)mainView.findViewById( R.id.panel_mapresultlist_zoomout );
		mImageButtonResultList =(ImageButton)mainView.findViewById( R.id.panel_mapresultlist_list );
		mTextViewKey = (TextView)mainView.findViewById(R.id.panel_mapresultlist_key);
		
		addView( mainView );
		mTextViewKey.setText( DataStorageManager.getInstance().getPoiKey() );	
		mMap = mApplication.getMapAct().getMap();
		onClick();
	}
	
	public void onClick(){
		mImageButtonZoomIn.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Haptic feedback is given on every click, even when the zoom limit blocks the
				// change.
				v.performHapticFeedback( HapticFeedbackConstants.LONG_PRESS );
				if(mMap.canZoomIn())
				{
					mMap.zoomIn();
					mMap.postInvalidate();
				}
			}
		});
		
		mImageButtonZoomOut.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				v.performHapticFeedback( HapticFeedbackConstants.LONG_PRESS );
				if(mMap.canZoomOut())
				{
					mMap.zoomOut();	
					mMap.postInvalidate();
				}
			}
		});
		
		mImageButtonResultList.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				v.performHapticFeedback( HapticFeedbackConstants.LONG_PRESS );
				// Both messages go to the activity handler's queue in this order, so the switch
				// back to the previous mode is handled before the bubble removal.
				Message msgage = new Message();
				msgage.what = HandleMsg.MESSAGE_PANEL_BACK_TO_LAST_SET;
				mApplication.getMapAct().getHandler().sendMessage( msgage );
				
				msgage = new Message();
				msgage.what = HandleMsg.MESSAGE_BUBBLE_REMOVE_RESULT_LIST;
				mApplication.getMapAct().getHandler().sendMessage( msgage );
				
			}
		});
	}

	@Override
	protected void showPanel() {	
    	if(getVisibility() != View.VISIBLE)
    		setVisibility(View.VISIBLE);
    	setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean hidePanel() {
		// true lets PanelManager detach and drop this instance.
		return true;
	}

	@Override
	protected boolean onActivityResult_2(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	protected void reset(Message message) {
	
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		// Returning true stops PanelManager's onPrepareOptionsMenu at this slot, so panels in
		// earlier slots are not asked.
		return true;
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
	
	@Override
	public boolean dispatchPanelKeyEvent(KeyEvent event) {
		// Only a visible panel reacts, and only on key release, so the pair of messages is sent
		// once per back press.
		if(getVisibility() == View.VISIBLE && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Message msgage = new Message();
			msgage.what = HandleMsg.MESSAGE_PANEL_BACK_TO_LAST_SET;
			mApplication.getMapAct().getHandler().sendMessage( msgage );
			
			msgage = new Message();
			msgage.what = HandleMsg.MESSAGE_BUBBLE_REMOVE_RESULT_LIST;
			mApplication.getMapAct().getHandler().sendMessage( msgage );
			
			return true;
		} else if (getVisibility() == View.VISIBLE && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		// Any other key is left to the base Panel handling.
		return super.dispatchPanelKeyEvent(event);
	}
}
