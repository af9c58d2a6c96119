/*
 * Builds a full-screen route-book dialog with a header that sums up total route distance and
 * travel time, above a list of turn-by-turn steps. onCreateDialog fetches the current route from
 * NaviRouteInfoManager and passes it to getRouteBookDlg. That method formats the header with sized
 * spans, calls resetRouteBook to rebuild the shared static adapter from the route's step list, and
 * then shows the dialog. The static m_nIndex is read both to highlight a row and to scroll the
 * list, so it has to be set before the dialog is built. Tapping a row reports its position back to
 * NaviRouteInfoManager and cancels the dialog.
 */
package com.evleria.traffic.route;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evleria.traffic.R;

import java.util.List;

public class RouteBookDlg
{
	/**
	 * The only id that onCreateDialog handles; any other id yields null.
	 */
	public static final int DIALOG_ROUTE_BOOK           = 1;

    /**
     * Replaced with a fresh adapter on every resetRouteBook call; getRouteBookDlg binds whichever
     * adapter is current after that call.
     */
    private static RouteItemArrayAdapter routeAdapter = null;
    
    /**
     * Position of the highlighted step, shared by all instances and the static methods; -1 means
     * no row is highlighted and no initial scroll is done.
     */
    private static int m_nIndex = -1;

    public RouteBookDlg()
    {
    }
    
	/**
	 * Returns null when act is null, when nID is not DIALOG_ROUTE_BOOK, or when the manager has no
	 * route.
	 */
	public static Dialog onCreateDialog(Activity act, int nID)
	{
		Dialog dialog = null;
		
		if (act == null)
			return dialog;
		
		switch (nID)
        {   
		case DIALOG_ROUTE_BOOK:
			dialog = getRouteBookDlg(act, NaviRouteInfoManager.getNaviRouteInfo());
		break;
		}
		
		return dialog;
	}
	
    /**
     * These instance accessors read and write the static field, so setting it through any instance
     * changes the index for every later dialog build.
     */
    public int getM_nIndex()
    {
        return m_nIndex;
    }

    public void setM_nIndex(int m_nIndex)
    {
        RouteBookDlg.m_nIndex = m_nIndex;
    }

