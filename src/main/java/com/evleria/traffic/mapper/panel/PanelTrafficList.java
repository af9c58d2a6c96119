/*
 * Shows a traffic play list, taken from a traffic service, as a list panel with route distance,
 * time and via text above it. reset pulls the list over the service's remote interface, loads it
 * into the adapter and scrolls near the item now playing. It then calls resetTitleinfo, which
 * formats the header from the list's standard route. The list's touch listener sets a flag that
 * makes reset skip refreshes while the user is touching the list. The back key hands the panel's
 * hiding to the map activity's handler.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evleria.adapter.TrafInfoListAdapter;
import com.evleria.traffic.R;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.route.ATRoute;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.TIInfoList;

public class PanelTrafficList extends Panel {

	/**
	 * Top and bottom padding in pixels, applied in onConfigurationChanged; the bottom adds 20 dp
	 * to the drawable height, so at density 2 it is that height plus 40 px.
	 */
	private int m_nTop = 0;
	private int m_nBottom = 0;

	public PanelTrafficList(Context context) {
		super(context);
		init();
	}

	private View view;
	private ListView mListView;
	// 来自于服务中的播放列表
	private TIInfoList mPlayList;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP; while true, reset returns at once, so a refresh
	 * cannot move the list under the user's finger.
	 */
	private boolean mbListOntouch;
	private ITIService mTrafficService;
	private TrafInfoListAdapter mAdapter;
	private TextView m_tujing, m_time, m_dist;

	private void init() {
		view = LayoutInflater.from(mContext).inflate(R.layout.panel_traffic_list,
				null);
		m_nTop = getResources().getDrawable(R.drawable.bg_dest_right_n).getIntrinsicHeight();
		m_nBottom = getResources().getDrawable(R.drawable.bg_dest_right_n).getIntrinsicHeight() + (int)( 20* this.getResources().getDisplayMetrics().density) ;
		mListView = (ListView) view.findViewById(R.id.traffic_list);
		m_time = (TextView)view.findViewById(R.id.time);
		m_dist = (TextView)view.findViewById(R.id.dist);
		m_tujing = (TextView)view.findViewById(R.id.tujing);
		mAdapter = new TrafInfoListAdapter(mContext);
		mListView.setAdapter(mAdapter);
		addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		setClickable(true);
		// Runs before the touch listener exists, while the touch flag is still false, so the first
		// load is never skipped.
		reset(null);
		// 列表被触摸期间 reset 不刷新列表
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mbListOntouch = true;
					break;
				case MotionEvent.ACTION_UP:
					mbListOntouch = false;
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the ListView still scrolls and
				// clicks normally.
				return false;
			}
		});
	}

	@Override
	protected void showPanel() {
		setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean hidePanel() {
		return true;
	}

	@Override
	protected void onPausePanel() {

	}

	@Override
	protected void onResumePanel() {

	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Ignores newConfig and reapplies the same padding computed in init.
		setPadding(0, m_nTop, 0, m_nBottom);
	}

	@Override
	public boolean dispatchPanelKeyEvent(KeyEvent event) {
		// Only the release of the back key, and only while visible, is taken over; other events go
		// to the base class.
		if (getVisibility() == View.VISIBLE && event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 返回键交给地图界面处理
			Message msg = new Message();
			msg.what = HandleMsg.MESSAGE_PANEL_HIDE;
			// arg1 names this panel so the map activity's handler knows which panel to hide;
			// returning true consumes the key.
			msg.arg1 = PanelManager.PANEL_MODE_TRAFFICLIST;
			mApplication.getMapAct().getHandler().sendMessage(msg);
			return true;

		} else {
			return super.dispatchPanelKeyEvent(event);
		}
	}

	@Override
	protected boolean onActivityResult_2(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	protected void reset(Message message) {
		// Reads as (message != null && arg2 == 1) || mbListOntouch: an arg2 of 1 or an active
		// touch skips the whole refresh.
		if (message != null && message.arg2 == 1 || mbListOntouch)
			return;
		// 得到消息列表服务
		mTrafficService = this.mApplication.getmTrafficService();
		if (mTrafficService == null)
			return;
		try {
			mPlayList = mTrafficService.getPlayList();
			// A null list leaves the adapter showing its previous data.
			if (mPlayList == null)
				return;
			mAdapter.setTIInfoList(mPlayList);
		} catch (RemoteException e) {
			e.printStackTrace();
			return;
		}

		try {
			// The playing item's index drives both the play count and the scroll position.
			int i = mAdapter.getPlayIdx(mTrafficService.getPlayingContent());
			mAdapter.setPlayCount(i);
			// Selects one row above the playing item so the previous entry stays in view, e.g.
			// index 3 selects row 2; index 0 stays 0.
			if (i > 0 && i < mTrafficService.getPlayList().size()) {
				i--;
			}
			mListView.setSelection(i);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Invalidates the list after the selection is set, so the rows are rebuilt from the new
		// data.
		mAdapter.notifyDataSetInvalidated();
		resetTitleinfo();
	}
	
	private void resetTitleinfo() {
		// Depends on reset having just stored a non-null mPlayList; a null route leaves the old
		// header text in place.
		ATRoute action = mPlayList.getStandardRoute();
		if (action == null)
			return;
		m_dist.setText(getDistLength(action.distLength));
		m_time.setText(getTimeLength(action.timeLength));
		m_tujing.setText("途径"+action.route);
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}
	/**
	 * Formats a distance with kilometre text: 25340 gives "25 公里" (integer division); 5678 becomes
	 * 5.678, then 56.78, truncates to 56 and shows "5.6 公里"; anything up to 1000 shows "1 公里".
	 */
	private SpannableString getDistLength(double dist) {
		// 距离
		String distStr ;
		int distStrLen;
		String space = " 公里";
		double mDistLength = dist;
		if (mDistLength > 1000) {
			if (mDistLength > 10000) {
				distStr = String.valueOf((int) (mDistLength) / 1000) + space;
			} else {
				mDistLength = mDistLength / 1000;
				float rounded = (int) (mDistLength * 10) / 10f;
				distStr = String.valueOf(rounded) + space;
			}
		} else {
			distStr = String.valueOf(1) + space;
		}
		SpannableString spanString = new SpannableString(distStr);
		distStrLen = distStr.length();
		// 设置字体大小
		spanString.setSpan(new RelativeSizeSpan(0.7f), distStrLen - 2,
				distStrLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}

	/**
	 * Formats seconds as hours and minutes with unit words at 70% size. 5000 s is 83 min and gives
	 * "1 小时 23 分钟". 3700 s is 61 min, and the leftover minute is not over 10, so it gives "1 小时".
	 * 300 to 3600 s gives whole minutes, e.g. 3600 gives "60 分钟". Under 300 s gives "小于5 分钟".
	 */
	private SpannableString getTimeLength(int seconds) {
		String space_hour = " 小时 ";
		String space_minute = " 分钟 ";
		SpannableString spanString;
		if (seconds > 3600) {
			int minute = seconds / 60;
			// Leftover minutes of 10 or fewer are dropped, and only the hours are shown.
			if (minute % 60 > 10) {
				spanString = new SpannableString(String.valueOf(minute / 60)
						+ space_hour + minute % 60 + space_minute);
				spanString.setSpan(
						new RelativeSizeSpan(0.7f),
						spanString.toString().indexOf(space_minute),
						spanString.toString().indexOf(space_minute)
								+ space_minute.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanString.setSpan(
						new RelativeSizeSpan(0.7f),
						spanString.toString().indexOf(space_hour),
						spanString.toString().indexOf(space_hour)
								+ space_hour.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				spanString = new SpannableString(String.valueOf(minute / 60)
						+ space_hour);
				spanString.setSpan(
						new RelativeSizeSpan(0.7f),
						spanString.toString().indexOf(space_hour),
						spanString.toString().indexOf(space_hour)
								+ space_hour.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else if (seconds >= 300) {
			spanString = new SpannableString(String.valueOf(seconds / 60)
					+ space_minute);
			spanString.setSpan(
					new RelativeSizeSpan(0.7f),
					spanString.toString().indexOf(space_minute),
					spanString.toString().indexOf(space_minute)
							+ space_minute.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			spanString = new SpannableString("小于5" + space_minute);
			spanString.setSpan(
					new RelativeSizeSpan(0.7f),
					spanString.toString().indexOf(space_minute),
					spanString.toString().indexOf(space_minute)
							+ space_minute.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Also shrinks the leading "小于" so that only the number 5 stays at full size.
			spanString.setSpan(
					new RelativeSizeSpan(0.7f),
					spanString.toString().indexOf("小于"),
					spanString.toString().indexOf("小于")
							+ ("小于").length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanString;
	}
}
