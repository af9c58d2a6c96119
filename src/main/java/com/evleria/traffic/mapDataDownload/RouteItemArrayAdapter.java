/*
 * Backs a list with one row per province decoded from the bundled resource, showing its name, an
 * approximate size and whether it has already been downloaded according to DownloadDataRecorder.
 * The constructor parses the resource and sets the download flags synchronously. reloadData
 * recomputes the flags on a worker thread, then posts REFLESH_CODE so the handler calls
 * notifyDataSetChanged on its own looper. Tapping the button of a row not yet downloaded starts
 * OfflineDownloadWindow with that province's geometry and details.
 */
package com.evleria.traffic.mapDataDownload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evleria.traffic.R;

import java.text.DecimalFormat;
import java.util.List;

public class RouteItemArrayAdapter extends BaseAdapter {

	private static final String TAG = RouteItemArrayAdapter.class.getSimpleName();
	
	private LayoutInflater mInflater = null;

	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	private ViewHolder holder;
	private static final int REFLESH_CODE = 2;
	
	private DownloadDataRecorder downloadDataRecorder = null; 
	private List<ProvinceInfo> items;
	String m_datadir = null;
	
	/**
	 * Created without a Looper argument, so messages are handled on the thread that constructed
	 * the adapter.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFLESH_CODE:
				RouteItemArrayAdapter.this.notifyDataSetChanged();
				break;
			}
		};
	};
	Context m_context;
	private DecimalFormat doubleformat=new DecimalFormat("#0.00"); 

	public RouteItemArrayAdapter(Context ctx, String datadir) {
		m_context = ctx;
		mInflater = LayoutInflater.from(m_context);
		downloadDataRecorder = DownloadDataRecorder.getInstance(m_context, datadir);
		items = getProvinceListFromLocation(m_context);
		attacheRouteItemInfo(items);
	
	}
	
	/**
	 * Sets the flag both ways for each entry, so a reload also clears rows whose download is no
	 * longer recorded as successful.
	 */
	private void attacheRouteItemInfo(List<ProvinceInfo> list){
		if(list!=null){
			for(ProvinceInfo info:list){
				if(downloadDataRecorder.isProvinceDownloadSuccess(info.getAreacode())){
					info.setIsDownloadSuccess(true);
				}else{
					info.setIsDownloadSuccess(false);
				}
			}
		}
	}

	private List<ProvinceInfo> getProvinceListFromLocation(Context context){
		ProvinceParser parser = new ProvinceParser(context);
		return  parser.getProvinceList();
	}
	
	public int getCount() {
		return (items == null) ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	
	/**
	 * Rows are recycled through the view tag. The click listener is replaced on each bind so it
	 * always holds the current position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ttslist_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.describe = (TextView) convertView.findViewById(R.id.item_desc);
			holder.btn = (ImageButton) convertView.findViewById(R.id.item_btn);
			holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.mainlayout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ProvinceInfo item = items.get(position);
		holder.title.setText(item.getName());
		 
		holder.describe.setText("约"+getDateSize(item.getDatasize()));

		if (item.isDownloadSuccess()) {
			holder.btn.setBackgroundResource(R.drawable.ch_list_checkbox_s);
		} else {
			holder.btn.setBackgroundResource(R.drawable.ui_tts_download);
		}

		holder.btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				onClickSelectItemButton(position);
			}
		});
		
		return convertView;
	}
	
	private String getDateSize(int size){
		// A shift above zero means at least 1 MiB. For example, 1572864 gives "1.50M" and 512000
		// gives "500.00k".
		if(size>>20>0){
			return  doubleformat.format((float)size/1024/1024) + "M";
		}
		return  doubleformat.format((float)size/1024) + "k";
	}

	private void onClickSelectItemButton(int position) {
		final ProvinceInfo item = items.get(position);
		// Rows already downloaded ignore the tap.
		if (!item.isDownloadSuccess()) {
			Intent intent = new Intent(m_context, OfflineDownloadWindow.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("region", item.getData());
			bundle.putString("areacode", item.getAreacode());
			bundle.putString("name", item.getName());
			bundle.putInt("datasize", item.getDatasize());
			intent.putExtras(bundle);
			m_context.startActivity(intent);

		}
	}

	public void reloadData() {

		new Thread() {
			@Override
			public void run() {
				attacheRouteItemInfo(items);
				handler.sendEmptyMessage(REFLESH_CODE);
			}
		}.start();
	}

	static class ViewHolder {
		TextView title;
		ImageButton btn;
		TextView describe;
		RelativeLayout mainLayout;
	}

}
