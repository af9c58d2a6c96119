/*
 * Shows a bottom-anchored destination panel: a header row that, when tapped, slides up a grid of
 * destination channels from the channel manager. Tapping a grid cell either opens dialog 513 to
 * set a destination, starts playback of that channel through the application, or asks the map
 * activity's handler to show the destination manager panel. The expanded or collapsed state lives
 * in bShowGrid, and viewAnimate is the one place that applies it: it refreshes the adapter, sets
 * grid visibility and runs the slide. Back key, touches outside the header view, showPanel and
 * item selection all collapse the grid again.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evleria.adapter.DestGridAdapter;
import com.evleria.entry.DestObj;
import com.evleria.maplet.HelloMap;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.data.DataStorageManager;
import com.evleria.traffic.data.DestManager;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.service.MainInfo;
import com.evleria.uicommon.Constant;

import java.util.List;

public class PanelDestGrid extends Panel {

	private GridView m_gvDest;
	private TextView m_tvDesName;
	
	private LinearLayout panel_dest;
	
	private View view;
	
	/**
	 * True while the grid is expanded; each toggle must be followed by viewAnimate so the grid
	 * visibility matches.
	 */
	private boolean bShowGrid = false;	
	
	private DestGridAdapter mDestGridAdapter;

	private HelloMap mMapEngine;
	
	private DestManager mChannelManager;
	
	public PanelDestGrid(Context context) {
		super(context);
		
		// The application's map activity must already exist when the panel is built, since the map
		// engine is fetched from it here.
		mMapEngine = ((ApplicationEx)context.getApplicationContext()).getMapAct().getMap();
		init();
	}

	
	/**
	 * 初始化界面
	 */
	private void init() {
		view = LayoutInflater.from(mContext).inflate(R.layout.panel_dest_grid,null);		
		addView(view,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		// Gravity.BOTTOM keeps the header at the bottom edge so the grid grows upward above it.
		setGravity(Gravity.BOTTOM);
		
		panel_dest = (LinearLayout)view.findViewById(R.id.panel_dest);
		
		m_tvDesName = (TextView)view.findViewById(R.id.panel_down_dest_name);
		m_gvDest = (GridView)view.findViewById(R.id.panel_dest_grid);
		// A transparent selector removes the default highlight on grid cells.
		m_gvDest.setSelector(new ColorDrawable(0));
		// Three columns in portrait and six in landscape; any other orientation keeps the grid's
		// default.
		if(this.getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_PORTRAIT){
			m_gvDest.setNumColumns(3);
    	}else if(this.getResources().getConfiguration().orientation 
    				== Configuration.ORIENTATION_LANDSCAPE){
    		m_gvDest.setNumColumns(6);
    	}
		
		bShowGrid = false;

		m_gvDest.setVisibility(View.GONE);
		
		fillData();
		
		setListener();
	}
	
	/**
	 * 填入目的地数据
	 */
	private void fillData(){
		// Builds the adapter once from the manager's current channel list; later refreshes go
		// through resetData.
		mDestGridAdapter = new DestGridAdapter(mContext);
		mChannelManager= mApplication.getmChannelManager();
		final List<DestObj> mChannelList = mChannelManager.getChannelList();
		for(DestObj mChannel:mChannelList){
			mDestGridAdapter.addItem(mChannel);
		}
		m_gvDest.setAdapter(mDestGridAdapter);
		mDestGridAdapter.notifyDataSetChanged();
	}
	/**
	 * Refills the existing adapter from the manager so channels edited since the last expansion
	 * show up; does nothing before fillData has run.
	 */
	private void resetData(){
		if(mDestGridAdapter != null){
			mDestGridAdapter.clear();
			final List<DestObj> mChannelList = mChannelManager.getChannelList();
			for(DestObj mChannel:mChannelList){
				mDestGridAdapter.addItem(mChannel);
			}
			mDestGridAdapter.notifyDataSetChanged();
		}

	}
	/**
	 * 设置监听
	 */
	private void setListener() {
		// Tapping the header flips the grid between expanded and collapsed.
		panel_dest.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bShowGrid = !bShowGrid;
				viewAnimate(bShowGrid);
			}
		});
		
		m_gvDest.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Grid position is offset by one from the channel list because cell 0 opens the
				// add-destination dialog, so position p uses list index p - 1.
				if(position == 0){
					PanelDestManager.nSetDestState = 16;
					removeDialog(513);
					showDialog(513);
				}else if(position == 1){	//回家的播单
					// Position 1 acts only if list entry 0 has kind 10001 and the name 回家;
					// otherwise nothing happens besides collapsing.
					DestObj channel = mChannelManager.getChannelList().get(0);
					if(channel.getKind() == 10001 &&
							channel.getPoi().name.equalsIgnoreCase("回家")){
						try {
							// If the chosen channel is already playing, a toast is shown and the
							// method returns before the grid collapses. A RemoteException is only
							// logged, and the tap proceeds as if nothing were playing.
							if(MainInfo.GetInstance().getTrafficService() != null && MainInfo.GetInstance().getTrafficService().getCurrentPlayedChannelID() 
									== channel.getId()&&
									MainInfo.GetInstance().getTrafficService().TIServiceIsPlaying()){
								Toast.makeText(mContext,"您选择频道正在播放", Toast.LENGTH_LONG).show();
								return;
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						// An empty address with both coordinates zero means the destination was
						// never set, so state 32 and the current edit destination are stored
						// before dialog 513 opens.
						if(channel.getPoi().address.trim().equalsIgnoreCase("")&&
								channel.getPoi().x == 0 &&
								channel.getPoi().y == 0){	//没设置目的地，需要重新设定
							PanelDestManager.nSetDestState = 32;
							DataStorageManager.getInstance().setCurEditDest(channel);
							removeDialog(513);
							showDialog(513);
						}else{
							PanelDestManager.nSetDestState = 16;
							ApplicationEx app = ((ApplicationEx) mContext.getApplicationContext());
							app.startPlayService(channel);
						}
					}
				}else if(position == 2){	//上班的播单
					// Same handling as position 1, but for list entry 1 with kind 10002 and the
					// name 上班.
					DestObj channel = mChannelManager.getChannelList().get(1);
					if(channel.getKind() == 10002 &&
							channel.getPoi().name.equalsIgnoreCase("上班")){
						try {
							if(MainInfo.GetInstance().getTrafficService() != null && MainInfo.GetInstance().getTrafficService().getCurrentPlayedChannelID() 
									== channel.getId()&&
									MainInfo.GetInstance().getTrafficService().TIServiceIsPlaying()){
								Toast.makeText(mContext,"您选择频道正在播放", Toast.LENGTH_LONG).show();
								return;
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if(channel.getPoi().address.trim().equalsIgnoreCase("")&&
								channel.getPoi().x == 0 &&
								channel.getPoi().y == 0){	//没设置目的地，需要重新设定
							PanelDestManager.nSetDestState = 32;
							DataStorageManager.getInstance().setCurEditDest(channel);
							removeDialog(513);
							showDialog(513);
						}else{
							PanelDestManager.nSetDestState = 16;
							ApplicationEx app = ((ApplicationEx) mContext.getApplicationContext());
							app.startPlayService(channel);
						}
					}
				}else if(position == 8 || position > mChannelManager.getChannelList().size()){
					// The panel switch is posted to the map activity's handler rather than done
					// directly.
					Message msg = new Message();
					msg.what = HandleMsg.MESSAGE_PANEL_SHOW;
					msg.arg1 = PanelManager.PANEL_MODE_DEST_MANAGER;						
					mApplication.getMapAct().getHandler().sendMessage(msg);	
				}
				else{
					DestObj channel = mChannelManager.getChannelList().get(position -1);
					try {
						if(MainInfo.GetInstance().getTrafficService() != null && MainInfo.GetInstance().getTrafficService().getCurrentPlayedChannelID() 
								== channel.getId()&&
								MainInfo.GetInstance().getTrafficService().TIServiceIsPlaying()){
							Toast.makeText(mContext,"您选择频道正在播放", Toast.LENGTH_LONG).show();
							return;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Unlike the fixed entries, a channel here is rejected if its name is blank or
					// either coordinate is zero.
					if(channel.getPoi().name.trim().equalsIgnoreCase("")||
							channel.getPoi().x == 0||
							channel.getPoi().y == 0){
						Toast.makeText(mContext,"频道信息不完整，你做了什么？", Toast.LENGTH_SHORT).show();
					}else{
						ApplicationEx app = ((ApplicationEx) mContext.getApplicationContext());
						app.startPlayService(channel);
					}
				}
				
				// Every path that does not return early ends by collapsing the grid.
				bShowGrid = false;
				viewAnimate(bShowGrid);
			}
		});
		
	}
	
	/**
	 * 播放动画
	 * @param bshow
	 */
	private void viewAnimate(boolean bshow){
		if(bshow){
			resetData();
			m_gvDest.setVisibility(View.VISIBLE);
			// Slides the whole panel up from a full screen height below its place to its resting
			// position over 200 ms.
			TranslateAnimation mShowAnimation = new TranslateAnimation(0.0f,0.0f,this.getResources().getDisplayMetrics().heightPixels,0.0f);
			mShowAnimation.setDuration(200);
			this.startAnimation(mShowAnimation);
		}else{
			m_gvDest.setVisibility(View.GONE);
			// The panel slides down by the screen height minus the header drawable's height minus
			// 20 dp, so the header stays near the bottom. For example, 1280 px minus 80 px minus
			// 40 px at density 2 gives 1160 px.
			TranslateAnimation mHideAnimation = new TranslateAnimation(0.0f,0.0f,0.0f,this.getResources().getDisplayMetrics().heightPixels -
					getResources().getDrawable(R.drawable.bg_dest_right_n).getIntrinsicHeight() - (int)((20*getResources().getDisplayMetrics().density)));
			mHideAnimation.setDuration(200);
			this.startAnimation(mHideAnimation);
		}
	}
	
	@Override
	protected void onPausePanel() {
		
	}

	@Override
	protected void onResumePanel() {
		
	}

	@Override
	protected void showPanel() {
		// Showing the panel always starts with the grid collapsed.
		if(getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		
		bShowGrid = false;
		m_gvDest.setVisibility(View.GONE);
	}

	@Override
	protected boolean hidePanel() {
		setVisibility(View.GONE);
		return true;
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
	protected boolean onMenuItemSelected(int menuId, MenuItem item) {
		return false;
	}

	@Override
	protected void reset(Message msg) {
		// Updates the header text with the name of the currently playing channel, but only while
		// the service is playing and the map is not in main mode. Otherwise it shows the prompt
		// text.
		try {
			if(MainInfo.GetInstance().getTrafficService() != null && 
					MainInfo.GetInstance().getTrafficService().
					TIServiceIsPlaying()&&
					mApplication.getMapMode()!=Constant.MAP_MODE_MAIN){
				// getChannelByID is trusted to find the playing channel's ID in the manager.
				m_tvDesName.setText(mChannelManager.getChannelByID(MainInfo.GetInstance().getTrafficService().
						getCurrentPlayedChannelID()).getPoi().getName());
			}else{
				m_tvDesName.setText("请选择目的地");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration config) {
		// Recomputes the column count for the new orientation before passing the change up.
		if(this.getResources().getConfiguration().orientation 
				== Configuration.ORIENTATION_PORTRAIT){
    		m_gvDest.setNumColumns(3);
    	}else if(this.getResources().getConfiguration().orientation 
    				== Configuration.ORIENTATION_LANDSCAPE){
    		m_gvDest.setNumColumns(6);
    	}
		super.onConfigurationChanged(config);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch the inflated view does not consume collapses an expanded grid; the event still
		// goes to the superclass.
		if(!view.onTouchEvent(event)){
			if(m_gvDest.getVisibility() == View.VISIBLE){
				bShowGrid = false;
				viewAnimate(bShowGrid);
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected boolean dispatchPanelKeyEvent(KeyEvent event) {
			boolean flag = true;
			// Back, on key release only, collapses an expanded grid and reports the event as
			// handled. Any other key, or Back with the grid hidden, is left to the superclass.
			if(m_gvDest.getVisibility() == View.VISIBLE &&
					event.getAction() == KeyEvent.ACTION_UP &&
					event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				bShowGrid = false;
				viewAnimate(bShowGrid);
			}else{
				flag = super.dispatchPanelKeyEvent(event);
			}
			return flag;
	}
	
}
