package com.evleria.traffic.route;

public class EvtLinks {
	/**
	 * Points are kept as separate x and y arrays. evtCode is the unsigned event code, -1 for none.
	 */
	public int x[];
	public int y[];
	public int evtCode;//线路事件图标信息
}
