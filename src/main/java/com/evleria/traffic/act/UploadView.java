/*
 * A panel of four tappable rows inflated from user_upload_data. Each row opens an UploadDetail
 * window of a different type, numbered 1 to 4. The single UploadDetail is built in the constructor
 * and reused for every tap. MyCount is a countdown timer that writes the remaining seconds onto
 * btn_timer.
 */
package com.evleria.traffic.act;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evleria.traffic.R;

/**
 * 本类是用户上报数据控件
 */
public class UploadView extends LinearLayout implements View.OnClickListener {
	private Context mContext = null;
	private UploadDetail mUploadDetail = null;
	private LinearLayout accidentBtn=null;
	private LinearLayout policeBtn=null;
	private LinearLayout roadBtn=null;
	private LinearLayout eventBtn=null;
	private Button btn_timer = null;
	private LinearLayout cntrlFrame = null;
	
	public UploadView(Context context){
		super(context);

		mContext = context;
		// 初始化View
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cntrlFrame = (LinearLayout)inflater.inflate(R.layout.user_upload_data, null);
		this.accidentBtn = (LinearLayout)cntrlFrame.findViewById(R.id.uploadaccident);
		this.policeBtn = (LinearLayout)cntrlFrame.findViewById(R.id.foundpolice);
		this.roadBtn = (LinearLayout)cntrlFrame.findViewById(R.id.sharedroad);
		this.eventBtn = (LinearLayout)cntrlFrame.findViewById(R.id.submitevent);
		cntrlFrame.setOnClickListener(this);
		this.accidentBtn.setOnClickListener(this);
		this.policeBtn.setOnClickListener(this);
		this.roadBtn.setOnClickListener(this);
		this.eventBtn.setOnClickListener(this);

		// 添加View
		this.addView(cntrlFrame, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		// Created once, so every tap on this view goes through the same UploadDetail instance.
		mUploadDetail = new UploadDetail(mContext);
	}
	
	@Override
	public void onClick(View v) {
		// The view ids map to window types as follows: accident 1, police 2, road 3, event 4. Any
		// other id, including the frame's own, matches no case and does nothing.
		switch(v.getId()){
		case R.id.uploadaccident:{
			mUploadDetail.buildUploadDataWin(1);
			break;
		}
		case R.id.foundpolice:{
			mUploadDetail.buildUploadDataWin(2);
			break;
		}
		case R.id.sharedroad:{
			mUploadDetail.buildUploadDataWin(3);
			break;
        }
		case R.id.submitevent:{
			mUploadDetail.buildUploadDataWin(4);
			break;
		}
		}
	}
	
	/**
	 * Updates btn_timer on each tick. onFinish does nothing, so the last label set by onTick
	 * stays.
	 */
	class MyCount extends CountDownTimer{
        public MyCount(long millisInFuture, long countDownInterval) {
               super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {}// 计时完毕时触发
  
        @Override
        public void onTick(long millisUntilFinished){
               // Integer division drops the fraction, so 4500 ms remaining shows as 4 seconds.
               btn_timer.setText("取消(" + millisUntilFinished/1000 + "秒)");// 计时过程显示
        }
	}
}
