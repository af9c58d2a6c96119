/*
 * Lists every stored destination as a row inflated from a layout, with its name, address and
 * optional creation date. Rows 0 and 1 get fixed icons and a separate background and hide the
 * date. All other rows show the date. Each row's button posts a message with what value 2 and the
 * row's DestObj to the Handler given at construction, and that Handler's owner handles the edit;
 * without a Handler the button does nothing.
 */
package com.evleria.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleria.entry.DestObj;
import com.evleria.traffic.R;

import java.util.ArrayList;

public class DestManagerAdapter extends BaseAdapter {
	private Context mContext;
	private Handler mEditHandler;
	/**
	 * Backing list; the row at position p shows index p, with no offset.
	 */
	private ArrayList<DestObj> mChannelListItems;
	public DestManagerAdapter(Context context,Handler mHandler) {
		mContext = context;
		mEditHandler = mHandler;
		mChannelListItems = new ArrayList<DestObj>();
	}

	@Override
	public int getCount() {
		return mChannelListItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mChannelListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 增加一项
	 * @param channel
	 */
	public void addItem(DestObj channel) { 
		mChannelListItems.add(channel);
	}
	/**
	 * 删除一项
	 * @param channel
	 */
	public void removeItem(DestObj channel){
		for(int i=0; i<mChannelListItems.size(); i++){
			if (mChannelListItems.get(i).equals(channel)) {
				// Removes entries found equal by equals to the argument, checking each index in
				// turn.
				mChannelListItems.remove(i);
			}
		}
	}
	/**
	 * 重新设置频道列表
	 * @param mChannelListItems
	 */
	public void setItems(ArrayList<DestObj> mChannelListItems){
		if(this.mChannelListItems ==null)
			this.mChannelListItems = new ArrayList<DestObj>();
		// Adopts the caller's list object; it must not be null, as getCount calls size on it.
		this.mChannelListItems = mChannelListItems;
	}
	public ArrayList<DestObj> getItems(){
		// Returns the live backing list, so changes made through it change what the adapter shows.
		return mChannelListItems;
	}
	public void clear(){
		if(mChannelListItems!=null){
			mChannelListItems.clear();
		}
	}
	
	static class ViewHolder {		
		ImageView m_ivName;
		ImageView m_iv_des;
		TextView m_tvName;
		TextView m_tvAddress;	// 目的地的地址
		TextView m_tvCreateDate;	// 创建日期
		ImageButton m_ibSet;
		LinearLayout m_layoutDate;
		LinearLayout m_layoutChDes;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder(); 
			// Inflated with no parent, so the root layout params in the row layout are not applied
			// here.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.panel_dest_manager_adapter, null);
			holder.m_layoutDate=(LinearLayout)convertView.findViewById(R.id.layout_date);
			holder.m_layoutChDes=(LinearLayout)convertView.findViewById(R.id.layout_ch_des);
			holder.m_ivName = (ImageView)convertView.findViewById(R.id.iv_ch_name);
			holder.m_iv_des = (ImageView)convertView.findViewById(R.id.iv_ch_des);
			holder.m_tvName = (TextView)convertView.findViewById(R.id.dest_manager_name);
			holder.m_tvAddress = (TextView)convertView.findViewById(R.id.dest_manager_address);
			holder.m_tvCreateDate=(TextView)convertView.findViewById(R.id.dest_manager_createDate);
			holder.m_ibSet = (ImageButton)convertView.findViewById(R.id.dest_manager_itembtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 显示内容定义
		final DestObj mChannel = mChannelListItems.get(position);
		// The first two positions get their own icons and background and no date row; every later
		// position restores the date row and default background, since rows are recycled.
		if (position == 0) {
			holder.m_ivName.setBackgroundResource(R.drawable.ic_ch_home);
			holder.m_layoutDate.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.bg_ch_list_sys);
		}else if(position==1){
			holder.m_ivName.setBackgroundResource(R.drawable.ic_ch_work);
			holder.m_layoutDate.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.bg_ch_list_sys);
		}else{
			holder.m_layoutDate.setVisibility(View.VISIBLE);
			holder.m_ivName.setBackgroundResource(R.drawable.ic_ch);
			convertView.setBackgroundResource(R.drawable.bg_ch_list);
		}
		// Name and address come from the destination's POI; a blank address is shown as the text
		// "未设置".
		holder.m_tvName.setText(mChannel.getPoi().name);
		if (mChannel.getPoi() != null && !mChannel.getPoi().address.trim().equals(""))// 如果有详细地址，则显示
			holder.m_tvAddress.setText(mChannel.getPoi().address);
		else
			holder.m_tvAddress.setText("未设置");
		// 没有创建日期时列表上不显示
		if (mChannel.getCreateDate()!=null)
			holder.m_tvCreateDate.setText(mChannel.getCreateDate());
		else
			holder.m_tvCreateDate.setText("");
		 
		// A focusable button inside a list row keeps the row from taking list item clicks;
		// removing its focus lets both work.
		holder.m_ibSet.setFocusable(false);
		holder.m_ibSet.clearFocus();
		// The listener is set again on each bind, so a recycled row's button sends the DestObj of
		// the position it now shows.
		holder.m_ibSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mEditHandler != null) {
					// Drops any pending message with what 2 and this same object before sending,
					// so quick repeated taps leave only one queued.
					mEditHandler.removeMessages(2, mChannel);
					mEditHandler.sendMessage(
							mEditHandler.obtainMessage(2,mChannel));
				}
			}
		});
		
		return convertView;			
	}
}
