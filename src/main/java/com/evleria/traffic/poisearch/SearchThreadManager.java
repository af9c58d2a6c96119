/*
 * Keeps at most one input-suggestion search thread and one network search thread. Starting either
 * kind stops and drops the running thread of that kind before a new one is created and started.
 * Stopping calls ThreadStop and clears the reference, so the getters return null until the next
 * start.
 */
package com.evleria.traffic.poisearch;

import android.content.Context;
import android.os.Message;

import java.util.List;

public class SearchThreadManager {
	private static SearchThreadManager m_SManager = null;
	private POIInputSearchThread m_tPOIInput = null;
	private POINetSearchThread m_tPOINet = null;

	public SearchThreadManager() {
	}

	/**
	 * The instance is created on the first call, and every later call returns that same instance.
	 */
	public static SearchThreadManager GetInstance() {
		if (m_SManager != null)
			return m_SManager;
		else {
			m_SManager = new SearchThreadManager();
			return m_SManager;
		}
	}

	/**
	 * 开始输入提示线程
	 * 
	 * @param resList
	 *            传递数据
	 * @param strKey
	 *            关键字
	 * @param lon
	 *            经度
	 * @param lat
	 *            纬度
	 */
	public void StartPOIInputSearch(List<String> resList, String strKey, int lon, int lat) {
		// Any earlier suggestion thread is stopped first, so results from an older keyword come
		// only from a thread that has been told to stop.
		if (m_tPOIInput != null) {
			m_tPOIInput.ThreadStop();
			m_tPOIInput = null;
		}
		m_tPOIInput = new POIInputSearchThread(resList, strKey, lon, lat);
		m_tPOIInput.start();
	}

	/**
	 * 停止输入提示检索
	 * 
	 */
	public void StopPOIInputSearch() {
		if (m_tPOIInput != null) {
			m_tPOIInput.ThreadStop();
			m_tPOIInput = null;
		}
	}

	/**
	 * 获取输入提示线程
	 * 
	 */
	public POIInputSearchThread GetPOIInputSearchT() {
		return m_tPOIInput;
	}

	/**
	 * 开始网络数据请求线程
	 * 
	 * @param mContext
	 *            上下文
	 * @param queryKey
	 *            请求参数
	 * @param resMsg
	 *            传递消息
	 */
	
	public void StartPOINetSearch(Context mContext, String queryKey, Message resMsg) {
		// The same replace-on-start rule as for the input search: the previous network thread is
		// stopped before the new one is launched.
		if (m_tPOINet != null) {
			m_tPOINet.ThreadStop();
			m_tPOINet = null;
		}
		m_tPOINet = new POINetSearchThread(mContext, queryKey, resMsg);
		m_tPOINet.start();
	}

	/**
	 * 结束网络数据请求线程
	 * 
	 */
	public void StopPOINetSearch() {
		if (m_tPOINet != null) {
			m_tPOINet.ThreadStop();
			m_tPOINet = null;
		}
	}

	/**
	 * 获取网络数据请求线程
	 * 
	 */
	public POINetSearchThread GetPOINetSearchT() {
		return m_tPOINet;
	}

}
