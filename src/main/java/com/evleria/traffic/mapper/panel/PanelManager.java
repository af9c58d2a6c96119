/*
 * Shows and hides a fixed set of map overlay panels inside one FrameLayout, driven by a bit mask
 * of modes that arrives in handler messages. handleMessaage reads the mask from msg.arg1, keeps a
 * history stack of earlier masks for going back, and calls switchToMode. switchToMode walks the
 * parallel classNames and mPanelModes arrays and either shows or hides each slot. Panels are built
 * lazily by class name, cached in panels, and inserted into the container in ascending slot order
 * after any children it already held. Key, touch, activity-result and menu events are offered to
 * cached panels from the last slot down until one consumes them.
 */
package com.evleria.traffic.mapper.panel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import com.evleria.traffic.handler.HandleMsg;

public class PanelManager {
	/**
	 * Each panel has its own single bit, so modes can be combined with + or | and tested with &.
	 * The largest value stays far below the sign bit, so a nonzero & result is always positive.
	 */
	private static final int PANEL_AUTOTRAFFICINFO = 4;
	private static final int PANEL_SEARCH = 8;
	private static final int PANEL_CONTROLER = 16;
	private static final int PANEL_BOARD = 32;
	private static final int PANEL_CHANNEL = 64;
	private static final int PANEL_MENU = 128;
	private static final int PANEL_MYLOCATION = 256;
	private static final int PANEL_RESULTLIST = 512;
	private static final int PANEL_SHARE = 1024;
	private static final int PANEL_TRAFFICLIST = 2048;
	private static final int PANEL_MAPSEARCHLIST = 4096;
	private static final int PANEL_DEST_MANAGER = 8192;
	private static final int PANEL_DEST_GRID = 16384;
	private static final int PANEL_ROUTE = 32768;
	private static final int PANEL_NAVI = 65536;
	private static final int PANEL_DIRECTION = 262144;
	private static final int PANEL_REFRESHROAD = 524288;
	private static final int PANEL_POSITION = 1048576;
	private static final int PANEL_GO = 2097152;
	private static final int PANEL_NAVICAR = 4194304;
	private static final int PANEL_NAVIMODE_BTN = 8388608;

	/**
	 * Used as the base offset for addView, so panels are always inserted after the children the
	 * container held before this manager existed.
	 */
	private int childCountAlreaday = 0;//记录父控件中已布局的子控件数量
	public static final int PANEL_MODE_NONE = 0;
	public static final int PANEL_MODE_ROUTE_TOP = PANEL_ROUTE;
	public static final int PANEL_MODE_NAVI_TOP = PANEL_NAVI;
	/**
	 * Composite masks: every bit is distinct, so adding them equals OR-ing them; MAIN shows five
	 * panels at once (POSITION, DIRECTION, DEST_GRID, MYLOCATION, CONTROLER).
	 */
	public static final int PANEL_MODE_MAIN = PANEL_POSITION + PANEL_DIRECTION + PANEL_DEST_GRID
			+ PANEL_MYLOCATION + PANEL_CONTROLER;
	public static final int PANEL_MODE_MAPSEARCHLIST = PANEL_MAPSEARCHLIST;
	public static final int PANEL_MODE_ROUTE = PANEL_GO + PANEL_REFRESHROAD + PANEL_DIRECTION
			+ PANEL_ROUTE + PANEL_DEST_GRID + PANEL_MYLOCATION + PANEL_CONTROLER;
	public static final int PANEL_MODE_NAVI = PANEL_NAVIMODE_BTN + PANEL_NAVICAR + PANEL_POSITION
			+ PANEL_REFRESHROAD + PANEL_DIRECTION + PANEL_NAVI + PANEL_MYLOCATION + PANEL_CONTROLER
			+ PANEL_AUTOTRAFFICINFO;
    
    public static final int PANEL_MODE_NAVI_MODE = PANEL_NAVICAR + PANEL_DIRECTION + PANEL_NAVI + PANEL_MYLOCATION;
	//详细路况按钮、地图浏览按钮
	public static final int PANEL_MODE_NAVIMODE_BTN = PANEL_NAVIMODE_BTN;
	public static final int PANEL_MODE_MYLOCATION = PANEL_MYLOCATION;
	public static final int PANEL_MODE_RESULTLIST = PANEL_RESULTLIST;
	public static final int PANEL_MODE_SHARE = PANEL_SHARE;
	public static final int PANEL_MODE_TRAFFICLIST = PANEL_TRAFFICLIST;
	public static final int PANEL_MODE_REFRESHROAD = PANEL_REFRESHROAD;
	public static final int PANEL_MODE_NAVICAR = PANEL_NAVICAR;
	public static final int PANEL_MODE_POSITION = PANEL_POSITION;
	public static final int PANEL_MODE_SEARCH = PANEL_SEARCH;
	public static final int PANEL_MODE_BOARD = PANEL_BOARD;
	public static final int PANEL_MODE_MENU = PANEL_MENU;
	public static final int PANEL_MODE_AUTOTRAFFICINFO = PANEL_AUTOTRAFFICINFO;
	public static final int PANEL_MODE_CONTROLER = PANEL_CONTROLER;
	public static final int PANEL_MODE_DEST_GRID = PANEL_DEST_GRID;
	public static final int PANEL_MODE_CHANNEL = PANEL_CHANNEL;
	public static final int PANEL_MODE_DEST_MANAGER = PANEL_DEST_MANAGER;

