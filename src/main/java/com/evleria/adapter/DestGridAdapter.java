/*
 * Feeds a grid of destination tiles whose views are built in code, not inflated from a layout.
 * Position 0 is always an "add destination" tile. Middle positions show a stored destination's
 * name and address. A trailing position, or position 8 once the grid is full, shows a "more
 * destinations" tile. getCount fixes the tile count from the list size, and getView maps grid
 * position p to list index p-1, so the list must be filled through addItem or setItems before the
 * grid binds.
 */
package com.evleria.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleria.entry.DestObj;
import com.evleria.traffic.R;

import java.util.ArrayList;
import java.util.List;

public class DestGridAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Backing list in the order tiles appear; grid position p above 0 reads index p-1 in getView.
	 */
	private List<DestObj> mChannelListItems;
	
	public DestGridAdapter(Context context) {
		mContext = context;
		mChannelListItems = new ArrayList<DestObj>();
	}

	@Override
	public int getCount() {
		// Adds the add tile and one more tile, capped at nine: 0 items gives 3 tiles (add, then
		// two more tiles), 3 items gives 5 (add, items 0 to 2, more), and 10 items gives 9 (add,
		// items 0 to 6, more at 8).
		return (mChannelListItems.size() > 7?9:(mChannelListItems.size()==0?3:mChannelListItems.size()+2));
	}

	@Override
	public Object getItem(int position) {
		// Indexes the backing list with the grid position as is, without the minus one offset that
		// getView applies.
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
		// Only appends to the list; the grid shows it once the caller requests a redraw and
		// getCount is read again.
		mChannelListItems.add(channel);
	}
	
	/**
	 * 删除一项
	 * @param channel
	 */
	public void removeItem(DestObj channel){
		// Scans by equals and removes each entry found equal to the argument at the index being
		// checked.
		for(int i=0; i<mChannelListItems.size(); i++){
			if (mChannelListItems.get(i).equals(channel)) {
				mChannelListItems.remove(i);
			}
		}
	}
	
	public void clear(){
		if(mChannelListItems!=null){
			mChannelListItems.clear();
		}
	}
	
	/**
	 * 重新设置频道列表
	 * @param mChannelListItems
	 */
	public void setItems(ArrayList<DestObj> mChannelListItems){
		if(this.mChannelListItems==null)
			this.mChannelListItems = new ArrayList<DestObj>();
		// Keeps the caller's list object itself, so later changes to that list show on the next
		// bind; the argument must not be null, since getCount calls size on it.
		this.mChannelListItems = mChannelListItems;
	}
	
	/**
	 * Caches a tile's three child views in its tag, so a recycled tile is rebound without being
	 * rebuilt.
	 */
	static class ViewHolder {
		ImageView m_ivAdd;		
		TextView m_tvName;
		TextView m_tvAddress;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		if (convertView == null) {
			holder = new ViewHolder(); 
			// Tile layout: a vertical column holding a frame that overlays the icon and the name,
			// with the address line below.
			LinearLayout oLinear = new LinearLayout(mContext);
			oLinear.setGravity(Gravity.CENTER);
			oLinear.setOrientation(LinearLayout.VERTICAL);
			oLinear.setBackgroundResource(R.drawable.panel_dest_griditem_backgroud_selector);
			FrameLayout oFrame = new FrameLayout(mContext);
			oFrame.setPadding(5, 5, 5, 5);
			holder.m_ivAdd = new ImageView(mContext);
			holder.m_ivAdd.setScaleType(ScaleType.CENTER);
			holder.m_ivAdd.setImageResource(R.drawable.ic_dest_add);
			holder.m_tvName = new TextView(mContext);
			holder.m_tvName.setTextColor(Color.WHITE);
			holder.m_tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			holder.m_tvName.setGravity(Gravity.CENTER);
			holder.m_tvName.setSingleLine(true);
			holder.m_tvName.setEllipsize(TextUtils.TruncateAt.END);
			oFrame.addView(holder.m_ivAdd);
			oFrame.addView(holder.m_tvName);
			holder.m_tvAddress = new TextView(mContext);
			holder.m_tvAddress.setTextColor(Color.GRAY);			
			holder.m_tvAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.m_tvAddress.setGravity(Gravity.CENTER);
			holder.m_tvAddress.setSingleLine(true);
			
			holder.m_tvAddress.setEllipsize(TextUtils.TruncateAt.END);
			
			// Both rows fill the tile's width and wrap their height, so the single-line texts are
			// ellipsized at the tile edge.
			oLinear.addView(oFrame,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			oLinear.addView(holder.m_tvAddress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			convertView = oLinear;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Resets visibility on every bind, because a recycled tile keeps whatever the previous
		// position left visible.
		holder.m_ivAdd.setVisibility(View.INVISIBLE);
		holder.m_tvName.setVisibility(View.VISIBLE);
		holder.m_tvAddress.setVisibility(View.VISIBLE);
		// 第一个为添加目的地
		if (position == 0) {
			holder.m_tvAddress.setText("添加目的地");
			holder.m_ivAdd.setVisibility(View.VISIBLE);
			holder.m_tvName.setVisibility(View.INVISIBLE);
			holder.m_tvAddress.setVisibility(View.VISIBLE);
			// Sets the add icon again because a recycled tile may still show the more icon.
			holder.m_ivAdd.setImageResource(R.drawable.ic_dest_add);
		}else if(position==8||position>mChannelListItems.size()){	
			holder.m_ivAdd.setVisibility(View.VISIBLE);
			holder.m_ivAdd.setImageResource(R.drawable.ic_dest_more);
			holder.m_tvName.setVisibility(View.INVISIBLE);
			holder.m_tvAddress.setText("更多目的地");
		}else{													
			// Shifts by one because position 0 is the add tile, so position 1 shows list index 0.
			DestObj mChannel = mChannelListItems.get(position - 1);
			holder.m_tvName.setText(mChannel.getPoi().name);
			
			// Shows the address unless it is blank after trimming, in which case the text "未设置" is
			// shown instead.
			if (mChannel.getPoi() != null && !mChannel.getPoi().address.trim().equals("")){ // 如果有详细地址，则显示
				holder.m_tvAddress.setText(mChannel.getPoi().address);
			}				
			else {			
				holder.m_tvAddress.setText("未设置");
			}
		}
		return convertView;			
	}

}
