/*
 * Backs a list of POI search results: it holds PoiBase items in a list, renders each as a row with
 * an index badge, a name and optional address/phone text, and wires up each row's detail button.
 * Tapping that button stores the chosen item in shared storage and history, then posts two
 * messages to the map activity's handler. Callers fill the list through the add, remove, clear and
 * set methods. None of these call notifyDataSetChanged, so the caller must do it.
 */
package com.evleria.traffic.poisearch;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evleria.entry.service.HistoryService;
import com.evleria.obj.PoiBase;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.data.DataStorageManager;
import com.evleria.traffic.handler.HandleMsg;

import java.util.ArrayList;

public class SearchPoiAdapter extends BaseAdapter {
	private Context mContext;
	// list数据
	private ArrayList<PoiBase> m_PoiList;

	public SearchPoiAdapter(Context m_Context) {
		mContext = m_Context;
		m_PoiList = new ArrayList<PoiBase>();
	}

	// 获取list大小
	public int getCount() {
		return this.m_PoiList.size();
	}

	// 增加一项
	public void addItem(PoiBase item) {
		m_PoiList.add(item);
	}

	// 删除一项
	public void removeItem(PoiBase item) {
		m_PoiList.remove(item);
	}

	// 清空数据
	public void ClearAdapter() {
		this.m_PoiList.clear();
	}

	// 获取数据
	public Object getItem(int position) {
		return m_PoiList.get(position);
	}

	// 获取id
	public long getItemId(int position) {
		// The row id is just the position, so ids change whenever items are inserted or removed
		// before a row.
		return position;
	}

	// 获取数据列表
	public ArrayList<PoiBase> getPoiListList() {
		// Returns the live list, not a copy, so changes made through it appear on the next
		// getView.
		return m_PoiList;
	}

	// 设置数据列表
	public void setPoiListList(ArrayList<PoiBase> mItems) {
		// Adopts the caller's list as is. It must not be null, because getCount calls size() on
		// it.
		m_PoiList = mItems;
	}

	// 获取view
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final PoiBase mPoiBase = m_PoiList.get(position);
		// Inflates the row and looks up its child views only when there is no recycled row. The
		// holder is kept in the tag so a reused row skips findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.panel_resultlist, null);
			holder = new ViewHolder();
			holder.m_tvTitle = (TextView) convertView.findViewById(R.id.poi_title);
			holder.m_tvDesc = (TextView) convertView.findViewById(R.id.poi_desc);
			holder.m_tvIndex = (TextView) convertView.findViewById(R.id.poi_countNum);

			holder.m_ibAdd = (ImageButton) convertView.findViewById(R.id.poiDetail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 设置序号
		if (position < 7) {
			switch (position) {
			case 0:
				holder.m_tvIndex.setBackgroundResource(R.drawable.poires_a);
				break;
			case 1:
				holder.m_tvIndex.setBackgroundResource(R.drawable.poires_b);
				break;
			case 2:
				holder.m_tvIndex.setBackgroundResource(R.drawable.poires_c);
				break;
			case 3:
				holder.m_tvIndex.setBackgroundResource(R.drawable.poires_d);
				break;
			case 4:
				holder.m_tvIndex.setBackgroundResource(R.drawable.poires_e);
				break;
			case 5:
				holder.m_tvIndex.setBackgroundResource(R.drawable.poires_f);
				break;
			case 6:
				holder.m_tvIndex.setBackgroundResource(R.drawable.poires_g);
				break;

			}
		} else {
			holder.m_tvIndex.setBackgroundResource(R.drawable.poires);
		}
		// 设置数据等
		holder.m_tvTitle.setText(mPoiBase.name);
		// Hidden first because a recycled row may still show text from an earlier item. It is
		// shown again only when the address or the phone number is non-empty.
		holder.m_tvDesc.setVisibility(View.GONE);
		if ((mPoiBase.address != null && !mPoiBase.address.equals("")) || (mPoiBase.tel != null && !mPoiBase.tel.equals(""))) {
			holder.m_tvDesc.setVisibility(View.VISIBLE);
			StringBuffer desSB = new StringBuffer("");
			boolean flagAdd = false;
			if (mPoiBase.address != null && !mPoiBase.address.equals("")) {
				flagAdd = true;
				desSB.append("地址：" + mPoiBase.address);
			}
			if (mPoiBase.tel != null && !mPoiBase.tel.equals("")) {
				// A newline is added only when both parts exist. With only an address, the text is
				// the single line "地址：…".
				if (flagAdd)
					desSB.append("\n");
				desSB.append("电话：" + mPoiBase.tel);
			}
			holder.m_tvDesc.setText(desSB.toString());
		}
		// The button is made non-focusable so the ListView row itself still receives item clicks.
		holder.m_ibAdd.setFocusable(false);
		holder.m_ibAdd.clearFocus();
		// PoiBase的查看详情按钮
		holder.m_ibAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationEx mApplication = (ApplicationEx) mContext.getApplicationContext();
				HistoryService historyServicee = new HistoryService(mApplication);
				mApplication.setM_bMapTracking(false);
				// The position and item are stored in the shared storage, and the history entry is
				// made, before either message is posted.
				DataStorageManager.getInstance().setPoiBub(position);
				DataStorageManager.getInstance().setmPoiBase(m_PoiList.get(position));
				historyServicee.insertHistory(m_PoiList.get(position));
				
				Message msgage = new Message();
				msgage.what = HandleMsg.MESSAGE_PANEL_SET;
				// The first message carries its panel value in arg1. The second carries the bound
				// position in obj, which was captured as final when the row was bound.
				msgage.arg1 = 4352;
				mApplication.getMapAct().getHandler().sendMessage(msgage);
				
				Message msgage2 = new Message();
				msgage2.what = HandleMsg.MESSAGE_BUBBLE_ADD_RESULT_LIST;
				msgage2.obj = position;
				mApplication.getMapAct().getHandler().sendMessage(msgage2);
				
			}
		});

		return convertView;
	}

	static class ViewHolder {
		TextView m_tvTitle;

		TextView m_tvDesc;

		TextView m_tvIndex;

		ImageButton m_ibAdd;

	}

}