	/**
	 * Kept in ascending order with no duplicates. A slot's position in this list plus
	 * childCountAlreaday is where its view goes in the container.
	 */
	private List<Integer> mChildAlreadyList = null	;//记录子控件的下表
	/**
	 * Stack of earlier mode masks; MESSAGE_PANEL_BACK_TO_LAST_SET pops its top.
	 */
	private List<Integer> mHistoryModeSetList = null;
	private FrameLayout mContainer;

	/**
	 * Mask last applied by switchToMode; addMode, removeMode and inverseMode derive the new mask
	 * from it.
	 */
	private int m_iCurModes = 0;
	private Context mContext;

	/**
	 * Slot i is built from classNames[i] and shown when mPanelModes[i] is in the mode mask, so
	 * both arrays must keep the same length and order. Slot order also sets drawing order and
	 * event order.
	 */
	private String[] classNames = {
			"com.evleria.traffic.mapper.panel.PanelNaviCar",
			"com.evleria.traffic.mapper.panel.PanelGpsAccuracy",
			"com.evleria.traffic.mapper.panel.PanelMapController",
			"com.evleria.traffic.mapper.panel.PanelRefreshRoad",
			"com.evleria.traffic.mapper.panel.PanelPosition", 
			"com.evleria.traffic.mapper.panel.PanelGo",
			"com.evleria.traffic.mapper.panel.PanelNaviModeBtn",
			"com.evleria.traffic.mapper.panel.PanelAutoTrafficInfo",
			"com.evleria.traffic.mapper.panel.PanelTrafficBoard",
			"com.evleria.traffic.mapper.panel.PanelShare",
			"com.evleria.traffic.mapper.panel.PanelRoute",
			"com.evleria.traffic.mapper.panel.PanelNavi",
			"com.evleria.traffic.mapper.panel.PanelDestGrid",
			"com.evleria.traffic.mapper.panel.PanelDirectionLayer",
			"com.evleria.traffic.mapper.panel.PanelSearch",
			"com.evleria.traffic.mapper.panel.PanelMapSearchList",
			"com.evleria.traffic.mapper.panel.PanelTrafficList",
			"com.evleria.traffic.mapper.panel.PanelResultList",
			"com.evleria.traffic.mapper.panel.PanelDestManager",
			"com.evleria.traffic.mapper.panel.PanelMenu"
	};
	private int[] mPanelModes = new int[] {
		PANEL_NAVICAR,
		PANEL_MYLOCATION,
		PANEL_CONTROLER,
		PANEL_REFRESHROAD,
		PANEL_POSITION,
		PANEL_GO,
		PANEL_NAVIMODE_BTN,
		PANEL_AUTOTRAFFICINFO,
		PANEL_BOARD,
		PANEL_SHARE,
		PANEL_ROUTE,
		PANEL_NAVI,
		PANEL_DEST_GRID,
		PANEL_DIRECTION,
		PANEL_SEARCH,
		PANEL_MAPSEARCHLIST,
		PANEL_TRAFFICLIST,
		PANEL_RESULTLIST,
		PANEL_DEST_MANAGER,
		PANEL_MENU,
	};

	/**
	 * Lazily filled cache; a null slot means the panel is not built yet or was discarded by
	 * HidePannel.
	 */
	private Panel[] panels = new Panel[classNames.length];

	public PanelManager(FrameLayout container,Context context){
		mContainer = container;
		childCountAlreaday = mContainer.getChildCount();//获取已有的子控件的数量
		mContext = context;
		
		mHistoryModeSetList = new ArrayList<Integer>();
		// Starts as MAIN without showing anything; panels appear only once a message triggers
		// switchToMode.
		m_iCurModes = PANEL_MODE_MAIN;
		mChildAlreadyList = new ArrayList<Integer>();
	}
	
