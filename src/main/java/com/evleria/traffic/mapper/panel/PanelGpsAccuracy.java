/*
 * Shows a GpsAccuracyView filling the panel, and starts it with onResume when the panel is built.
 * showPanel makes the panel visible and resumes the view only while the application's bind state
 * is false. hidePanel hides the panel and pauses the view.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PanelGpsAccuracy extends Panel{

	private GpsAccuracyView gav;
	
	public PanelGpsAccuracy(Context context) {
		
		super(context);
		init();
	}
	
	private void init()
	{
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));	
		
		gav = new GpsAccuracyView(mContext);
		addView(gav);
		
		// The view is started at construction, before showPanel is ever called.
		gav.onResume();
	}

	/**
	 * Configuration changes are left unhandled here.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	protected void onPausePanel() {

	}

	@Override
	protected void onResumePanel() {
		
	}

	@Override
	protected void showPanel() {

		// While getbindState() is true, the panel stays hidden and the view is not resumed.
		if(getVisibility() != View.VISIBLE && !mApplication.getbindState()) {
			setVisibility(View.VISIBLE);		
			gav.onResume();
		}
		
	}

	@Override
	protected boolean hidePanel() {

		if(getVisibility()==View.VISIBLE) {
			setVisibility(View.INVISIBLE);
			gav.onPause();;
		}
		return false;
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

		return false;
	}

	@Override
	protected boolean onMenuItemSelected(int featureId, MenuItem item) {

		return false;
	}

}
