/*
 * Home-screen widget that shows TIService state and routes each button tap back to TIService as a
 * start-service intent carrying extras, always including InWidget=1. onUpdate only asks the
 * service to act; the views themselves are set when pushUpdate is called with the current state,
 * which buildUpdate maps to one of four layouts. Each layout gets the same set of click
 * PendingIntents, each with its own request code, because PendingIntent matching ignores extras
 * and FLAG_UPDATE_CURRENT would otherwise make intents for the same service overwrite one
 * another's extras.
 */
package com.evleria.traffic.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.widget.RemoteViews;

import com.evleria.traffic.R;

/**
 * 路况设置用Widget
 */
public class TIWidget extends AppWidgetProvider {
	/**
	 * buildUpdate maps RUNNING to tiwidget_running, LOADING to tiwidget_loading and PLAYNOMAL to
	 * the playing layout; IDLE falls to the idle view.
	 */
	public enum RadioState{
		IDLE,RUNNING,LOADING,PLAYNOMAL
	}

	@Override 
	public void onUpdate(Context context, AppWidgetManager 
	appWidgetManager, int[] appWidgetIds) { 
		// Perform the update in the service
		Intent intent=new Intent(context, TIService.class);
		// TIWidgetAction 1 marks a periodic update; the sound button sends 3 instead.
		intent.putExtra("TIWidgetAction", 1);
		intent.putExtra("InWidget", 1);
		// No views are set here; this method only starts TIService with the intent.
		context.startService(intent); 
		super.onUpdate(context, appWidgetManager, appWidgetIds); 
	} 

	@Override
	public void onEnabled(Context context) { 
		super.onEnabled(context); 
	} 
	
