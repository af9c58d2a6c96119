/*
 * Hosts a DirectionLayer view in a panel whose top padding sets its vertical position. reset sets
 * the padding to 10 when message.arg2 is 0, and to arg2 + 40 otherwise. showPanel and hidePanel
 * toggle visibility. The menu and activity-result callbacks return false, and the pause and resume
 * callbacks do nothing.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PanelDirectionLayer extends Panel {

	/**
	 * Assigned in the constructor; within this class it hides the inherited field of the same
	 * name.
	 */
	private Context mContext;
	private int top;
	private DirectionLayer directionLayer;
	
	public PanelDirectionLayer(Context context) {

		super(context);
		mContext = context;
		init();
	}

	private void init()
	{
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.setPadding(0, 10, 0, 0);
		directionLayer = new DirectionLayer(mContext);
		addView(directionLayer);
	}
	
	@Override
	protected void onPausePanel() {

	}

	@Override
	protected void onResumePanel() {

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
	protected void reset(Message message) {
		// Example: arg2 = 60 gives a top padding of 100, while arg2 = 0 restores the default of
		// 10.
		if(message.arg2 == 0)
		{
			setPadding(0, 10, 0, 0);
		}
		else
		{
			setPadding(0, message.arg2 + 40, 0, 0);
		}		
	}

	@Override
	protected void showPanel() {
		
		if(getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	protected boolean hidePanel() {
		
		if(getVisibility()==View.VISIBLE) {
			setVisibility(4);
		}
		return false;
	}

}