    /**
     * Returns null without showing anything when mNaviRouteInfo is null; otherwise the dialog is
     * already shown by the time it is returned.
     */
    public static Dialog getRouteBookDlg(final Activity act, NaviRouteInfo mNaviRouteInfo)
	{
		if (mNaviRouteInfo != null)
        {
        	final ListView mListView = new ListView(act);
        	LinearLayout layout = new LinearLayout(act);
        	layout.setOrientation(1);
        	layout.setBackgroundColor(Color.BLACK);
        	 
         // textview
        	TextView textview = new TextView(act);
        	
        	int[] colors={ act.getResources().getColor(R.drawable.gray2),
					 act.getResources().getColor(R.drawable.gray3) };
        	GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
            textview.setBackgroundDrawable(grad);
            textview.setTextColor(Color.WHITE); 
            textview.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
            textview.setTextSize(26);
            
            // Span lengths in display order: 0 distance number, 1 distance unit, 2 separator
            // spaces, 3 hours number, 4 hours unit, 5 minutes number, 6 minutes unit. A zero entry
            // gets no span and adds nothing to the offset, and only the first seven entries are
            // read.
            int[] stringLength = new int[9];
            // The unit choices below treat the length as meters and the time as seconds.
            int disleft   = mNaviRouteInfo.getRouteLength();
            int navitime  = mNaviRouteInfo.getTimeLength();   
			StringBuffer str = null;
			// Under 1000 m the exact meter count is shown, e.g. 850 gives "850米".
			if (disleft<1000)
			{
				str = new StringBuffer();
				str.append(disleft);
				str.append("米"); 
				
				stringLength[0] = String.valueOf(disleft).length();//第一个大字体的位置
				stringLength[1] = "米".length(); //第二个字体的位置
			}
			else if(disleft<10000)
			{
				str = new StringBuffer();
				// From 1000 to 9999 m the value is shown in km with at most one decimal. A
				// remainder above 950 rounds up to the next whole km (2960 gives 3), and a
				// remainder of 50 or less drops to whole km (2040 gives 2).
				if (disleft%1000 > 950)
				{
					int dis = disleft/1000+1;
					str.append(dis); 
					stringLength[0] = str.toString().length();
				}
				else if (disleft%1000 <= 950 && disleft%1000 > 50)
				{
				    // Tenths come from the hundreds digit and go up by one when the last two
				    // digits exceed 50: 2360 gives remainder 360, tenths 3, then 60 > 50 makes it
				    // 4, so the text is "2.4"; stringLength[0] counts the decimal point too.
				    int nNum = disleft%1000;
				    int nNm = nNum/100;
				    
				    if (nNum%100 > 50)
				    {
				        nNm = nNm+1;
				    }
				    
					str.append(disleft/1000); 
					str.append("."); 
					str.append(nNm);	
					stringLength[0] = str.toString().length();
				}
				else
				{
					str.append(disleft/1000); 
					stringLength[0] = str.toString().length();
				}
				str.append("千米"); 
				
				stringLength[1] = "千米".length(); 
				
			}
			else
			{
				// From 10000 m up, km are rounded up to a whole number: 12001 gives 13 and 12000
				// gives 12. disleft now holds km, and the zero-time check below reads this
				// converted value.
				disleft = disleft/1000 + (disleft%1000==0?0:1);
				str = new StringBuffer();	
				str.append(disleft); 			
				stringLength[0] = str.toString().length();				
				str.append("千米"); 
				
				stringLength[1] = "千米".length();
			}   
			
			StringBuffer strtime = null;
			// A zero time still shows one minute unless the distance is zero; there is no hours
			// part, so entries 3 and 4 stay 0.
			if (navitime == 0)
			{
				strtime = new StringBuffer();		
				if(disleft > 0)//距离最后一段大于0时显示为1分钟，否则显示为0分钟。
				{
					strtime.append("1分钟");
				}
				else
				{
					strtime.append("0分钟");
				}
				stringLength[3] = 0;
				stringLength[4] = 0;
				stringLength[5] = 
						"1".length();
				stringLength[6] = 
						"分钟".length();
				
			}
			else if(navitime/60 < 60)
			{
				strtime = new StringBuffer();				
				// Under an hour, minutes are rounded up: 125 s gives 3 and 120 s gives 2. Entries
				// 3 and 4 keep their initial 0.
				if (navitime%60 == 0)
				{
					strtime.append(navitime/60+"分钟");	
					stringLength[5] = 
							String.valueOf(navitime/60).length();	
					stringLength[6] = 
							"分钟".length();
				}
				else
				{
					strtime.append((navitime/60+1)+"分钟");	
					stringLength[3] = 0;
					stringLength[4] = 0;
					stringLength[5] = 
							String.valueOf(navitime/60+1).length();	
					stringLength[6] = 
							"分钟".length();
				}
				
			}
			else
			{
				strtime = new StringBuffer();
				// An hour or more shows hours plus minutes, with minutes rounded up when seconds
				// are left over: 3725 s gives 1 hour and a 125 s remainder, so 2 minutes plus 1,
				// giving "1小时3分钟".
				if (navitime%3600%60 == 0)
				{
					strtime.append(navitime/3600+"小时"+((navitime%3600)/60)+"分钟");	
					stringLength[5] = 
							String.valueOf((navitime%3600)/60).length();
				}
				else
				{
					strtime.append(navitime/3600+"小时"+((navitime%3600)/60+1)+"分钟");	
					stringLength[5] = 
							String.valueOf((navitime%3600)/60+1).length();
				} 
				stringLength[3] = 
						String.valueOf(navitime/3600).length();				
                stringLength[4] = "小时".length();
				stringLength[6] = "分钟".length();
			}
			
			// Three spaces separate distance from time; their length is entry 2, so the span
			// offsets skip over them.
			String strtext = str.toString()+"   "+strtime.toString();		
			stringLength[2] = "   ".length();
			int s =0;
			SpannableString sp = new SpannableString(strtext);
			// Index 1 and indexes 4 and 6 (the units) get gray 25 px text; indexes 0, 2, 3 and 5
			// (the numbers and the separator) get bold 45 px text. s is the running start offset:
			// "2.4千米   1小时3分钟" has lengths 3,2,3,1,2,1,2, so the spans start at 0,3,5,8,9,11,12.
			for ( int i=0;i<7;i++) 
			{	
				if(i<=2&&i%2==1)
				{
					if(stringLength[i] != 0)
					{
						sp.setSpan(new ForegroundColorSpan(Color.GRAY),s,s+stringLength[i],Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
						sp.setSpan(new AbsoluteSizeSpan(25),s,s+stringLength[i],Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
					}
				
				}
			   else if(i>2&&i%2==0)
			   {
				   if(stringLength[i] != 0)
					{
						sp.setSpan(new ForegroundColorSpan(Color.GRAY),s,s+stringLength[i],Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
						sp.setSpan(new AbsoluteSizeSpan(25),s,s+stringLength[i],Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
					}
			   }
				else
				{
					if(stringLength[i] != 0)
					{
						sp.setSpan(new StyleSpan(Typeface.BOLD),s,s+stringLength[i],Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
						sp.setSpan(new AbsoluteSizeSpan(45),s,s+stringLength[i],Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
					}
					
				}
				s += stringLength[i];
			}
            textview.setText(sp);     
            textview.setHeight(100);
        	layout.addView(textview);

            mListView.setCacheColorHint(Color.BLACK);       

			// Must run before setAdapter, because it replaces routeAdapter and the list binds
			// whichever adapter is present at that moment.
			resetRouteBook(act, mNaviRouteInfo.getRouteInfoList()); 

		 	mListView.setAdapter(routeAdapter);

			// Uses the full-screen dialog style; the onCreate override only delegates to the
			// superclass.
			Dialog dialog = new Dialog(act, R.style.Dialog_Fullscreen) 
        	{
                @Override 
                protected void onCreate(Bundle savedInstanceState) 
                {
                    super.onCreate(savedInstanceState);                    
                }	
            }; 	
			// Final copy so the click listener can cancel this dialog.
			final Dialog dialog1 = dialog;
			
	        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    		{
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	            {
	                // Reports the tapped step's position before closing; cancel then fires the
	                // cancel listener set below, which does nothing.
	                NaviRouteInfoManager.SetRBPOISelect(position);
	                                        	
	                if (dialog1 != null)
	                    dialog1.cancel();                  
	            }
	        });
	        
	        mListView.setFocusable(true);
	        mListView.requestFocus();
	        
	        // Scrolls to the highlighted step; resetRouteBook has already used the same index to
	        // colour that row.
	        if (m_nIndex != -1)
			    mListView.setSelection(m_nIndex);
	        
            layout.addView(mListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        dialog.setContentView(layout);
	        // The dialog is shown here, and the key and cancel listeners are attached after show()
	        // within this same call.
	        dialog.show(); 
	        	        
	    	dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
	    	{
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Consumes the search and menu keys so they do nothing while the dialog is
						// open; other keys get default handling.
						if(keyCode == 84||keyCode == 82)//search or menu
						{
							return true;
						}
						return false;
					}
	    	});
	    	
	    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
	            public void onCancel(DialogInterface dialog)
	            {
	            }
	    	});
	            
	        return dialog;
        }
		
		return null;
	}
    

	/**
	 * Builds one row per route step: the icon comes from the step's direction id, the title from
	 * its navigation text, and the description from the next step's distance. Step 0 reads "前行…",
	 * middle rows read "继续前行…", and the last row has no description; a null list leaves an empty
	 * adapter.
	 */
	public static void resetRouteBook(Activity act, List<RouteInfo> list)
    {

        routeAdapter = new RouteItemArrayAdapter(act);
        if(list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                RouteItem item;

                int routeDir = list.get(i).getID(); //转向  //获得图片资源

                int dist = 0;             //到下一转向点的距离
                // The distance shown under step i is read from step i+1; the last step has no
                // successor, so it keeps 0 and its text is dropped below.
                if (i+1 < list.size())
                    dist = list.get(i + 1).getDist2NextPoint();
               
                String strDist;
                if (dist < 1000)
                {
                	strDist = new StringBuffer().append(dist).append("米").toString();	
                }
                else
                {
                    // Kilometres are rounded up: 1500 gives 2千米, and 2000 also gives 2千米.
                    dist = (dist/1000 + (dist%1000==0?0:1)) ;	
                    strDist = new StringBuffer().append(dist).append("千米").toString();	
                }
                String routeName = list.get(i).getNaviText(); //转向名//获得信息
                String strTmp = null;
                if (i == list.size()-1)
                {
                    strDist = null;
                    strTmp = null;
                }
                else if (i == 0)
                	strTmp = "前行"+strDist;
                else
                	strTmp = "继续前行"+strDist;

                boolean isIndex = false;
                // Only the row at m_nIndex gets the highlight flag.
                if (i == m_nIndex)//焦点所在位置
                	isIndex = true;

                // Always true; passed on as the item's hasLeaf flag.
                boolean isHerf = true;
               
                item = new RouteItem(act.getResources().getDrawable(
						NaviDirRes.getResID(routeDir)),
						routeName, strTmp,isHerf,isIndex);//下一个路段的距离

                routeAdapter.addItem(item);
            }
        }
	}
	
}