	private void showPanel(int index) {
		if(index >= panels.length || index < 0)
			throw new IndexOutOfBoundsException("index = " + index + " count = " + panels.length);
		Panel panel = panels[index];
		if(panel == null){
			// If construction yields null, the slot stays null and the method returns, so the next
			// show tries to construct the panel again.
			panel = PanelConstructor.construct(classNames[index], mContext);
			panels[index] = panel;
			if(panel == null)
				return;
		}
		// Only detached panels are inserted; a panel that stayed attached after a refused hide is
		// just shown again.
		if(panel.getParent() == null){
			int mIndex = getPanelIndexInAdd(index);//把现在要显示的控件的下表放入列表
			if(mIndex == -1)//如果没有正确放入列表，则照常布局
				mContainer.addView(panel);			
			else//正确放入列表则
				mContainer.addView(panel, childCountAlreaday + mIndex);	//根据添加后的下标重新布局
		}
		panel.showPanel();
	}
	
	/*
	 * 作用：将index按由小到大的顺序放入mChildAlreadyList（已存在则不重复放入）
	 * 传入值 int index：是下一个需要被添加的View的下标
	 * 返回值 int ：index在列表中的位置，未能放入时返回-1
	 * */
	private int getPanelIndexInAdd(int index){
		// Example: with list [2,5,9] and index 7, the search starts at position 2 (9 is larger,
		// continue), then reaches position 1 (7 > 5). So 7 is inserted at position 2, giving
		// [2,5,7,9], and the view goes to childCountAlreaday + 2.
		int size = mChildAlreadyList.size();
		if(size == 0){
			mChildAlreadyList.add(index);
			return 0;
		}
		
		// Starting at min(index, size-1) is enough: sorted, distinct, non-negative slots each have
		// a value at least equal to their position, so no smaller entry can sit beyond position
		// index.
		int min = size>index?index:(size-1);//以最小的为基数查找位置
		for(int i=min;i>=0;--i){
			if(index == mChildAlreadyList.get(i)){
				return (i+1);
			}else if(index > mChildAlreadyList.get(i)){
				mChildAlreadyList.add(i+1, index);
				return i+1;
			}
			else if(i==0){//最小的都比index大，放入首位
				mChildAlreadyList.add(0, index);
				return 0;
			}
		}
		return -1;
	}

	private void HidePannel(int index){
		if(index >= panels.length || index < 0)
			throw new IndexOutOfBoundsException("index = " + index + " count = " + panels.length);
		Panel panel = panels[index];
		if(panel == null)
			return;
		// A true result lets the manager detach and forget the panel, so the next show constructs
		// a new instance. A false result leaves it attached and cached, as PanelMapController does
		// after making itself invisible.
		if(panel.hidePanel()){
			if(panel.getParent() != null)
				panel.remove();
			deleteIndex(index);//从子控件列表中删除这个使用完的下标
			panels[index] = null;
		}
	}
	
	/**
	 * Forwards pause to every currently cached panel, whether or not its bit is in the current
	 * mask.
	 */
	private void onPausePannel(){
		
		for(Panel panel : panels){		
			if(panel == null)
				continue;
			panel.onPausePanel();
		}	
	}
	
	private void onResumePannel(){
		
		for(Panel panel : panels){		
			if(panel == null)
				continue;
			panel.onResumePanel();
		}	
	}
	/**
	 * 将panel在列表中的记录删除
	 * */
	private void deleteIndex(int index){
		int size = mChildAlreadyList.size();
		// Same bounded backward search as getPanelIndexInAdd; an index not in the list leaves it
		// unchanged.
		int min = size>index?index:(size-1);//以最小的为基数查找位置
		for(int i=min;i>=0;--i){
			if(index == mChildAlreadyList.get(i)){
				mChildAlreadyList.remove(i);
			}
		}
	}
	
	private void addMode(int modes){
		// Switches only when none of the given bits is set yet; with ROUTE already shown, adding
		// ROUTE|SHARE changes nothing.
		if((m_iCurModes & modes) == 0)
			switchToMode(m_iCurModes | modes);
	}
	
	private void removeMode(int modes){
		// Clears all the given bits if at least one of them is currently set.
		if((m_iCurModes & modes) > 0)
			switchToMode(m_iCurModes & ~modes);
	}
	
	private void inverseMode(int modes){
		// With a multi-bit mask, any bit already set makes this remove all of them rather than
		// flip each one.
		if((m_iCurModes & modes) == 0)
			switchToMode(m_iCurModes | modes);
		else
			switchToMode(m_iCurModes & ~modes);
	}

	private void resetPanel(int panelmodes,Message msg){
		for(int i = 0; i < mPanelModes.length; i++){
			// Only panels that are both named in the mask and already built receive the whole
			// message, so they can read extra fields such as arg2.
			if((mPanelModes[i] & panelmodes) > 0 && panels[i] != null)
				panels[i].reset(msg);
		}
	}

