/*
 * Provides an otherwise empty board panel: an outer vertical layout holding a right-aligned row
 * and a filler, with padding derived from the sizes of two drawables. showPanel makes it visible,
 * and hidePanel makes it invisible and tells the map activity's handler to hide the board mode.
 * The Back key triggers the same hide while the panel is visible. The menu, activity-result, pause
 * and resume hooks do nothing.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evleria.traffic.R;
import com.evleria.traffic.handler.HandleMsg;

public class PanelTrafficBoard extends Panel
{
	/**
	 * Mirrors the shown state: set in showPanel, cleared in hidePanel.
	 */
	boolean	m_bShowPanel;
	int	m_nWidht;
	int	m_nHeight;
	int m_nBtnHeight;

	LinearLayout	m_nLinearLayout;

	ImageView	m_nImageViewbg;

	public PanelTrafficBoard (Context context)
	{
		super (context);
		init();
	}

	private void init()
	{
		// Example: if bg_dest_right_n is 100 px wide and ic_zoom_in is 40 px high, m_nWidht = 100
		// + 20 + 40 / 2 = 140.
		m_nWidht = getResources ().getDrawable (R.drawable.bg_dest_right_n).getIntrinsicWidth () + 20 + getResources ().getDrawable (R.drawable.ic_zoom_in).getIntrinsicHeight () / 2;
		m_nHeight = getResources ().getDrawable (R.drawable.bg_dest_right_n).getIntrinsicHeight () + 20 + getResources ().getDrawable (R.drawable.ic_zoom_in).getIntrinsicHeight () / 2;
		m_nBtnHeight = getResources ().getDrawable (R.drawable.ic_zoom_in).getIntrinsicHeight ();

		m_nLinearLayout = new LinearLayout (mContext);
		setGravity (17);
		m_nLinearLayout.setOrientation (LinearLayout.VERTICAL);
		m_nLinearLayout.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		m_nLinearLayout.setPadding (0, 5, 0, 5);

		LinearLayout layout = new LinearLayout (mContext);
		layout.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setGravity (Gravity.RIGHT);
		// Insets the top row by half the button height at the top and at the right.
		layout.setPadding (0, m_nBtnHeight / 2, m_nBtnHeight / 2, 0);
		m_nLinearLayout.addView (layout);

		LinearLayout layout1 = new LinearLayout (mContext);
		layout1.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		m_nLinearLayout.addView (layout1);

		addView (m_nLinearLayout);
		
		// Top padding is m_nWidht and bottom padding m_nHeight, with 5 px sides.
		if (getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.setPadding (5, m_nWidht, 5, m_nHeight);
		else
			this.setPadding (5, m_nWidht, 5, m_nHeight);
	}

	@Override
	protected void showPanel ()
	{
		if (getVisibility () != View.VISIBLE)
		{
			setVisibility (View.VISIBLE);
			m_bShowPanel =true;
		}
	}

	@Override
	protected boolean hidePanel ()
	{
		// The hide message below is sent even when the panel was already invisible, so every call
		// notifies the map activity.
		if (getVisibility () != View.INVISIBLE)
		{
			m_bShowPanel =false;
			setVisibility (View.INVISIBLE);
		}	
		Message msg = new Message ();
		msg.what = HandleMsg.MESSAGE_PANEL_HIDE;
		msg.arg1 = PanelManager.PANEL_MODE_BOARD;
		mApplication.getMapAct ().getHandler ().sendMessage (msg);
		return true;
	}

	@Override
	protected void reset (Message msg)
	{

	}


	@Override
	protected boolean onPrepareOptionsMenu (Menu menu)
	{
		return false;
	}

	@Override
	protected boolean onMenuItemSelected (int featureId, MenuItem item)
	{
		return false;
	}

	@Override
	protected boolean onActivityResult_2 (int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	@Override
	protected void onResumePanel ()
	{
	}

	@Override
	protected void onPausePanel ()
	{
	}

	@Override
	protected void onConfigurationChanged (Configuration newConfig)
	{
		// Same top and bottom padding as init, but the sides drop to 0.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			this.setPadding (0, m_nWidht, 0, m_nHeight);

		else
			this.setPadding (0, m_nWidht, 0, m_nHeight);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchPanelKeyEvent(KeyEvent event) {
		if (getVisibility() == View.VISIBLE) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					// Goes through hidePanel, so Back also posts the hide message to the map
					// activity.
					hidePanel();
					return true;
				} else {
					return super.dispatchPanelKeyEvent(event);
				}
			} else {
				return super.dispatchPanelKeyEvent(event);
			}
		} else {
			return super.dispatchPanelKeyEvent(event);
		}
	}
}
