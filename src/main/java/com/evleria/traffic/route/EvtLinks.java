package com.evleria.traffic.route;

public class EvtLinks {
	/**
	 * Points are kept as separate x and y arrays. evtCode is a byte, so codes above 127 read as
	 * negative.
	 */
	public int x[];
	public int y[];
	public byte evtCode;//线路事件图标信息
}
