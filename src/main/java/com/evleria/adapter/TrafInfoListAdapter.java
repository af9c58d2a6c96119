/*
 * Shows a list of traffic info texts held in a TIInfoList, each stripped of HTML markup into plain
 * text. The row whose index equals mplayCount gets a highlight background, and getPlayIdx moves
 * that index to the row matching a given string. Each row's icon is chosen from the type code at
 * the same position in the list's type list. Rows are inflated fresh on each bind, with no view
 * recycling.
 */
package com.evleria.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleria.traffic.R;
import com.evleria.traffic.service.TIInfoList;
import com.evleria.uicommon.Constant;

public class TrafInfoListAdapter extends BaseAdapter {
	private String mPlayString = "";
				  
	/**
	 * Index of the highlighted row; it starts at 0, so the first row is highlighted until
	 * setPlayCount or a match in getPlayIdx changes it.
	 */
	private int mplayCount;		
	private LayoutInflater mInflater;	
	private TIInfoList mchannelInfoList = new TIInfoList();
	
	
	public TrafInfoListAdapter(Context context) {		
		mInflater = LayoutInflater.from(context);		
	}
	public void setTIInfoList(TIInfoList channelInfoList){
		mchannelInfoList = channelInfoList;
    }
	public TIInfoList getTIInfoList(){
		return mchannelInfoList;
    }
	@Override
	public int getCount() {
		// A null info list counts as empty, so the list shows no rows.
		return ((mchannelInfoList != null)?mchannelInfoList.size():0);
	}
	
	@Override
	public String getItem(int position) {
		return mchannelInfoList.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call and ignores convertView, so settings such as a hidden
		// icon never carry over to another row.
		LinearLayout itemView = (LinearLayout) mInflater.inflate(R.layout.traf_list_adapter, null);
		TextView tv_chName = (TextView)itemView.findViewById(R.id.tv_ch_name);
		String txt = mchannelInfoList.get(position);
		// A null entry is shown as a single space.
		if(txt == null)
			txt = " ";
		tv_chName.setText(Html.fromHtml(txt).toString());
		if(mplayCount == position)
			itemView.setBackgroundResource(R.drawable.seagreen);
		else
			itemView.setBackgroundResource(R.drawable.black);
		
		ImageView iv_icon = (ImageView)itemView.findViewById(R.id.icon_list);
		// Only sets an icon when a type code exists at this position; otherwise the icon keeps the
		// layout's default.
		if (mchannelInfoList.getTrafTypeList().size() > position ) {
			 switch (mchannelInfoList.getTrafTypeList().get(position)) {
			 //交通事件
			 case 101 :
				 iv_icon.setBackgroundResource(R.drawable.icon_user_event);
				 break;
			 // Types 2, 18 and 19 also replace the text with what Constant.textSpan returns for
			 // the plain text.
			 case 2 :
				 tv_chName.setText(Constant.textSpan(Html.fromHtml(txt).toString()));
				 iv_icon.setBackgroundResource(R.drawable.icon_ant);
				 break;
			 //交通事故
			 case 1 :
			 case 104 : 
				 iv_icon.setBackgroundResource(R.drawable.icon_user_accident);
				 break;
			 //警察处理
			 case 102: 
				 iv_icon.setBackgroundResource(R.drawable.icon_user_police);
				 break;
			 //道路施工
			 case 103:
				 iv_icon.setBackgroundResource(R.drawable.icon_user_road);
				 break;
			 
			 case 18:
			 case 19:
				 tv_chName.setText(Constant.textSpan(Html.fromHtml(txt).toString()));
				 iv_icon.setBackgroundResource(R.drawable.icon_ant);
				 break;
			 
			 case 12:
				 iv_icon.setBackgroundResource(R.drawable.icon_net);
				 break;
			 default :
				 // Unknown type codes hide the icon entirely, so the row takes no space for it.
				 iv_icon.setVisibility(View.GONE);
				 break;
			}
		}
		
		return itemView;
	}
    public void setPlayCount(int count) {
		mplayCount = count;
	}
   	
    /**
     * Returns the index of the first row whose trimmed plain text equals the trimmed argument, and
     * sets it as the highlighted row. It returns -1 when there is no match or no list, and then
     * leaves the highlight unchanged. The argument must not be null. Example: for "Jam " against
     * rows "<b>Accident</b>" and "Jam", it returns 1.
     */
    public int getPlayIdx(String playString){
    	int i= -1;
    	if(mchannelInfoList!=null){
    	  for(int j=0; j< mchannelInfoList.size(); j++){
    		  String txt = mchannelInfoList.get(j);
    		  if(txt == null)
    				txt = " ";
    		  
			  if(playString.trim().equals(Html.fromHtml(txt).toString().trim())){
				  mplayCount=j;
				  i =  mplayCount;
				  break;
			  }
		    }
    	}
    	return i;
    }
}
