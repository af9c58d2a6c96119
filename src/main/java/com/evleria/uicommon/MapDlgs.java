/*
 * Static helpers that build dialogs for map screens, plus a static duplicate check for traffic
 * reports. onCreateDialog builds a dialog only for DIALOG_MAP_REPORT_TRAFFIC, a dialog hosting an
 * UploadView, and returns null for every other id. The other builders return ready message and
 * view dialogs, or show a progress dialog at once, and keep the latest view and progress dialogs
 * in static fields. isUploadData stores the last "lon,lat" string per key so that a repeat report
 * can be refused. All state is static and is shared across activities.
 */
package com.evleria.uicommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleria.traffic.act.UploadView;
import com.evleria.traffic.route.GisToolSet;

import java.util.HashMap;

public class MapDlgs {
	
	/**
	 * Bit 23, value 8388608, which sits well above every dialog id declared here.
	 */
	public static final int DIALOG_MAP_FLAG_FLIP_INTERACTION = 1<<23;
	public static final int DIALOG_BASE_MAP = 256;
	
	/**
	 * Ids count from 256: ROUTEBOOK 256, SIMPLE 257, COMPASS 259, and DETAIL 301, which falls
	 * between DIALOG_MAP_LAYER 300 and DIALOG_NAVI_OPTIONS 302.
	 */
	public static final int DIALOG_MAP_ROUTEBOOK = DIALOG_BASE_MAP + 0;
	public static final int DIALOG_MAP_SIMPLE = DIALOG_BASE_MAP + 1;
	public static final int DIALOG_MAP_COMPASS = DIALOG_BASE_MAP + 3;
	public static final int DIALOG_DETAIL = DIALOG_BASE_MAP + 45;
	
	public static final int DIALOG_MAP_LAYER = 300;
	public static final int DIALOG_NAVI_OPTIONS = 302;
	public static final int DIALOG_ABOUYHELP_MAIN = 306;
	public static final int DIALOG_ABOUYHELP_ABOUT = 307;
	public static final int DIALOG_ABOUYHELP_VERSION = 308;
	public static final int DIALOG_ABOUYHELP_MIANZE = 309;
	public static final int DIALOG_MAP_ROUTEBOOK_BUS = 310;	
	public static final int DIALOG_SYSTEM_MIANZE = 311;
	public static final int DIALOG_MAP_SMPL_NAVI = 312;
	public static final int DIALOG_NAVI_CONTINUE = 313;
	public static final int DIALOG_ENDPOI_NOTEXIST = 314;  //终点不存在弹出的提示
	public static final int DIALOG_MAP_REPORT_TRAFFIC = 315;  //交通信息上报
	
	public static Dialog viewDialog = null;
    private static boolean m_iTraffic = false;		// 显示实时交通
    private static boolean m_iCollecton = false;	// 显示收藏图层
    private static boolean m_iWorloeyes = false;
    
    public static boolean SYSTEM_MIANZE_HAS_CHECK = false;
    
	
	//交通上报 信息
	static int nViewWidth;
	static int nTabUpHeight;
	static int nTabDownHeight;
	public static UploadView m_MPUploadView = null;
	public static ProgressDialog progressDialog = null;
	static TextView changeLeastTv;
	static LinearLayout changeLeastBG;
	static TextView feiyongTV;
	static LinearLayout feiyognBG;
	static TextView subwayFristTv;
	static LinearLayout subwayFristBG;	
	static TextView subwayFrist2Tv;
	static LinearLayout subwayFrist2BG;


	/**
	 * Returns null for a null activity or for any id without a case.
	 */
	public static Dialog onCreateDialog(Activity act, int nID)
	{
        Dialog dlg = null;

        if (act == null) {
            return dlg;
        }
    	switch (nID) {
    	   case DIALOG_MAP_REPORT_TRAFFIC:
    		   dlg = GetTrafReportDialog(act);
               break;
    	}
		return dlg;
	}
    
    private static Dialog GetTrafReportDialog(final Activity act){
    	// The requested orientation is captured before portrait is forced, so the dismiss listener
    	// can restore it.
    	final int  orientation = act.getRequestedOrientation();
       	// Configuration.ORIENTATION_PORTRAIT is 1, the same value as
       	// ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, so the activity stays in portrait while the
       	// report dialog is up.
       	act.setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);  
        m_MPUploadView  = new UploadView(act);
        final Dialog dialog = new Dialog(act);
        dialog.setTitle("交通信息上报");
		dialog.setContentView(m_MPUploadView);	
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
				
				// Returning true consumes Search and Menu presses; every other key, including
				// Back, keeps its default handling.
				if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU){
					return true;
				}
				return false;
			}
        });	
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Restores the orientation saved before the dialog was built, and the static view
				// reference is dropped once the dialog is gone.
				act.setRequestedOrientation(orientation);
				act.setRequestedOrientation(128); 
				m_MPUploadView =null;
			}
    	});
		
		return  dialog;
    }

    /**
     * Shows the dialog at once and stores it in progressDialog so other code can dismiss it; a
     * second call replaces the reference without dismissing the earlier dialog.
     */
    public  static void getProgressDialog(Context ct, String msg){
		progressDialog = new ProgressDialog(ct);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
  	}
    
    /**
     * The close button's listener is empty because AlertDialog dismisses itself on a button click;
     * the caller must show the returned dialog.
     */
    public static Dialog getViewDialog(Context ct, View view)
    {
    	viewDialog = new AlertDialog.Builder(ct)
                .setView(view)
                .setNegativeButton("关闭",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                           
                        }
                    })
                .create();
    	
    	return viewDialog;
    }
    
    public static Dialog getDialog(Context ct,String str){
    	Dialog alt = new AlertDialog.Builder(ct)
		.setMessage(str)
		.setPositiveButton("确定",
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		 
		}
		})
		.create();
		return  alt;
    }
    
    //定义变量   
    private static HashMap<String, String> map = new HashMap<String, String>();
    //避免多次上报一个事件 
	//同一事只可以上报一次，除非点的位置超出了1000m
    public static HashMap<String, Integer> countMap = new HashMap<String, Integer>();
        
    /**
     * For a new non-null key and value, the value is stored and true is returned. For a known key,
     * both strings must be "lon,lat" integers and countMap must hold the key, because its value is
     * unboxed. The report is allowed, and the stored position replaced, when that count is below 1
     * or GetLonLatDist returns at least 1000. Example: count 1 and distance 800 give false;
     * distance 1200 gives true.
     */
    public static boolean isUploadData(String key, String value){
		boolean isUp = false;
		if(map.containsKey(key)){
			String curr = map.get(key);
			if(value == null || value == null){
				return isUp;
			}
			String[] valuelonlat = value.split(",");
			String[] currlonlat = curr.split(",");
			int mm = GisToolSet.GetLonLatDist(Integer.valueOf(valuelonlat[0]), 
					Integer.valueOf(valuelonlat[1]), Integer.valueOf(currlonlat[0]), 
					Integer.valueOf(currlonlat[1]));
			int count = countMap.get(key);
			if(count < 1 || mm >= 1000){
				map.remove(key);
				map.put(key, value);
				isUp = true;
			}			
		}else if(key !=null  && value !=null){
			isUp = true;
			map.put(key, value);
		}
		
		return isUp;
	 }
    
   
}