	public static boolean hasInstances(Context context) {
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TIWidget.class));
	    // True when at least one instance of this provider is placed on the home screen.
	    return appWidgetIds.length > 0;
	}
	
	public static void pushUpdate(Context context, int[] appWidgetIds,RadioState state,String channelName,boolean isRunning,int trafIndex,String trafInfo,boolean isGPSOK, boolean isNETOK,boolean soundOn) { 
		// Update the views 
		RemoteViews views = buildUpdate(context,state,channelName,isRunning,trafIndex,trafInfo,isGPSOK,isNETOK,soundOn); 
		AppWidgetManager gm = AppWidgetManager.getInstance(context); 
		// A null id array updates every instance of this provider through its ComponentName;
		// otherwise only the listed instances change.
		if (appWidgetIds != null) { 
			gm.updateAppWidget(appWidgetIds, views); 
		} else { 
			gm.updateAppWidget(new ComponentName(context, TIWidget.class), views); 
		}
	}

	private static RemoteViews buildUpdate(Context context,RadioState state,String channelName,boolean isRunning,int trafIndex,String trafInfo,boolean isGPSOK, boolean isNETOK,boolean soundOn){
		RemoteViews views;  		
		// When isRunning is false the idle view is used whatever the state is.
		if(isRunning==true){
			switch (state) {
			case RUNNING:
				views= getLoadingView(context, trafInfo,channelName,isGPSOK,isNETOK,R.layout.tiwidget_running);
				break;
			case LOADING:
				views= getLoadingView(context, trafInfo,channelName,isGPSOK,isNETOK,R.layout.tiwidget_loading);
				break;
			case PLAYNOMAL:
				views= getPlayingView(context, channelName,isRunning,trafIndex, trafInfo,isGPSOK,isNETOK,soundOn);
				break;

			default:
				views= getIdleView(context, channelName,isGPSOK,isNETOK);
				break;
			}

		} else{
			views= getIdleView(context, channelName,isGPSOK,isNETOK);
		}
		return views;
	}

	private static void setOnClickSoundBtnListener(Context context,RemoteViews views){
		Intent onStartClickIntent = new Intent(context, TIService.class);
		onStartClickIntent.putExtra("TIWidgetAction", 3);
		onStartClickIntent.putExtra("InWidget", 1);

		// Request code 2; the codes used by this class are 2 sound, 3 settings, 4 right, 5 channel
		// name, 6 open app and 7 left, each unique per extras set.
		PendingIntent onStartClickPendingIntent = 

				PendingIntent.getService(context, 2, onStartClickIntent,  

						PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.ti_btn_start, onStartClickPendingIntent);
	}
	
	
	/**
	 * Binds nothing; the ti_btn_start view gets its click from setOnClickSoundBtnListener, which
	 * sends TIWidgetAction 3.
	 */
	private static void setOnClickStartBtnListener(Context context,RemoteViews views){
	}
	private static void setOnClickChannelNameBtnListener(Context context,RemoteViews views){
		Intent goappClickIntent = new Intent(context, TIService.class);
		goappClickIntent.putExtra("gotoChannelList", 1);
		goappClickIntent.putExtra("InWidget", 1);

		PendingIntent pendingIntent = 
				PendingIntent.getService(context, 5, goappClickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT); 
		// Tapping the channel name sends gotoChannelList=1 to the service.
		views.setOnClickPendingIntent(R.id.trafinfo_channel, pendingIntent);
	}
	private static void setOnClickSettingBtnListener(Context context,RemoteViews views){
		Intent goappClickIntent = new Intent(context, TIService.class);
		goappClickIntent.putExtra("gotoSetting", 1);
		goappClickIntent.putExtra("InWidget", 1);

		PendingIntent pendingIntent = 
				PendingIntent.getService(context, 3, goappClickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT); 
		// The settings button sends gotoSetting=1 to the service.
		views.setOnClickPendingIntent(R.id.ti_btn_set, pendingIntent);
	}
	
	private static void setOnClickRadioControlListener(Context context,RemoteViews views){
		//click on left button
		Intent goappClickIntent_left = new Intent(context, TIService.class);
		// channelChanged is 1 for the left button and 2 for the right button; each needs its own
		// request code (7 and 4) to keep its value.
		goappClickIntent_left.putExtra("channelChanged", 1);
		goappClickIntent_left.putExtra("InWidget", 1);
		PendingIntent pendingIntent = 
				PendingIntent.getService(context, 7, goappClickIntent_left,
						PendingIntent.FLAG_UPDATE_CURRENT); 
		//click on right button
		Intent goappClickIntent_right = new Intent(context, TIService.class);
		goappClickIntent_right.putExtra("channelChanged", 2);
		goappClickIntent_right.putExtra("InWidget", 1);
		PendingIntent pendingIntent2 = 
				PendingIntent.getService(context, 4, goappClickIntent_right,
						PendingIntent.FLAG_UPDATE_CURRENT); 

		views.setOnClickPendingIntent(R.id.ti_btn_left, pendingIntent);
		views.setOnClickPendingIntent(R.id.ti_btn_right, pendingIntent2);
	}

	private static RemoteViews getIdleView(Context context,String channelName,boolean isGPSOK, boolean isNETOK){
		RemoteViews views = new RemoteViews(context.getPackageName(), 
				R.layout.tiwidget_idle);
		//set channel name

		if(channelName!=null){
			// A null name leaves the layout's own text in place.
			views.setTextViewText(R.id.trafinfo_channel,channelName);	
		}
		//if gps right
		if(isGPSOK==true){
			// The idle view uses the _off icons for a false flag, while the loading and playing
			// views use the _l icons.
			views.setImageViewResource(R.id.ti_gps, R.drawable.tti_gps_on);
		}else{
			views.setImageViewResource(R.id.ti_gps, R.drawable.tti_gps_off);
		}	
		//if net right
		if(isNETOK==true){
			views.setImageViewResource(R.id.ti_net, R.drawable.tti_net_on);
		}else{
			views.setImageViewResource(R.id.ti_net, R.drawable.tti_net_off);
		}	

		// Each helper targets a different view id, so the order of these calls does not matter.
		setOnClickRadioControlListener(context, views);
		setOnClickStartBtnListener(context, views);
		setOnClickChannelNameBtnListener(context, views);
		setOnClickSoundBtnListener(context, views);
		setOnClickSettingBtnListener(context, views);

		Intent goappClickIntent = new Intent(context, TIService.class);
		goappClickIntent.putExtra("GotoApp", 1);
		goappClickIntent.putExtra("InWidget", 1);
		// Request code 6 is shared by the open-app intents of all three views; their extras are
		// identical, so sharing it changes nothing.
		PendingIntent pendingIntent = 
				PendingIntent.getService(context, 6, goappClickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT); 
		// Open-app taps are bound to ti_log here, to tiloadingtext in the loading view and to
		// titrafinfotext in the playing view.
		views.setOnClickPendingIntent(R.id.ti_log, pendingIntent);

		return views;
	}
	private static RemoteViews getLoadingView(Context context,String trafInfo,String channelName,boolean isGPSOK, boolean isNETOK,int layout_res_id){

		RemoteViews views = new RemoteViews(context.getPackageName(), 
				layout_res_id);

		// trafInfo is shown as plain text here; only the playing view parses it as HTML.
		views.setTextViewText(R.id.tiloadingtext, trafInfo); 
		
		if(channelName!=null){
			views.setTextViewText(R.id.trafinfo_channel, channelName);	
		}

		// Applies to both the running and the loading layouts, since the caller passes either id
		// as layout_res_id.
		if(isGPSOK==true){
			views.setImageViewResource(R.id.ti_gps, R.drawable.tti_gps_on);
		}else{
			views.setImageViewResource(R.id.ti_gps, R.drawable.tti_gps_l);
		}	

		if(isNETOK==true){
			views.setImageViewResource(R.id.ti_net, R.drawable.tti_net_on);
		}else{
			views.setImageViewResource(R.id.ti_net, R.drawable.tti_net_l);
		}	
		
		setOnClickRadioControlListener(context, views);
		setOnClickStartBtnListener(context, views);
		setOnClickChannelNameBtnListener(context, views);
		setOnClickSoundBtnListener(context, views);
		setOnClickSettingBtnListener(context, views);

		Intent goappClickIntent = new Intent(context, TIService.class);
		goappClickIntent.putExtra("GotoApp", 1);
		goappClickIntent.putExtra("InWidget", 1);
		PendingIntent pendingIntent = 
				PendingIntent.getService(context, 6, goappClickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT); 
		views.setOnClickPendingIntent(R.id.tiloadingtext, pendingIntent);


		return views;
	}

	private static RemoteViews getPlayingView(Context context,String channelName,boolean isRunning, int trafIndex,String trafInfo,boolean isGPSOK, boolean isNETOK,boolean soundOn){
		RemoteViews views = new RemoteViews(context.getPackageName(), 
				R.layout.tiwidget);

		//set level numbers
		if(isRunning==true){
			// An index n colors the first n stars with selected and the rest with light_g, e.g. 3
			// gives stars 1 to 3 selected and 4 to 5 light_g; values outside 0 to 5 leave the
			// layout's defaults.
			switch (trafIndex) {
			case 0:					
				views.setImageViewResource(R.id.ti_star_1, R.color.light_g);
				views.setImageViewResource(R.id.ti_star_2, R.color.light_g);
				views.setImageViewResource(R.id.ti_star_3, R.color.light_g);
				views.setImageViewResource(R.id.ti_star_4, R.color.light_g);
				views.setImageViewResource(R.id.ti_star_5, R.color.light_g);
				break;
			case 1:					
				views.setImageViewResource(R.id.ti_star_1, R.color.selected);
				views.setImageViewResource(R.id.ti_star_2, R.color.light_g);
				views.setImageViewResource(R.id.ti_star_3, R.color.light_g);
				views.setImageViewResource(R.id.ti_star_4, R.color.light_g);
				views.setImageViewResource(R.id.ti_star_5, R.color.light_g);
				break;
			case 2:
				views.setImageViewResource(R.id.ti_star_1, R.color.selected);
				views.setImageViewResource(R.id.ti_star_2, R.color.selected);
				views.setImageViewResource(R.id.ti_star_3, R.color.light_g);
				views.setImageViewResource(R.id.ti_star_4, R.color.light_g);
				views.setImageViewResource(R.id.ti_star_5, R.color.light_g);
				break;
			case 3:
				views.setImageViewResource(R.id.ti_star_1, R.color.selected);
				views.setImageViewResource(R.id.ti_star_2, R.color.selected);
				views.setImageViewResource(R.id.ti_star_3, R.color.selected);
				views.setImageViewResource(R.id.ti_star_4, R.color.light_g);
				views.setImageViewResource(R.id.ti_star_5, R.color.light_g);
				break;
			case 4:
				views.setImageViewResource(R.id.ti_star_1, R.color.selected);
				views.setImageViewResource(R.id.ti_star_2, R.color.selected);
				views.setImageViewResource(R.id.ti_star_3, R.color.selected);
				views.setImageViewResource(R.id.ti_star_4, R.color.selected);
				views.setImageViewResource(R.id.ti_star_5, R.color.light_g);
				break;
			case 5:
				views.setImageViewResource(R.id.ti_star_1, R.color.selected);
				views.setImageViewResource(R.id.ti_star_2, R.color.selected);
				views.setImageViewResource(R.id.ti_star_3, R.color.selected);
				views.setImageViewResource(R.id.ti_star_4, R.color.selected);
				views.setImageViewResource(R.id.ti_star_5, R.color.selected);
				break;
			default:
				break;
			}

			//set traffic information 
			views.setTextViewText(R.id.titrafinfotext,Html.fromHtml(trafInfo));
			views.setTextColor(R.id.titrafinfotext, Color.WHITE);
			//set channel name
			if(channelName!=null){
				views.setTextViewText(R.id.trafinfo_channel,channelName);	
			}else{									
				// Fallback label used when no channel name is supplied.
				views.setTextViewText(R.id.trafinfo_channel, "频道1-默认频道");
			}
			//if gps right
			if(isGPSOK==true){
				views.setImageViewResource(R.id.ti_gps, R.drawable.tti_gps_on);
			}else{
				views.setImageViewResource(R.id.ti_gps, R.drawable.tti_gps_l);
			}	
			//if net right
			if(isNETOK==true){
				views.setImageViewResource(R.id.ti_net, R.drawable.tti_net_on);
			}else{
				views.setImageViewResource(R.id.ti_net, R.drawable.tti_net_l);
			}	
			//if sound is on
			if(soundOn==true){
				// Only the playing layout shows a sound icon; the other views leave ti_sound
				// untouched.
				views.setImageViewResource(R.id.ti_sound, R.drawable.tti_sound_on);
			}else{
				views.setImageViewResource(R.id.ti_sound, R.drawable.tti_sound_l);
			}		
		}
		
		// Click handlers are bound regardless of isRunning, so buttons respond even if the status
		// block above was skipped.
		setOnClickStartBtnListener(context, views);
		setOnClickChannelNameBtnListener(context, views);
		setOnClickRadioControlListener(context, views);
		setOnClickSoundBtnListener(context, views);
		setOnClickSettingBtnListener(context, views);

		Intent goappClickIntent = new Intent(context, TIService.class);
		goappClickIntent.putExtra("GotoApp", 1);
		goappClickIntent.putExtra("InWidget", 1);
		PendingIntent pendingIntent = 
				PendingIntent.getService(context, 6, goappClickIntent,
						PendingIntent.FLAG_UPDATE_CURRENT); 
		// Here the open-app tap lands on the traffic text rather than on ti_log.
		views.setOnClickPendingIntent(R.id.titrafinfotext, pendingIntent);

		return views;
	}

}