	private void switchToMode(int modes){
		//use index to call all the children 
		for(int i = 0; i < mPanelModes.length; i++){

			// Slots are visited in ascending order, so shown slots enter mChildAlreadyList in
			// sorted order. A panel that refuses to hide stays in the container even though its
			// bit is gone from the stored mask.
			if((mPanelModes[i] & modes) > 0)
				showPanel(i);
			else
				HidePannel(i);
		}
		m_iCurModes = modes;
	}

	public boolean handleMessaage(Message msg){

		try{
			// arg1 carries the mode mask in every case; for BACK it is the fallback when the
			// history is empty.
			int nMode = msg.arg1;
			switch (msg.what) {
			case HandleMsg.MESSAGE_PANEL_SET://设置模式
				// Example: after SET MAIN the history is [MAIN]. SET ROUTE then pushes nothing,
				// because MAIN is already on top. A later BACK pops MAIN and switches to it,
				// leaving the history empty.
				if(nMode == PanelManager.PANEL_MODE_MAIN)//主页面时清空历史记录
				{
					mHistoryModeSetList.clear();
					mHistoryModeSetList.add(nMode);
				}
				else if(m_iCurModes != nMode)//其他则一样放入历史记录
				{
					// Skips the push when the current mask already sits on top, so repeated
					// changes do not stack duplicates.
					if(mHistoryModeSetList.size() == 0 ||
							m_iCurModes != mHistoryModeSetList.get(mHistoryModeSetList.size() - 1)){
						mHistoryModeSetList.add(m_iCurModes);
					}
				}
					
				switchToMode(nMode);	
				break;
			case HandleMsg.MESSAGE_PANEL_SHOW://添加模式
				if(m_iCurModes != nMode)
				{
					if(mHistoryModeSetList.size() == 0 ||
							m_iCurModes != mHistoryModeSetList.get(mHistoryModeSetList.size() - 1)){
						mHistoryModeSetList.add(m_iCurModes);
					}
				}					
				addMode(nMode);
				break;
			case HandleMsg.MESSAGE_PANEL_HIDE://移除模式
				if(m_iCurModes != nMode)
				{
					if(mHistoryModeSetList.size() == 0 ||
							m_iCurModes != mHistoryModeSetList.get(mHistoryModeSetList.size() - 1)){
						mHistoryModeSetList.add(m_iCurModes);
					}
				}						
				removeMode(nMode);
				break;
			case HandleMsg.MESSAGE_PANEL_INVERSION://反转模式
				// Inversion and reset leave the history untouched.
				inverseMode(nMode);
				break;
			case HandleMsg.MESSAGE_PANEL_RESET://重置面板
				resetPanel(nMode,msg);
				break;
			case HandleMsg.MESSAGE_PANEL_BACK_TO_LAST_SET://返回上一个模式
				int listsize = mHistoryModeSetList.size();
				if(listsize > 0){
					nMode = mHistoryModeSetList.get(listsize - 1);
					mHistoryModeSetList.remove(listsize - 1);				
				}				
				switchToMode(nMode);				
				break;
			case HandleMsg.MESSAGE_PANEL_ONPAUSE://暂停
				onPausePannel();
				break;
			case HandleMsg.MESSAGE_PANEL_ONRESUME://恢复
				onResumePannel();			
				break;	
			default:
				return false;
			}
		} catch(NumberFormatException e){
			return false;
		}

		return true;
	}
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Goes from the last slot down so the panel drawn on top gets the event first; the first
		// panel returning true consumes it.
		for(int i = panels.length - 1; i >= 0; i--){
			Panel panel = panels[i];
			if(panel != null && panel.dispatchPanelKeyEvent(event))
				return true;
		}
		return false;
	}
	
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for(int i = panels.length - 1; i >= 0; i--){
			Panel panel = panels[i];
			if(panel != null && panel.dispatchTouchEvent(ev))
				return true;
		}
		return false;
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		for(int i = panels.length - 1; i >= 0; i--){
			Panel panel = panels[i];
			if(panel != null && panel.onActivityResult_2(requestCode, resultCode, data))
				return true;
		}
		return false;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		for(int i = panels.length - 1; i >= 0; i--){
			Panel panel = panels[i];
			if(panel != null && panel.onPrepareOptionsMenu(menu))
				return true;
		}
		return false;
	}
	
	/**
	 * Panels are not consulted for menu item selection.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}
	
	public Dialog onCreateDialog(int id) {
		// Unlike the event methods, this scans from the first slot and returns the first non-null
		// dialog.
		for(Panel panel : panels) {
			if(panel == null)
				continue;
			Dialog d = panel.onCreateDialog(id);
			if(d != null) {
				return d;
			}
		}
		return null;
	}
}
