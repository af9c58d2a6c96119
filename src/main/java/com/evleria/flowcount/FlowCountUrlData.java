/*
 * Hour buckets of one URL for one day, keyed by hour. FlowCountDateData creates one on the URL's
 * first request.
 */
package com.evleria.flowcount;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个URL在一天内的流量统计，按小时分项
 */
public class FlowCountUrlData {
	String url = null;		//去掉参数后的URL
	Map <Integer, FlowCountHourData> data = new HashMap <Integer, FlowCountHourData> ();	//小时 -> 该小时的数据

	public FlowCountUrlData(String url) {
		this.url = url;
	}
}
