package com.evleria.traffic.mapper.panel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.evleria.traffic.ApplicationEx;

/**
 * Base for map overlay panels. Dialogs go through the map activity, so panel dialog ids share that
 * activity's id space.
 */
public abstract class Panel extends LinearLayout {
	protected Context mContext;
	protected ApplicationEx mApplication;

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public Panel(Context context) {
		super(context);
		mContext = context;
		mApplication = (ApplicationEx) mContext.getApplicationContext();
	}

	/**
	 * 移除当前视图于父视图
	 */
	protected void remove() {
		ViewParent parent = getParent();
		// Does nothing if the panel is detached or its parent is not a ViewGroup.
		if (parent != null && parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(Panel.this);
		}
	}

	/**
	 * 处理按钮事件<br>
	 * 子类主要负责处理复写此方法以定制按钮事件
	 * 
	 * @param event
	 * @return
	 */
	protected boolean dispatchPanelKeyEvent(KeyEvent event) {
		// The default reports the key as not handled; subclasses override it to consume keys.
		return false;
	}

	/**
	 * 处理触屏事件
	 * 
	 * @param event
	 * @return
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * 显示特定ID的Dialog
	 * 
	 * @param id
	 */
	protected void showDialog(int id) {
		// Shown by the map activity, not by the panel, so the id must be one that activity knows.
		mApplication.getMapAct().showDialog(id);
	}
	
	/**
	 * 移除特定ID的Dialog
	 * 
	 * @param id
	 */
	protected void removeDialog(int id) {
		mApplication.getMapAct().removeDialog(id);
	}
	
	/**
	 * 创建Dialog
	 * 
	 * @param id
	 * @return
	 */
	protected Dialog onCreateDialog(int id) {
		// The default creates no dialog.
		return null;
	}
	

	/**
	 * 显示Panel<br>
	 * 子类需要复写此方法以定制显示Panel行为
	 */
	protected abstract void showPanel();

	/**
	 * 隐藏Panel<br>
	 * 子类需要复写此方法以定制隐藏Panel行为
	 * 
	 * @return
	 */
	protected abstract boolean hidePanel();
	
	/**
	 * Activity调用<br>
	 * 子类需要复写此方法以定制操作
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return
	 */
	protected abstract boolean onActivityResult_2(int requestCode, int resultCode, Intent data);

	/**
	 * 恢复Panel到初始状态<br>
	 * 子类需要复写此方法以定制恢复操作
	 * 
	 * @param message
	 */
	protected abstract void reset(Message message);
	
	/**
	 * Activity调用<br>
	 * 子类需要复写此方法以定制操作
	 * 
	 * @param menu
	 * @return
	 */
	protected abstract boolean onPrepareOptionsMenu(Menu menu);
	
	/**
	 * Activity调用<br>
	 * 子类需要复写此方法以定制操作
	 * 
	 * @param featureId
	 * @param item
	 * @return
	 */
	protected abstract boolean onMenuItemSelected(int featureId, MenuItem item);
	
	/**
	 * 当地图不在前台时被调用<br>
	 * 子类需要复写此方法以定制操作
	 */
	protected abstract void onPausePanel();
	
	/**
	 * 当地图在前台时被调用<br>
	 * 子类需要复写此方法以定制操作
	 */
	protected abstract void onResumePanel();
}
