/*
 * Builds a clickable navigation button anchored to the bottom right of the map, raised by a margin
 * worked out from a drawable's height and screen density. A click needs a bound traffic service
 * with a play list. It then redraws the selected route on the map and initialises that route in
 * the play list. Next it asks the map activity to switch to the navigation panel, and sets
 * navigation mode, north-up, the direction layer, zoom and tracking. ResetNaviLine does the
 * drawing: it clears the map objects, then adds one coloured polyline per route link and start and
 * end markers.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evleria.maplet.HelloMap;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.route.ATRoute;
import com.evleria.traffic.route.EvtLinks;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIInfoList;
import com.evleria.uicommon.Constant;

public class PanelGo extends Panel{
	private HelloMap mMapEngine;
	private TIInfoList mPlayList;
	private ITIService mTrafficService;
	
	public PanelGo(Context context) {
		super(context);
		this.setGravity(Gravity.CENTER);
		// The bottom margin is the drawable height plus 20dp and 10dp. Example: a 60px drawable at
		// density 1.5 gives 60 + 30 + 15 = 105px.
		int h=getResources().getDrawable(R.drawable.bg_dest_right_n).getIntrinsicHeight();
		int margin = (int)(20*getResources().getDisplayMetrics().density);
		int gap = (int)(10*getResources().getDisplayMetrics().density);
		h+=margin;
		h+=gap;
		
		setClickable(true);
		setBackgroundResource(R.drawable.panel_refresh_road);
	    // The field is always null at this point, so the service is fetched once at construction.
	    // Nothing in this class fetches it again, so if none is bound now, every click returns
	    // early.
	    if(mTrafficService==null){
	    	mTrafficService=MainInfo.GetInstance().getTrafficService();
	    }
	    ImageView iv_ref=new ImageView(context);
	    iv_ref.setBackgroundResource(R.drawable.da_ic_navigation);
	    addView(iv_ref);
	    mMapEngine = ((ApplicationEx) context.getApplicationContext())
        .getMapAct().getMap();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    lp.gravity=Gravity.BOTTOM|Gravity.RIGHT;
		lp.bottomMargin=h;
		setLayoutParams(lp);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				try {
	                      if(mTrafficService==null
	                              ||mTrafficService.getPlayList()==null
	                              ){
	                          return;
	                      }
                          // The route is drawn first, then initRoute is called with the same
                          // selected id.
                          ResetNaviLine();
                          mTrafficService.getPlayList().initRoute(
                                  mApplication.getmRouteSelectedID());
	                      //重画导航
                          Message msg=new Message();
	             	      msg.what=HandleMsg.MESSAGE_PANEL_SET;
	             	      msg.arg1=PanelManager.PANEL_MODE_NAVI;
	        			  mApplication.getMapAct().getHandler().sendMessage(msg);
	        			  mApplication.setMapMode(Constant.MAP_MODE_NAVI);
	        			  ((ApplicationEx) mContext.getApplicationContext()).setMapNorth(true);  
	        			  ((ApplicationEx) mContext.getApplicationContext()).setTapDirectionLayer(true);  
	        			  mMapEngine.setZoom(3);
	        			  ((ApplicationEx) mContext.getApplicationContext()).setM_bMapTracking(true);	                         
	                  }                 
	              catch (RemoteException e) {
	                   }

			}
		});		
	}
	private void ResetNaviLine()
	{
	      try
	      {
	          ATRoute route = null;
	          // A selected id of 1 draws the standard route; any other id draws the recommended
	          // route.
	          if(mApplication.getmRouteSelectedID() == 1)
	          {
	              route = mTrafficService.getPlayList().getStandardRoute();
	          }
	          else
	          {
	              route = mTrafficService.getPlayList().getRecommenddRoute();
	          }
	          if (route != null)
	          {
	              // Everything already on the map is removed before the links are drawn, so
	              // repeated clicks do not stack lines.
	              mMapEngine.RemoveAllObjs();
	              for (int i = 0; i < route.links.size(); i++)
	              {
	                   EvtLinks evtlink = route.links.get(i);
	                   // A link with evtCode -1 is drawn grey with a grey border. Other links take
	                   // their RGB from Constant.getColorRG and a black border. Fill width is 8
	                   // and border width is 12 in both cases.
	                   if(-1== evtlink.evtCode)
	                   {
	                       mMapEngine.AddDrivePline(evtlink.x,
	                               evtlink.y,
	                               null,
	                               null,
	                               Color.argb(255, 181, 178, 181),
	                                   8,
	                           Color.argb(255, 165, 165,165),
	                                       12, 1, route.mapid[i],
	                                       route.linkid[i]);
	                   }
	                   else
	                   {
	                           int[] argb = Constant
	                                       .getColorRG(evtlink.evtCode);
	                           mMapEngine.AddDrivePline(evtlink.x, evtlink.y, null, null,
	                                       Color.argb(255, argb[0], argb[1], argb[2]),
	                                       8,
	                                       Color.argb(255, 0, 0, 0),
	                                       12,
	                                       1, route.mapid[i], route.linkid[i]);
	                   }
	              }
	          }
	          if (route != null)
	          {
	                                 // 添加起点
	                   mMapEngine.AddDrivePoint(route.startx, route.starty, 0,
	                               "start",
	                               R.drawable.start,
	                               0);
	                  // 添加终点
	                  mMapEngine.AddDrivePoint(route.endx, route.endy, 0,
	                              "dest",
	                              R.drawable.destination,
	                              0);
	          }
	          // Queues a redraw whether or not a route was found. That is after the map was
	          // cleared, or when nothing changed.
	          mMapEngine.postInvalidate();
	        }
	        catch (RemoteException e)
	        {
	              e.printStackTrace();
	        }
	}

	@Override
	protected void onPausePanel() {
		
	}

	@Override
	protected void onResumePanel() {
		
	}

	@Override
	protected boolean onActivityResult_2(int requestCode, int resultCode,
			Intent data) {
		
		return false;
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		
		return false;
	}

	@Override
	protected boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		return false;
	}

	@Override
	protected void reset(Message message) {
	}

	@Override
	protected void showPanel() {
		if(getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean hidePanel() {

		// INVISIBLE hides the button but keeps its layout space.
		setVisibility(View.INVISIBLE);
		return false;
	}

}
