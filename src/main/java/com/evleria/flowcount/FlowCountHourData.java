/*
 * One hour bucket of one URL's traffic. FlowCountDateData.addData creates it and adds to its
 * counters.
 */
package com.evleria.flowcount;

/**
 * 一个URL在某一小时内的流量统计
 */
public class FlowCountHourData {
	int hour = 0;			//小时 0-23
	int clickCount = 0;		//手动请求次数
	long wifiUp = 0;		//WIFI上行字节数
	long wifiDown = 0;		//WIFI下行字节数
	long mobileUp = 0;		//移动网络上行字节数
	long mobileDown = 0;	//移动网络下行字节数
	boolean toRemove = false;	//已打包上传，待删除

	public FlowCountHourData(int hour) {
		this.hour = hour;
	}
}
