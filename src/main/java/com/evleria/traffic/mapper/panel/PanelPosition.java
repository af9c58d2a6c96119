/*
 * Shows a locate-me button at the bottom right of the map whose icon appears once the user touches
 * the map. Clicking it turns map tracking and north-up back on. The constructor registers this
 * panel as a map touch listener, so the map activity and its map must already exist. Each map
 * touch and each click send the same panel-reset message to the map activity's handler: the touch
 * reveals the icon and the click hides it.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evleria.entry.service.SettingService;
import com.evleria.m3d.M3DSurface;
import com.evleria.traffic.R;
import com.evleria.traffic.handler.HandleMsg;

public class PanelPosition extends Panel implements M3DSurface.MapTouchEventListener {
	/**
	 * Bottom margin that leaves room for the destination button drawable: its intrinsic height
	 * plus (int)(20·density) plus (int)(10·density), each cast separately. At density 1.5 with a
	 * 60px drawable this is 60 + 30 + 15 = 105.
	 */
	private int height1 = 0;
	/**
	 * Same margin without the drawable, for example 30 + 15 = 45 px at density 1.5.
	 */
	private int height2 = 0;

	/**
	 * Holds the icon. INVISIBLE keeps its size, so the clickable panel keeps its touch area while
	 * the icon is hidden.
	 */
	private LinearLayout view;
	private Context mContext;
	private Toast toast;

	public PanelPosition(Context context) {
		super(context);

		mContext = context;

		this.setGravity(17);
		height1 = getResources().getDrawable(R.drawable.bg_dest_right_n)
				.getIntrinsicHeight()
				+ (int) (getResources().getDisplayMetrics().density * 20)
				+ (int) (getResources().getDisplayMetrics().density * 10);
		height2 = (int) (getResources().getDisplayMetrics().density * 20)
				+ (int) (getResources().getDisplayMetrics().density * 10);

		view = new LinearLayout(mContext);
		this.setClickable(true);

		view.setBackgroundResource(R.drawable.panel_refresh_road);

		mApplication.getMapAct().getMap().addTouchEventListener(this);

		ImageView iv_ref = new ImageView(context);
		iv_ref.setBackgroundResource(R.drawable.ic_menu_mylocation);

		view.addView(iv_ref);
		view.setVisibility(View.INVISIBLE);
		addView(view);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		lp.bottomMargin = height1;
		this.setLayoutParams(lp);

		this.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				// With no current fix, a stored longitude or latitude of zero counts as never
				// located. Any other stored pair means the fix failed and the last position is
				// shown.
				if (mApplication.getmCurrentLocation() == null) {
					SettingService mSettingService = new SettingService(
							mContext);
					int preX = mSettingService.getLocationLon();
					int preY = mSettingService.getLocationLat();
					String sToast;
					if (preX == 0 || preY == 0) {
						sToast = "尚未获取到您的位置，请稍后";
					} else {
						sToast = "定位失败，显示上一次位置";
					}
					// A held toast is cancelled and cleared instead of a new one being shown, so
					// with no fix the clicks alternate between showing and cancelling a toast.
					if (toast != null) {
						toast.cancel();
						toast = null;
					} else {
						toast = Toast.makeText(mContext, sToast,
								Toast.LENGTH_SHORT);
						toast.show();
					}
				}

				// 当点击跟踪自车的时候发送消息
				mApplication.setM_bMapTracking(true);
				mApplication.setMapNorth(true);
				view.setVisibility(View.INVISIBLE);
				Message message = new Message();
				message.what = HandleMsg.MESSAGE_PANEL_RESET;
				message.arg1 = PanelManager.PANEL_MODE_NAVIMODE_BTN;
				message.arg2 = 3;
				mApplication.getMapAct().getHandler().sendMessage(message);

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
		// Null messages are ignored. arg2 1 picks height1 and 2 picks height2. Any other value,
		// such as the 3 this class sends, keeps the current layout.
		if (arg0 != null) {
			switch (arg0.arg2) {
			case 1:
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				lp.bottomMargin = height1;
				this.setLayoutParams(lp);

				break;
			case 2:
				FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp1.gravity = Gravity.RIGHT | Gravity.BOTTOM;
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

	@Override
	public void onMapTouchEvent(MotionEvent arg0) {
		Message message  = new Message();
		message.what = HandleMsg.MESSAGE_PANEL_RESET;
		message.arg1 = PanelManager.PANEL_MODE_NAVIMODE_BTN;
		message.arg2 = 3;
		mApplication.getMapAct().getHandler().sendMessage(message);
		
		view.setVisibility(View.VISIBLE);
	}

}
