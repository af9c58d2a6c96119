/*
 * Shows an update offer built from intent extras: latest version, apk size, a scrollable changelog
 * and, for forced updates, a red warning. On create it binds to DownloadService, and the buttons,
 * onPause and the back key act through the resulting IDownloadService binder. The binder arrives
 * asynchronously in mConnection, so every service call first checks it for null. The upgrade
 * button starts the download and closes the activity. Under a forced status the cancel paths send
 * cancelUpdate. onDestroy unbinds the service.
 */
package com.evleria.download.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 提示用户有更新
 */
public class DownloadPromptDialog extends Activity
{
	private static final String TAG = "downloadService";
	private String downloadUrl = null;
	/**
	 * Set from the UPDATE_STATUS extra, defaulting to no update when the extra is missing.
	 */
	private int m_status = DownloadConstants.UPDATE_NOUPDATE;// 0为无需升级
														// 1为非强制升级，2为强制升级
	private IDownloadService mDownloadService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_status = getIntent().getIntExtra(
				DownloadConstants.EXTRA_UPDATE_STATUS,
				DownloadConstants.UPDATE_NOUPDATE);
		String catalog = getIntent().getStringExtra(
				DownloadConstants.EXTRA_UPDATE_CATALOG);
		String downloadurl = getIntent().getStringExtra(
				DownloadConstants.EXTRA_DOWNLOAD_URL);
		String filename = getIntent().getStringExtra(
				DownloadConstants.EXTRA_DOWNLOAD_FILENAME);
		long filesize = getIntent().getLongExtra(
				DownloadConstants.EXTRA_DOWNLOAD_FILESIZE, 0);
		String version = getIntent().getStringExtra(
				DownloadConstants.EXTRA_UPDATE_VERSION);
		// The activity closes if the status is 0 or the URL or file name is null or blank.
		// finish() only schedules closing, so this method keeps running: the layout is still
		// built, the service still bound, and onDestroy later unbinds it.
		if (m_status == DownloadConstants.UPDATE_NOUPDATE
				|| downloadurl == null || filename == null
				|| "".equals(downloadurl.trim())
				|| "".equals(filename.trim()))
		{
			finish();// 参数错误
		}

		// The URL is stored in a field because onPause and onKeyDown run outside this method and
		// need it.
		this.downloadUrl = downloadurl;

		// Feature requests have to precede setContentView, which happens once the whole view tree
		// is built.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(10, 10, 10, 10);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout title_linearLayout = new LinearLayout(this);
		title_linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		title_linearLayout
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		title_linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		title_linearLayout.setPadding(10, 10, 10, 10);

		ImageView icon = new ImageView(this);
		icon.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
		icon.setBackgroundResource(DownloadConstants.APPICON);

		TextView tv_title = new TextView(this);
		tv_title.setText("应用程序有更新");
		tv_title.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv_title.setTextSize(20);
		tv_title.setTextColor(Color.WHITE);
		tv_title.setPadding(10, 0, 0, 0);

		title_linearLayout.addView(icon);
		title_linearLayout.addView(tv_title);
		root.addView(title_linearLayout);// END titleLayout

