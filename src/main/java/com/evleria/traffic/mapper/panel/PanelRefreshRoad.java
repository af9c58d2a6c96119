/*
 * Shows a refresh-route button at the bottom left of the map. Clicking it turns off map tracking
 * and asks TIService for road information on the channel currently playing. The click builds a
 * service intent carrying an action code and the channel id, starts it through the application
 * context and shows a short toast. reset switches between two bottom margins computed once in the
 * constructor from screen density.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIService;

public class PanelRefreshRoad extends Panel {

	/**
	 * Bottom margin that leaves room for the destination button drawable: its intrinsic height
	 * plus (int)(20·density) plus (int)(10·density). At density 2 with an 80px drawable this is 80
	 * + 40 + 20 = 140.
	 */
	private int height1 = 0;
	/**
	 * Same margin without the drawable's height, which is 40 + 20 = 60 px at density 2.
	 */
	private int height2 = 0;

	public PanelRefreshRoad(Context context) {
		super(context);

		this.setGravity(17);
		height1 = getResources().getDrawable(R.drawable.bg_dest_right_n)
				.getIntrinsicHeight()
				+ (int) (getResources().getDisplayMetrics().density * 20)
				+ (int) (getResources().getDisplayMetrics().density * 10);
		height2 = (int) (getResources().getDisplayMetrics().density * 20)
				+ (int) (getResources().getDisplayMetrics().density * 10);

		this.setClickable(true);

		this.setBackgroundResource(R.drawable.panel_refresh_road);

		ImageView iv_ref = new ImageView(context);
		iv_ref.setBackgroundResource(R.drawable.da_ic_menu_yak);

		addView(iv_ref);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
		lp.bottomMargin = height1;
		this.setLayoutParams(lp);
		this.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				// Tracking is switched off before the try block, so it stays off even when the
				// request below fails.
				mApplication.setM_bMapTracking(false);
				try {
					int TIWidgetAction_ROADINFO = 6;
					Intent onPlayClickIntent = new Intent((ApplicationEx) mContext
							.getApplicationContext(), TIService.class);
					onPlayClickIntent.putExtra("TIWidgetAction",
							TIWidgetAction_ROADINFO);
					// Reading the channel id can throw RemoteException. When it does, the service
					// is not started and no toast appears; only a stack trace is printed.
					onPlayClickIntent
							.putExtra("cid", MainInfo.GetInstance()
									.getTrafficService()
									.getCurrentPlayedChannelID());
					((ApplicationEx) mContext.getApplicationContext()).startService(
							onPlayClickIntent);
					Toast.makeText(
							(ApplicationEx) mContext.getApplicationContext(),
							"更新路线", 1000).show();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		});
	}

	@Override
	protected boolean onActivityResult_2(int arg0, int arg1, Intent arg2) {
		return false;
	}

	@Override
	protected boolean hidePanel() {
		this.setVisibility(View.INVISIBLE);
		return false;
	}

	@Override
	protected void reset(Message arg0) {
		// Null messages are ignored. arg2 1 uses height1 and 2 uses height2; any other value keeps
		// the current layout.
		if (arg0 != null) {
			switch (arg0.arg2) {
			case 1:
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.bottomMargin = height1;
				this.setLayoutParams(lp);

				break;
			case 2:
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp1.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp1.bottomMargin = height2;
				this.setLayoutParams(lp1);

				break;
			default:
				break;
			}
		}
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
	protected boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void showPanel() {
		if (this.getVisibility() != VISIBLE) {
			this.setVisibility(View.VISIBLE);
		}
	}

}
