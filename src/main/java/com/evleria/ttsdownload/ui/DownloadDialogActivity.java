/*
 * Shows a progress dialog for one voice download. It starts the download through the shared
 * TTSDownloadManager, using the id, name and target folder passed as intent extras. Each progress
 * callback for its own id is copied into a Message and handled by a Handler created with the
 * activity. The handler updates the size, percentage and bar, or shows an alert whose OK button
 * closes the screen. Pausing or pressing cancel cancels the download, and onDestroy stops UI
 * updates and unregisters the listener.
 */
package com.evleria.ttsdownload.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evleria.traffic.BaseActivity;
import com.evleria.traffic.R;
import com.evleria.ttsdownload.TTSDownloadManager;

import java.text.DecimalFormat;

public  class DownloadDialogActivity extends BaseActivity implements TTSDownloadManager.DoanloadProgressListener{
	
	public static final int FEEDBACK_CODE = 100;
	/**
	 * Cleared in onDestroy, so messages still queued are dropped instead of touching a destroyed
	 * screen.
	 */
	private boolean isShow = true;
	/**
	 * Two fixed decimals, e.g. 2,097,152 bytes shows as "2.00 M".
	 */
	private DecimalFormat doubleformat=new DecimalFormat("#0.00");

	TextView tv_title,tv_size,tv_progress;
	ProgressBar progressBar;
	Button btn_cancel;
	private String m_ttsid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.ttsdownload);
		
		getViews();
		setListeners();
		
		String ttsid = getIntent().getStringExtra("ttsid");
		String ttsname = getIntent().getStringExtra("ttsname");
		String filePath = getIntent().getStringExtra("filepath");
		m_ttsid = ttsid;
		tv_title.setText("正在下载TTS语音：" + ttsname);
		tv_size.setText("文件大小:未知");
		
		TTSDownloadManager downloadMgr = TTSDownloadManager.getInstance();
		downloadMgr.registDownloadListener(this);
		downloadMgr.download(ttsid,filePath, true);
	}

	@Override
	protected void onDestroy() {
		isShow = false;
		super.onDestroy();
		TTSDownloadManager.getInstance().removeDownloadListener(this);
	}

	private void getViews() {
		tv_title = (TextView)findViewById(R.id.title);
		tv_size = (TextView)findViewById(R.id.totalsize);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		tv_progress = (TextView)findViewById(R.id.progress);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen, even briefly, cancels the download rather than letting it continue
		// in the background.
		TTSDownloadManager.getInstance().cancleDownload(true);
	}
	
	private void setListeners() {
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				TTSDownloadManager.getInstance().cancleDownload(true);
				finish();
			}
		});
	};

	@Override
	public void onDownloadProgressChanged(String ttsid, int what, Object info) {
		// Views are touched only from the handler, which runs on the thread that created the
		// activity.
		if(!ttsid.equals(m_ttsid))
			return;
		Message msg = new Message();
		msg.what = what;
		msg.obj = info;
		handler.sendMessage(msg);
	}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!isShow)
				return;
			switch (msg.what) {
			case 11:
				// 进度变化
				TTSDownloadManager.ProgressObj prog = (TTSDownloadManager.ProgressObj)msg.obj;
				// Example: totalsize 2,097,152 and downloadsize 524,288 give "2.00 M" and 25%. The
				// zero check skips the percentage while the size is still unknown.
				tv_size.setText("文件大小:"+doubleformat.format(prog.totalsize/1024.0/1024.0)+" M");
				if(0 != prog.totalsize){
					int progress = (int)((100*prog.downloadsize)/prog.totalsize);
					tv_progress.setText(progress+"%");
					progressBar.setProgress(progress);
				}
				// A full, nonzero total closes the dialog, as code 0 does.
				if(prog.totalsize == prog.downloadsize && prog.totalsize != 0){
					finish();
				}
				break;
			case 0:
				finish();
				break;
			case 1:
				// Code 1 carries its own message text in obj. Codes 2, 7 and 6 show fixed
				// download-error, server-error and network-error texts.
				String res = (String)msg.obj;
				new AlertDialog.Builder(DownloadDialogActivity.this)
				.setTitle("提示")
				.setMessage(res)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
				break;
			case 2:
				new AlertDialog.Builder(DownloadDialogActivity.this)
				.setTitle("提示")
				.setMessage("下载遇到错误，请稍后再试.")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
				break;
			case 7:
				new AlertDialog.Builder(DownloadDialogActivity.this)
				.setTitle("提示")
				.setMessage("服务器出错，请稍后再试.")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
				break;
			case 6:
				new AlertDialog.Builder(DownloadDialogActivity.this)
				.setTitle("提示")
				.setMessage("网络访问错误,请检查网络.")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
				break;
			// Closes without an alert.
			case 10:
				finish();
				break;
			default:
				break;
			}
		};
	};
	
}