		LinearLayout halvingLine = new LinearLayout(this);
		halvingLine.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 2));
		halvingLine.setBackgroundColor(0xff565656);
		halvingLine.setPadding(0, 10, 0, 0);
		root.addView(halvingLine);

		TextView tv_version = new TextView(this);
		// If the version extra is absent, string concatenation shows the text null after the V.
		tv_version.setText("最新版本:V"+version);
		tv_version.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv_version.setPadding(0, 10, 0, 0);
		tv_version.setTextColor(Color.WHITE);
		root.addView(tv_version);

		TextView tv_apksize = new TextView(this);
		// The byte count is divided by 1024 with integer division, so 1,500,000 becomes 1464k and
		// anything under 1024 bytes shows 0k.
		tv_apksize.setText("更新apk大小:"+filesize/1024+"k");
		tv_apksize.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv_apksize.setTextColor(Color.WHITE);
		root.addView(tv_apksize);

		// The warning is added only when the status equals UPDATE_FORCE (2).
		if (DownloadConstants.UPDATE_FORCE == m_status)
		{
			TextView tv_force = new TextView(this);
			tv_force.setText("本版本有关键更新,如果跳过则不能继续使用程序");
			tv_force.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			tv_force.setPadding(10, 0, 10, 0);
			tv_force.setTextColor(Color.RED);
			root.addView(tv_force);

		}

		TextView tv_catalog = new TextView(this);
		tv_catalog.setText("更新日志:\n" + catalog);
		tv_catalog.setTextColor(Color.WHITE);
		//更新日志滚动
		ScrollView scroll = new ScrollView(this);
		// The scroll view gets weight 1 so it takes the leftover height of the vertical root, and
		// a long changelog scrolls inside it.
		root.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1));
		scroll.addView(tv_catalog, LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		LinearLayout bottomLine = new LinearLayout(this);
		bottomLine.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		bottomLine.setGravity(Gravity.CENTER);
		bottomLine.setPadding(bottomLine.getPaddingLeft(), 10, bottomLine
				.getPaddingRight(), bottomLine.getPaddingBottom());
		bottomLine.setOrientation(LinearLayout.HORIZONTAL);
		bottomLine.setBackgroundColor(0xff565656);
		// 按钮
		bottomLine.setWeightSum(1.0f);

		Button btn_update = new Button(this);
		btn_update.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		btn_update.setText("立即升级");
		Button btn_cancel = new Button(this);
		btn_cancel.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		btn_cancel.setText("以后再说");

		// Each button gets weight 0.5 of the bar's weightSum of 1.0, so they split the width
		// evenly; these parameters replace the ones set on the buttons earlier.
		bottomLine
				.addView(btn_update, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
		bottomLine
				.addView(btn_cancel, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
		root.addView(bottomLine, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		// 按钮监听
		btn_update.setOnClickListener(new View.OnClickListener()
		{

			// A RemoteException is printed and the activity still closes, so a failed call does
			// not keep the prompt open.
			public void onClick(View v)
			{
				// Not bound yet: the prompt stays for another tap.
				if (mDownloadService == null)
					return;
				try
				{
					mDownloadService.downloadUpdate(downloadurl);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
				finish();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			// In a non-forced update the service is never called; the prompt just closes. In a
			// forced update with no binder yet, the tap does nothing and the prompt stays open.
			public void onClick(View v)
			{
				if (DownloadConstants.UPDATE_FORCE == m_status)
				{
					if (mDownloadService == null)
						return;
					try
					{
						mDownloadService.cancelUpdate(downloadurl);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}

				}
				finish();
			}
		});
		
		//连接到service
		 Intent service = new Intent(this, DownloadService.class); 
		 // BIND_AUTO_CREATE starts the service if needed; mDownloadService stays null until
		 // onServiceConnected runs.
		 bindService(service, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Under a forced update, every pause while the service is connected sends cancelUpdate for
	 * this URL, including the pause after finish() from either button.
	 */
	protected void onPause()
	{
		super.onPause();
		// A RemoteException is printed and not rethrown, so pausing always completes.
		if (DownloadConstants.UPDATE_FORCE == m_status && mDownloadService != null)
		{
			try
			{
				mDownloadService.cancelUpdate(downloadUrl);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}

		}

	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		 // Unbinding matches the bindService in onCreate, which runs even when onCreate has
		 // already called finish().
		 unbindService(mConnection); 
	}
	
	/**
	 * Back sends cancelUpdate, whatever the status, and returns true so the default back
	 * handling does not also run. Before the service is connected it does nothing.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	//处理回退键，在用户回退后关闭窗口
		if ((keyCode== KeyEvent.KEYCODE_BACK) )
		{
			if (mDownloadService == null)
				return true;
			try
			{
				mDownloadService.cancelUpdate(downloadUrl);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
            finish();// back button
			return true;
		}
		// Keys other than back fall through to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	
	

	/**
	 * Holds the binder for the buttons, onPause and onKeyDown. It is filled on connect via
	 * IDownloadService.Stub.asInterface and cleared on disconnect.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			  mDownloadService = IDownloadService.Stub.asInterface(service); 
			
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// With the field null again, the buttons, onPause and back skip their service calls
			// until a new connection arrives.
			mDownloadService = null; 			
		}
	};

}
