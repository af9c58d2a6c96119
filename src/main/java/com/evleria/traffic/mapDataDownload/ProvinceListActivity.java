/*
 * Shows the map-data list: onCreate builds a RouteItemArrayAdapter over the application's map data
 * directory and attaches it to the list view, and each onResume has the adapter reload so the rows
 * are rebuilt whenever the screen comes back to the front.
 */
package com.evleria.traffic.mapDataDownload;

import android.os.Bundle;
import android.widget.ListView;

import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.BaseActivity;
import com.evleria.traffic.R;

/**
 * 离线地图省份列表：每个省份一行，未下载的可点下载按钮打开OfflineDownloadWindow
 */
public class ProvinceListActivity extends BaseActivity {

	private RouteItemArrayAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.provincelist_view);
		m_adapter = new RouteItemArrayAdapter(this, ((ApplicationEx) getApplication()).getMapDataDirectory());
		((ListView) findViewById(R.id.list)).setAdapter(m_adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 下载窗口关闭后刷新已下载标记
		m_adapter.reloadData();
	}
}
