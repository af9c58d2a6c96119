/*
 * Tracks the battery charge level and, when the device has a temperature sensor, its readings, on
 * behalf of a MapService it registers with during construction. Battery broadcasts update the
 * cached level, append a line to flowlog.txt through MainInfo, and call agent.stop() below 10
 * percent; temperature events above 40 also call agent.stop(). close() undoes both registrations,
 * and the getters return the last cached values.
 */
package com.evleria.traffic.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.evleria.traffic.service.MainInfo;

/**
 * 电池状态监控,
 * 监控电池剩余电量及温度
 */
public class BatteryStatMoniter extends BroadcastReceiver implements SensorEventListener {

	//===========================================================
	// Fields
	//===========================================================
	private MapService agent = null;
	/**
	 * Defaults until the first broadcast or sensor event arrives; without a temperature sensor
	 * tempLevel stays 0 and never triggers a stop.
	 */
	private int batteryLevel = 100;
	private float tempLevel = 0;
	private Sensor tempSensor = null;
	private SensorManager mSensorManager = null;
	//===========================================================
	// Constructors
	//===========================================================
	public BatteryStatMoniter(MapService	c){
		agent = c;
		//获取电池电量
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Battery-changed is a sticky broadcast, so the current level is typically delivered soon
		// after this registration rather than only on the next change.
		this.agent.registerReceiver(this, ifilter);
		//获取电池温度
		mSensorManager = (SensorManager) agent.getSystemService(Context.SENSOR_SERVICE);
		if(mSensorManager != null){
			tempSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
			if(tempSensor != null){
				mSensorManager.registerListener(this, tempSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	//===========================================================
	// Methods
	//===========================================================
	public void close(){
		this.agent.unregisterReceiver(this);
		if(mSensorManager != null && tempSensor != null){
			mSensorManager.unregisterListener(this, tempSensor);
		}
		tempSensor = null;
	}
	
	public int getBatteryLevel(){
		return batteryLevel;
	}
	
	public float getBatteryTemprature(){
		return tempLevel;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
			// A missing "level" extra reads as 0, which falls under the threshold below: 9 or a
			// missing extra calls agent.stop(), 10 does not.
			int level = intent.getIntExtra("level", 0);
			batteryLevel = level;
			//写入日志
			MainInfo.GetInstance().AddFlowLog("电池剩余电量 " + Integer.toString(level) + "%", "flowlog.txt");

			if(level < 10){//进入省电模式
				agent.stop();	
			}
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.values == null || event.values.length < 1)
			return;
		// Only events from the sensor registered in the constructor are read.
		if(event.sensor == tempSensor){
            tempLevel = event.values[0];
            if(tempLevel > 40){//进入省电模式
				agent.stop();	
            }
		}
	}
}
