/*
 * Backs a list of history POI rows: items are added, removed or replaced in the adapter's own
 * list, and getView binds each row's title plus an optional address and phone block. Each row's
 * detail button stores that row's POI in DataStorageManager, then posts two messages to the map
 * activity's handler: one hides the search panel and one adds a single bubble for the row's
 * position.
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

import com.evleria.obj.PoiBase;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.data.DataStorageManager;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.mapper.panel.PanelManager;

import java.util.ArrayList;

public class HisPoiAdapter extends BaseAdapter 
{

	/**
	 * Held by reference, so after setPoiListList the adapter reads and changes the very list it
	 * was given.
	 */
	private ArrayList<PoiBase> m_PoiList;
	private Context mContext;

	public HisPoiAdapter(Context m_Context)
	{
		mContext = m_Context;
		m_PoiList = new ArrayList<PoiBase>();
	}

	public int getCount() 
	{
		return m_PoiList.size();
	}
	
	public void addItem(final PoiBase item) {
		m_PoiList.add(item);
	}
	
	public void removeItem(final PoiBase item) {
		m_PoiList.remove(item);
	}
	
	public void ClearAdapter()
	{
		m_PoiList.clear();
	}

	public Object getItem(int position) 
	{
		return m_PoiList.get(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}
	
	/**
	 * @return the POI list
	 */
	public ArrayList<PoiBase> getPoiListList() {
	    return m_PoiList;
	}

	/**
	 * @param mItems the POI list to set
	 */
	public void setPoiListList(final ArrayList<PoiBase> mItems) 
    {
	    this.m_PoiList = mItems;
    }
	
	public View getView(final int position, final View convertView, final ViewGroup parent) 
	{
		final PoiBase mPoiBase=m_PoiList.get(position);
		
		ViewHolder holder;
		View view=convertView;
		
		// Only a fresh row inflates the layout and caches its four views in a ViewHolder; a
		// recycled row reuses the holder stored as its tag.
		if(view==null)
		{
			view = LayoutInflater.from(mContext).inflate(R.layout.panel_resultlist, null);
			 holder = new ViewHolder();
			
			holder.m_tvTitle = (TextView) view.findViewById(R.id.poi_title);
			holder.m_tvDesc = (TextView) view.findViewById(R.id.poi_desc);
			holder.m_tvIndex=(TextView) view.findViewById(R.id.poi_countNum); 
			holder.m_ibAdd=(ImageButton) view.findViewById(R.id.poiDetail);
			view.setTag(holder);
		}
		else
		{
		     holder = (ViewHolder) view.getTag(); 
		}
		
		//开始赋值
		
		holder.m_tvIndex.setBackgroundResource(R.drawable.poires_his);
		holder.m_tvTitle.setText(mPoiBase.name);
		// Hidden on every bind because a recycled row may still show the previous item's text; it
		// is shown again only when the address or phone is non-empty.
		holder.m_tvDesc.setVisibility(View.GONE);
		if ((mPoiBase.address!=null && !mPoiBase.address.equals("")) || (mPoiBase.tel!=null && !mPoiBase.tel.equals(""))) {
			holder.m_tvDesc.setVisibility(View.VISIBLE);
			// The address comes first, and the newline is added only when both parts exist; for
			// example, address "X" with an empty tel gives just "地址：X".
			StringBuffer desSB=new StringBuffer("");
			boolean flagAdd=false;
			if (mPoiBase.address!=null && !mPoiBase.address.equals("")) {
				flagAdd=true;
				desSB.append("地址："+ mPoiBase.address);
			}
			if (mPoiBase.tel !=null && !mPoiBase.tel.equals("")) {
				if (flagAdd) {
					desSB.append("\n");
				}
				desSB.append("电话："+ mPoiBase.tel);
			}
			holder.m_tvDesc.setText(desSB.toString());
		}
		
		
		
		// A focusable button inside a list row would take focus from the row, so it is made
		// non-focusable to keep row clicks working.
		holder.m_ibAdd.setFocusable(false); // 让原生设置为false
		holder.m_ibAdd.clearFocus();
		holder.m_ibAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				ApplicationEx mApplication = (ApplicationEx)mContext.getApplicationContext();
				// Re-reads the list at click time and checks the index, since the list may have
				// shrunk or been replaced after the row was bound.
				if(m_PoiList!=null &&  position <m_PoiList.size())
				{
					PoiBase mPoiBase=m_PoiList.get(position);
					if(mPoiBase!=null)
					{
						// Map tracking is turned off and the POI is stored before either message
						// is posted; the bubble message carries only the row position in arg1.
						mApplication.setM_bMapTracking(false);  //取消定位
						
						
						DataStorageManager.getInstance().setmPoiBase(mPoiBase);
						Message msgage =new Message();
						msgage.what=HandleMsg.MESSAGE_PANEL_HIDE;
						msgage.arg1=PanelManager.PANEL_MODE_SEARCH;
						(mApplication.getMapAct()).getHandler().sendMessage(msgage);
						
						Message msgage1 =new Message();
						msgage1.what=HandleMsg.MESSAGE_BUBBLE_ADD_ONE_POINT;
						msgage1.arg1=position;
						(mApplication.getMapAct()).getHandler().sendMessage(msgage1);
					}
				}
				
			}
		});
		
		return view;
	}
	
	static class ViewHolder  //性能优化 不用每次都findView
	{

		TextView	m_tvTitle;
		TextView	m_tvDesc;
		ImageButton	m_ibAdd;
		TextView	m_tvIndex;
	}


}
