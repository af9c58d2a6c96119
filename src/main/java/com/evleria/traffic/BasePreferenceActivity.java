/*
 * Applies the same close-on-broadcast scheme as BaseActivity to PreferenceActivity screens. Each
 * instance registers a receiver for the same action in onCreate and unregisters it in onDestroy. A
 * "closeApp" message starts TIService with TIWidgetAction 2, sets a static flag and finishes the
 * screen. The flag and the live-screen count belong to this class alone, so a close message is
 * tracked here apart from BaseActivity. New screens finish while the flag is set, and the flag
 * clears once the count reaches 0.
 */
package com.evleria.traffic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evleria.traffic.service.TIService;

//各个页面Activity的基类
public class BasePreferenceActivity extends PreferenceActivity
{
	private static final String BROADCAST_UPDATE ="com.evleria.download.service.CheckUpdateManager";
	private static boolean m_bReceiveCloseMsg=false;
	private static int m_iactCnt=0;
	private BroadcastReceiver m_broadcastReceiver=new BroadcastReceiver()
	{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				//数据更新广播
				if(intent.getAction().equals(BROADCAST_UPDATE))
				{
					String msg = intent.getStringExtra("ACTION");
					
					if(msg.equals("closeApp"))
					{
						//当本APP接收到关闭广播时，进行了下面工作
						//步骤：
						//1：通知服务，退出服务
						//2：记录接收到广播，同时finish一个activity
						//3：对于其他activity，在每次启动时先比对是否已经收到广播，如果已经收到则再次finish
						//4：在BasePreferenceActivity.java类中注册接收广播
						Intent onPlayClickIntent = new Intent(context, TIService.class);
        				onPlayClickIntent.putExtra("TIWidgetAction", 2);
        				context.startService(onPlayClickIntent);
        				m_bReceiveCloseMsg=true;

						((Activity)context).finish();
					}
				}
			}
		};
		
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BROADCAST_UPDATE);
		registerReceiver(m_broadcastReceiver, intentFilter);

		// A screen finished here is not counted, yet onDestroy still decrements; the clamp below
		// brings the count back to 0.
		if(m_bReceiveCloseMsg)
			finish();
		else
			m_iactCnt++;
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		unregisterReceiver(m_broadcastReceiver);
		
		m_iactCnt--;
		if(m_iactCnt<=0)
		{
			m_bReceiveCloseMsg=false;
			m_iactCnt=0;
		}
	}
}
