/*
 * Accumulates one day's traffic in a two-level tree: url maps to FlowCountUrlData, and hour maps
 * to FlowCountHourData. addData finds or creates both levels and adds the byte counts to the Wi-Fi
 * or mobile totals. The fields are package-private, so other classes in the package read the tree
 * directly.
 */
package com.evleria.flowcount;

import java.util.HashMap;
import java.util.Map;

/**
 * 一天的流量统计：按URL分项，每个URL再按小时分项
 */
public class FlowCountDateData {
	String date = null;		//日期，格式yyyy-MM-dd
	Map <String, FlowCountUrlData> data = new HashMap <String, FlowCountUrlData> ();	//URL -> 该URL的数据

	/**
	 * Adds one request's bytes to the url's bucket for the hour, making the url and hour buckets
	 * when missing. netType picks the Wi-Fi or the mobile counters; a manual request also counts
	 * one click.
	 */
	public void addData(String url, int hour, int netType, long upCount, long downCount, boolean bManualClick) {
		// Example: the first request to a url at hour 9 creates the url entry, then its hour-9
		// bucket, and counts into it. Later requests that hour add to the same bucket.
		FlowCountUrlData urlItem = this.data.get(url);
		if(null == urlItem) {
			urlItem = new FlowCountUrlData(url);
			this.data.put(url, urlItem);
		}
		FlowCountHourData hourItem = urlItem.data.get(hour);
		if(null == hourItem) {
			hourItem = new FlowCountHourData(hour);
			urlItem.data.put(hour, hourItem);
		}
		// Any netType other than FLOWCOUNT_NETTYPE_WIFI is counted as mobile.
		if(FlowCount.FLOWCOUNT_NETTYPE_WIFI == netType) {
			hourItem.wifiUp += upCount;
			hourItem.wifiDown += downCount;
		}else {
			hourItem.mobileUp += upCount;
			hourItem.mobileDown += downCount;
		}
		if(bManualClick) {
			hourItem.clickCount++;
		}
	}
}
