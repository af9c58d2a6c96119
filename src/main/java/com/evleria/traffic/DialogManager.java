/*
 * Defines dialog ids and builds the app's dialogs. One static progress dialog is shared:
 * StartProgressDialog replaces any earlier one, and StopProgressDialog or a user cancel clears it.
 * Cancelling also stops navigation. onCreateDialog builds only the destination-setting list and
 * returns null for every other id. Its choices drive the map screen by posting messages to the map
 * activity's handler.
 */
package com.evleria.traffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.widget.Toast;

import com.evleria.entry.DestObj;
import com.evleria.maplet.MapCoordinate;
import com.evleria.obj.PoiBase;
import com.evleria.traffic.data.DataStorageManager;
import com.evleria.traffic.data.DestManager;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.mapper.panel.PanelDestManager;
import com.evleria.traffic.mapper.panel.PanelManager;
import com.evleria.uicommon.Constant;

public class DialogManager {
	//界面对话框
	//业务退出对话框 
	public static final int DIALOG_EXIT = 0;

	// 界面
	// 添加定制编号按钮点击后的弹出对话框 
	public static final int DIALOG_PANEL_ADD_CHANNEL = 1;
	public static final int DIALOG_PANEL_BASE = 0x100;
	// //界面顶部功能按钮对话框

	public static final int DIALOG_PANEL_TOP_FUNCTION_NOT_REALIZE = DIALOG_PANEL_BASE
			+ 1;
	
	private static final int DIALOG_PANEL_DESTMANAGER_BASE = 0x200;

	public static final int DIALOG_PANEL_DESTMANAGER_SET = DIALOG_PANEL_DESTMANAGER_BASE + 1;
	public static final int DIALOG_PANEL_DESTMANAGER_EDIT = DIALOG_PANEL_DESTMANAGER_BASE + 2;
	public final static int DIALOG_PANEL_DESTMANAGER_CHANGNAME = DIALOG_PANEL_DESTMANAGER_BASE + 3;
	public final static int DIALOG_PANEL_DESTMANAGER_DEL = DIALOG_PANEL_DESTMANAGER_BASE + 4;

	//到后台下载路线数据 
	public static final int PROGRESSDIALOG_DOWNLOAD_ROUTE = 1;
	//获取当前位置 
	public static final int PROGRESSDIALOG_LOCATION = 2;

	/**
	 * Progress ids are only matched in StartProgressDialog, so reusing values such as 1 from the
	 * dialog ids does not clash.
	 */
	private static ProgressDialog progressDialog = null;



	public static void StopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	

	public static void StartProgressDialog(final Context context, int id) {
		// The earlier dialog is dismissed first, so only one is ever tracked.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = new ProgressDialog(context);

		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling both clears the field and stops navigation through ApplicationEx.
				progressDialog = null;
				ApplicationEx mApplication = (ApplicationEx) context
						.getApplicationContext();
				mApplication.stopNavi();
			}
		});
		switch (id) {
		case PROGRESSDIALOG_DOWNLOAD_ROUTE:
			progressDialog.setMessage("正在下载路线数据 ，请稍候");
			break;
		case PROGRESSDIALOG_LOCATION:
			progressDialog.setMessage("正在获取当前位置 ，请稍候");
			break;
		// An unknown id still shows the dialog, just with no message.
		default:
			break;
		}
		progressDialog.show();
	}

	
	public static Dialog onCreateDialog(final Activity act, final int id) {

		Dialog dialog = null;

		switch (id) {

		case DIALOG_PANEL_DESTMANAGER_SET :
		{
			final ApplicationEx mApplication = (ApplicationEx) act.getApplicationContext();
			final DestManager mChannelManager = mApplication.getmChannelManager();
			// Read once when the dialog is built; the click handler uses this captured value, not
			// the one current at click time.
			final DestObj mEditChn = DataStorageManager.getInstance().getCurEditDest();
			CharSequence[] items = { "搜索目的地", 
					"地图点选位置",
					"地图中心点" };
			dialog = new AlertDialog.Builder(act).setTitle("设置目的地").setItems(
					items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ApplicationEx mApplication = (ApplicationEx) act.getApplicationContext();

							// Index 1, the map-pick item, has no case and only reaches the hide
							// message below.
							switch (which) {
							case 0:
								Message msg = new Message();
								msg.what = HandleMsg.MESSAGE_PANEL_SHOW;
								msg.arg1 = PanelManager.PANEL_MODE_SEARCH;
								mApplication.getMapAct().getHandler().sendMessage(
										msg);
		
								// 搜索目的地
								break;
							case 2:
								MapCoordinate center = new MapCoordinate();
								mApplication.getMapAct().getMap().MapGetCenter(center);
								// In state 32 the edited destination is replaced by the map
								// centre, keeping its id and name. In state 16 the add dialog
								// opens for a new point at the centre. Other states do nothing.
								if(PanelDestManager.nSetDestState == 32)
								{
									final DestObj mCenterDest = new DestObj(mEditChn.getId(), mEditChn.getPoi().name, center.x, center.y, "地图中心点");
									// A false result is reported to the user as the destination
									// already existing.
									if(mChannelManager.updateChannelDestById(mEditChn.getId(), mCenterDest))
									{
										msg = new Message();
										msg.what = HandleMsg.MESSAGE_PANEL_RESET;
										msg.arg1 = PanelManager.PANEL_MODE_DEST_MANAGER;
										//更新目的地panel状态
										mApplication.getMapAct().getHandler().sendMessage(msg);
										Toast.makeText(mApplication.getApplicationContext(), "设置目的地成功！", Toast.LENGTH_LONG).show();
										// After a successful update the state becomes 16, so the
										// next centre choice takes the add path.
										PanelDestManager.nSetDestState = 16;
										//开启播报
										mApplication.startPlayService(mCenterDest);
									}
									else
									{
										Toast.makeText(mApplication.getApplicationContext(), "已存在该目的地！", Toast.LENGTH_LONG).show();
									}
						  		}
								else if(PanelDestManager.nSetDestState == 16)
								{
									PoiBase mPoiBase = new PoiBase("地图中心点", "", center.x, center.y);
									Constant.getAddChannleDialog(act, mPoiBase).show();
								}
								break;
							default:
								break;
							}
							// Sent for every choice, so after case 0's show message the
							// destination-manager panel is also told to hide.
							Message msg = new Message();
							msg.what = HandleMsg.MESSAGE_PANEL_HIDE;
							msg.arg1 = PanelManager.PANEL_MODE_DEST_MANAGER;
							//更新目的地panel状态
							mApplication.getMapAct().getHandler().sendMessage(msg);
						}
					}).create();
					break;
				}
		

		default :
			dialog = null;
			break;
		}
		return dialog;
	}

}
