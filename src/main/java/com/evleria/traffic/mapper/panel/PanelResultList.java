/*
 * Shows a full panel listing the POI search results held by DataStorageManager, under a header
 * showing the search key, and turns a tapped result into a destination. All views and the list
 * adapter are built once in the constructor, so the list shows only the results present at that
 * moment. A tap either replaces the destination being edited or opens the add-channel dialog,
 * depending on the shared PanelDestManager.nSetDestState. Releasing the back key while the panel
 * is visible asks the map handler to return to the previous panel set, and hidePanel takes the
 * panel out of layout with GONE.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evleria.entry.DestObj;
import com.evleria.entry.service.HistoryService;
import com.evleria.obj.PoiBase;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.data.DataStorageManager;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.poisearch.SearchPoiAdapter;
import com.evleria.uicommon.Constant;

import java.util.ArrayList;

public class PanelResultList extends Panel {

	private RelativeLayout m_btnRelativeLayout;
	private LinearLayout m_znLinearLayout;
	private ListView m_listHis;
	private TextView m_StrText;
	private LinearLayout layoutButtom;
	/**
	 * Results read from DataStorageManager in init. Item clicks index into this list, which has
	 * the same order as the adapter's copy.
	 */
	private ArrayList<PoiBase> searchList = null;
	/**
	 * 历史记录管理
	 */
	private com.evleria.entry.service.HistoryService mHistoryServicee = null;

	public PanelResultList(Context context) {
		super(context);
		init();
	}

	private void init() {
		mHistoryServicee = new HistoryService(mApplication);

		// Vertical root: the title header on top, then the white area holding a divider image and
		// the result list.
		m_znLinearLayout = new LinearLayout(mContext);
		m_znLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		m_znLinearLayout.setOrientation(LinearLayout.VERTICAL);

		m_btnRelativeLayout = new RelativeLayout(mContext);

		m_btnRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		m_btnRelativeLayout.setGravity(Gravity.CENTER);
		m_btnRelativeLayout.setPadding(20, 0, 20, 0);
		
		m_btnRelativeLayout.setBackgroundColor(0xff1c252a);
		// The empty listener makes the header clickable, so taps on it are consumed rather than
		// passed to views behind the panel.
		m_btnRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
		m_StrText = new TextView(mContext);
		m_StrText.setGravity(Gravity.CENTER);
		m_StrText.setTextSize(18);

		m_StrText.setText(DataStorageManager.getInstance().getPoiKey());

		RelativeLayout.LayoutParams title_rlpara = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
						);
		title_rlpara.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_btnRelativeLayout.addView(m_StrText, title_rlpara);

		layoutButtom = new LinearLayout(mContext);
		layoutButtom.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layoutButtom.setOrientation(LinearLayout.VERTICAL);
		layoutButtom.setBackgroundColor(Color.WHITE);
		ImageView imageButtom = new ImageView(mContext);
		imageButtom.setBackgroundColor(Color.WHITE);
		imageButtom.setImageResource(R.drawable.divider_mapbutton);
		imageButtom.setPadding(0, 0, 0, 0);
		m_listHis = new ListView(mContext);
		m_listHis.setCacheColorHint(0);
		m_listHis.setBackgroundColor(0xff1c252a);
		
		m_listHis.setDivider(mContext.getResources().getDrawable(R.drawable.list_line));
		m_listHis.setDividerHeight(1);

		layoutButtom.addView(imageButtom);
		layoutButtom.addView(m_listHis);

		m_znLinearLayout.addView(m_btnRelativeLayout);
		m_znLinearLayout.addView(layoutButtom);

		this.addView(m_znLinearLayout);

		searchList = (ArrayList<PoiBase>) DataStorageManager.getInstance()
				.getPoiList();
		// With no results the panel keeps an empty list with no adapter and no item click
		// listener.
		if (searchList == null || searchList.isEmpty() == true)
			return;

		// Copies the results in order into a new list for the adapter, so adapter position i is
		// searchList.get(i).
		ArrayList<PoiBase> m_hisList = new ArrayList<PoiBase>();
		int listSize = searchList.size();
		for (int i = 0; i < listSize; i++) {
			PoiBase poi = searchList.get(i);
			m_hisList.add(poi);
		}

		SearchPoiAdapter mPoiAdapter = new SearchPoiAdapter(mContext);
		mPoiAdapter.setPoiListList(m_hisList);
		m_listHis.setAdapter(mPoiAdapter);

		m_listHis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i,
					long arg3) {
				ApplicationEx mApplication = (ApplicationEx) mContext
						.getApplicationContext();
				// State 32 replaces the destination currently being edited and state 16 opens the
				// add-channel dialog. Any other state ignores the tap.
				if (PanelDestManager.nSetDestState == 32) {
					DestObj mEditChn = DataStorageManager.getInstance()
							.getCurEditDest();
					DestObj mCenterDest;
					// 地址为空时使用名称作为目的地描述
					if (searchList.get(i).address == null
							|| searchList.get(i).address.trim().equals("")) {
						// The new destination keeps the edited destination's id and POI name and
						// takes the tapped result's coordinates. For example, a result whose
						// address is "  " lands here and uses its name as the description.
						mCenterDest = new DestObj(
								mEditChn.getId(),
								mEditChn.getPoi().name,
								searchList.get(i).x,
								searchList.get(i).y,
								searchList.get(i).name);
					} else {
						mCenterDest = new DestObj(
								mEditChn.getId(),
								mEditChn.getPoi().name,
								searchList.get(i).x,
								searchList.get(i).y,
								searchList.get(i).address);
					}
					// A false return from updateChannelDestById is reported as the destination
					// already existing. The state stays 32, so another result can be picked.
					if (mApplication.getmChannelManager()
							.updateChannelDestById(mEditChn.getId(),
									mCenterDest)) {
						Toast toast = Toast.makeText(mApplication
								.getApplicationContext(), "设置目的地成功！",
								Toast.LENGTH_LONG);
						toast.show();
						// The state goes back to 16 only after a successful update, so later taps
						// open the add dialog instead of editing.
						PanelDestManager.nSetDestState = 16;
						Message msg = new Message();
						msg.what = HandleMsg.MESSAGE_PANEL_SET;
						msg.arg1 = 1335568;
						mApplication.getMapAct().getHandler()
								.sendMessage(msg);

					} else {
						Toast toast = Toast.makeText(mApplication
								.getApplicationContext(), "已存在该目的地！",
								Toast.LENGTH_LONG);
						toast.show();
					}
				} else if (PanelDestManager.nSetDestState == 16) {
					Constant.getAddChannleDialog(mContext,
							searchList.get(i)).show();
				}

			}
		});
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	protected boolean onActivityResult_2(int arg0, int arg1, Intent arg2) {
		return false;
	}

	@Override
	protected boolean hidePanel() {
		// GONE takes the panel out of layout, unlike the two map buttons, which only go INVISIBLE;
		// this override returns true where theirs return false.
		this.setVisibility(View.GONE);
		return true;
	}

	@Override
	protected void reset(Message arg0) {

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
		return true;
	}

	@Override
	protected void showPanel() {
		if (this.getVisibility() != VISIBLE) {
			this.setVisibility(View.VISIBLE);
		}
		this.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean dispatchPanelKeyEvent(KeyEvent event) {
		// Only the release of the back key while visible is consumed. The matching key-down, and
		// every other key, goes to the base class.
		if (this.getVisibility() == View.VISIBLE
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			Message msgage = new Message();
			msgage.what = HandleMsg.MESSAGE_PANEL_BACK_TO_LAST_SET;
			mApplication.getMapAct().getHandler().sendMessage(msgage);
			return true;
		}
		return super.dispatchPanelKeyEvent(event);
	}

}
