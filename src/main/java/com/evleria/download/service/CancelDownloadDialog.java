/*
 * Shows a confirmation window that lets the user stop the running download or keep it. onCreate
 * builds the whole layout in code, titled with the icon and name that CheckUpdateManager.init
 * copies into DownloadConstants, and then binds DownloadService. The binding fills
 * mDownloadService, which the cancel button uses to call stopDownload before the window closes.
 * onDestroy unbinds the same connection, so the bind made in onCreate is matched once.
 */
package com.evleria.download.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 
 * @ClassName: CancelDownloadDialog
 * @Description: 取消下载对话框Activity
 * 
 */
public class CancelDownloadDialog extends Activity {
	
	private static final String TAG = "downloadService";

	/** 下载服务接口 */
	private IDownloadService mDownloadService = null;
	/** 下载服务端连接 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Set only after the bind started in onCreate completes, so it is null before then and
			// again after the service disconnects.
			mDownloadService = IDownloadService.Stub.asInterface(service);
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mDownloadService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so both requests come first and
		// the content is set only after the whole layout is built.
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 外部布局的LinearLayout
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		// 第一布局，提示标题
		LinearLayout title_linearLayout = new LinearLayout(this);
		title_linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		title_linearLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		title_linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		title_linearLayout.setPadding(10, 10, 10, 10);
		ImageView icon = new ImageView(this);
		icon.setLayoutParams(new LayoutParams(30, 30));
		// Icon and title come from DownloadConstants, which hold the values copied from the
		// application's CheckUpdate annotation.
		icon.setBackgroundResource(DownloadConstants.APPICON);
		
		TextView tv_title = new TextView(this);
		tv_title.setText(DownloadConstants.APPNAME);
		tv_title.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		tv_title.setTextSize(20);
		tv_title.setTextColor(Color.WHITE);
		tv_title.setPadding(10, 0, 0, 0);
		title_linearLayout.addView(icon);
		title_linearLayout.addView(tv_title);
		root.addView(title_linearLayout);

		// 中间分隔线
		LinearLayout laySprit = new LinearLayout(this);
		// A bar 2 pixels high, in the same gray as the button row, separates the title from the
		// prompt.
		laySprit.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 2));
		laySprit.setBackgroundColor(0xff565656);
		laySprit.setPadding(0, 10, 0, 0);
		root.addView(laySprit);
		
		TextView tv_version = new TextView(this);
		tv_version.setText("您确定取消下载吗?");
		tv_version.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		tv_version.setPadding(10, 10, 10, 10);
		tv_version.setTextColor(Color.WHITE);
		root.addView(tv_version);
		
		// 第三布局，取消/继续下载按钮布局
		LinearLayout bottomLine = new LinearLayout(this);
		bottomLine.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		bottomLine.setGravity(Gravity.CENTER);
		bottomLine.setPadding(10, 6, 10, 0);
		bottomLine.setOrientation(LinearLayout.HORIZONTAL);
		bottomLine.setBackgroundColor(0xff565656);
		// The weight sum is 1 and each button gets weight 0.5, so the two buttons split the row's
		// width evenly.
		bottomLine.setWeightSum(1);
		

		// 取消下载按钮
		Button yes = new Button(this);
		yes.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		yes.setText("取消下载");

		// 继续下载按钮
		Button no = new Button(this);
		no.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		no.setText("继续下载");

		bottomLine.addView(yes, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f));
		bottomLine
				.addView(no, new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						0.5f));

		root.addView(bottomLine);

		yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// stopDownload goes to the bound service, so it depends on onServiceConnected
					// having already run; a RemoteException is only printed, and the window closes
					// either way.
					mDownloadService.stopDownload();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				finish();
			}
		});

		// 继续下载按钮
		no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeping the download only closes this window and leaves the service untouched.
				finish();
			}
		});
		
		// The bind that follows completes asynchronously, so the buttons can be pressed before
		// mDownloadService is set.
		setContentView(root);
		
		// 绑定下载服务
		bindService(new Intent(CancelDownloadDialog.this, DownloadService.class), mConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The unbind below releases the connection bound in onCreate; it runs on every destroy, so
		// it relies on that bind having been made.
		super.onDestroy();
		
		// 解绑下载服务
		unbindService(mConnection);
	}
}
