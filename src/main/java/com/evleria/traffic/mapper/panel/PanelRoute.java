/*
 * Shows the two route options, standard and recommended, with their time, distance and via text,
 * and draws them on the shared map engine. A Handler drives both the labels and a countdown.
 * AddNaviLine redraws the map and queues messages that hide the two route boxes and then reshow
 * the ones that exist. Tick messages then count recLen down from 30 in steps of 10 and finally
 * queue gotoNavi. gotoNavi commits the selected route and switches the app to navigation mode.
 * showPanel, hidePanel and reset each rearm the countdown flags before touching the tick chain.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evleria.maplet.HelloMap;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.route.ATRoute;
import com.evleria.traffic.route.EvtLinks;
import com.evleria.traffic.route.NaviRouteInfoManager;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIInfoList;
import com.evleria.uicommon.Constant;

public class PanelRoute extends Panel implements View.OnClickListener  {
	
	/**
	 * Seconds left before navigation starts on its own. Each tick (message 5) subtracts 10, and
	 * clicking an available route puts it back to 30.
	 */
	private int recLen = 30;
	/**
	 * Set once message 1 or 2 has shown route data. Ticks do nothing until it is true.
	 */
	private boolean bTimer = false;
	/**
	 * Cleared by gotoNavi, so ticks still queued after navigation starts have no effect.
	 */
	private boolean bOnClickTimer = true; 
	
	
	/**
	 * Gets the map engine through the application's map activity, so that activity must already
	 * exist when the panel is built.
	 */
	public PanelRoute(Context context) {
		super(context);
		
		setGravity(Gravity.TOP);  
		
		//获取自定义布局 
		view = LayoutInflater.from(mContext).inflate(R.layout.panel_route, null); 
		
		mMapEngine = ((ApplicationEx)context.getApplicationContext()).getMapAct().getMap();
		
		
		biaozhun_time = (TextView)(view.findViewById(R.id.biaozhun_time));
		biaozhun_tujing = (TextViewMarquee)(view.findViewById(R.id.biaozhun_tujing));
		biaozhun_juli = (TextView)(view.findViewById(R.id.biaozhun_juli));
		tuijian_time = (TextView)(view.findViewById(R.id.tuijian_time));
		tuijian_tujing = (TextViewMarquee)(view.findViewById(R.id.tuijian_tujing));
		tuijian_juli = (TextView)(view.findViewById(R.id.tuijian_juli));
		
		
		biaozhunK = (LinearLayout)(view.findViewById(R.id.biaozhunk));
		// Both route boxes report to onClick, which tells them apart by view id.
		biaozhunK.setOnClickListener(this);
		tuijianK = (LinearLayout)(view.findViewById(R.id.tuijiank));
		tuijianK.setOnClickListener(this);
		
		//添加自定义组件布局
		addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onPausePanel() {
		// Removes only pending ticks. A queued message 3 (start navigation) is left in place.
		handler.removeMessages(5);
	}


	@Override
	protected boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	@Override
	protected void showPanel() {
		
		//显示显示层
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
			
			// Queues message 0 and then 1, 2 or 4. Those run after this method returns, so the
			// bTimer reset below is already in effect when message 1 or 2 starts the tick chain.
			AddNaviLine(0);
			
			bTimer = false;
			bOnClickTimer = true;
			recLen = 30;
			
			// A fallback tick. If no route message ever sets bTimer, it fires, does nothing and
			// ends the chain.
			handler.sendEmptyMessageDelayed(5, 10000);
			
		}
	}
	
		
	@Override
	protected void onResumePanel() {
		
	}
	
	/**
	 * Refreshes the shared route-info manager and the cached routes from the service's play list.
	 * An empty or missing route list only clears the manager's flag, and the cached routes keep
	 * their old values.
	 */
	private void UpdateRouteBook()
	{
		if(mTrafficService == null){
			mTrafficService = MainInfo.GetInstance().getTrafficService();
		}
		try {
			mPlayList = mTrafficService.getPlayList();
			if(null == mPlayList || null == mPlayList.getNaviRouteInfo() || null == mPlayList.getNaviRouteInfo().getRouteInfoList() ||
				mPlayList.getNaviRouteInfo().getRouteInfoList().size() <= 0)
			{
				NaviRouteInfoManager.setbHasRouteInfo(false);
			}
			else 
			{
				// The cached routes are replaced only on this branch.
				NaviRouteInfoManager.UpdateRouteInfo(mPlayList.getNaviRouteInfo());
				standardRoute = mPlayList.getStandardRoute();
				recommendRoute = mPlayList.getRecommenddRoute();
			}
		} catch (RemoteException e) {
			// A remote failure is logged, and all cached state stays as it was.
			e.printStackTrace();
		}
	}
	/**
	 * Resets the countdown state so the next showPanel starts from 30 seconds.
	 */
	@Override
	protected boolean hidePanel() {
		bOnClickTimer = true;
		bTimer = false;
		recLen = 30;
		handler.removeMessages(5);
		setVisibility(View.INVISIBLE);
		return false;
	}
	
	//从上一个页面跳转
	@Override
	protected boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Stops any running countdown before reloading routes. The redraw then restarts it through
	 * message 1 or 2, because bTimer is false again.
	 */
	@Override
	protected void reset(Message message) {
		bOnClickTimer = true;
		bTimer = false;
		recLen = 30;
		handler.removeMessages(5);
		//更新线路信息
		UpdateRouteBook();
		//添加线路到地图
		AddNaviLine(0);
	}
	/**
	 * View.post runs the redraw on the UI thread, so callers on other threads can use this method.
	 */
	protected void UpdateLine()
	{
		post(new Runnable()
		{   
		    public void run(){   
		    	AddNaviLine(0);
		    }   
		});   
		
	}

	@Override
	public boolean dispatchPanelKeyEvent(KeyEvent event) {
		// Back and Menu key-downs are answered with false here and never reach the base class.
		// Every other event goes to the base class.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			if((event.getKeyCode() == KeyEvent.KEYCODE_BACK) ||
			(event.getKeyCode() == KeyEvent.KEYCODE_MENU)){
				return false;
			}
		}
		
		return super.dispatchPanelKeyEvent(event);
	}
	
	//计时器每次递减
	private Handler handler = new Handler(){
		// Message codes: 0 hides both boxes, 1 shows the standard route only, 2 shows both, 3
		// starts navigation, 4 reports that there is no route, and 5 is a countdown tick.
		public void handleMessage(Message msg) {
			switch(msg.what){
			// AddNaviLine sends this first, so a box whose route is missing stays hidden after the
			// message 1 or 2 that follows.
			case 0:
				biaozhunK.setVisibility(View.GONE);
				tuijianK.setVisibility(View.GONE);
				break;
			case 1:
				int dist = msg.arg1, time = msg.arg2;
				biaozhunK.setVisibility(View.VISIBLE);
				// Only the first code 1 or 2 after a reset starts a tick chain, so repeated route
				// updates do not stack more chains. It replaces the tick showPanel queued.
				if(!bTimer){
					bTimer = true;
					handler.removeMessages(5);
					handler.sendEmptyMessageDelayed(5, 10000);
				}
				// If the service or play list call throws, the via text keeps its previous value.
				// Distance and time are still updated below.
				try{
				biaozhun_tujing.setText(mTrafficService.getPlayList().getStandardRoute().route);
				}catch(Exception e)
				{
					
				}
				biaozhun_juli.setText(getDistLength(dist));
				biaozhun_time.setText(getTimeLength(time));
				break;
			case 2:
				Bundle bundle = msg.getData();
				int sdist = bundle.getInt("standardDist"), stime = bundle.getInt("standardTime");
				int rdist = bundle.getInt("recommendDist"), rtime = bundle.getInt("recommendTime");
				biaozhunK.setVisibility(View.VISIBLE);
				tuijianK.setVisibility(View.VISIBLE);
				if(!bTimer){
					bTimer = true;
					handler.removeMessages(5);
					handler.sendEmptyMessageDelayed(5, 10000);
				}
				try{
				biaozhun_tujing.setText(mTrafficService.getPlayList().getStandardRoute().route);
				tuijian_tujing.setText(mTrafficService.getPlayList().getRecommenddRoute().route);
				}catch(Exception e)
				{
					
				}
				biaozhun_juli.setText(getDistLength(sdist));
				biaozhun_time.setText(getTimeLength(stime));
				tuijian_juli.setText(getDistLength(rdist));
				tuijian_time.setText(getTimeLength(rtime));
				break;
			// Queued by the last countdown tick.
			case 3:
				gotoNavi();
				break;
			// Sent when neither route exists. It stops navigation and shows a short toast that
			// says there is no route data.
			case 4:
				mApplication.stopNavi();
				Toast.makeText(mApplication.getMapAct(), "没有路线数据", 1000).show();
				break;
			case 5:				
				if (bTimer && bOnClickTimer)
				{
					// Starting from 30: 20 and 10 resend a tick, and 0 queues message 3 ten
					// seconds later. That is about 40 seconds after route data is first shown.
					recLen = recLen - 10;
					if (recLen > 0)
						handler.sendEmptyMessageDelayed(5, 10000);
					else
						handler.sendEmptyMessageDelayed(3, 10000);
						
				}
				break;
			}
		}
	};
	
	//距离转换处理(输入:Double 米; 输出:String xx公里)
	private SpannableString getDistLength(double distLength) {
		// Input is in meters. Example: 12345.6 becomes (int)12345.6/1000 = 12, shown as "12 公里".
		String distValue;
		String end = " 公里";
		if (distLength > 1000)
		{
			if(distLength > 10000){				
				// The cast applies to distLength before the integer division, so the kilometers
				// are truncated, not rounded.
				distValue = String.valueOf( (int) distLength / 1000 ) + end;
			}
			else{
				double kiloDistValue = distLength / 1000;//换算成公里
				//小数点后留一位
				float roundedValue = (int)(kiloDistValue*10)/10.0F;	
				// Example: 2567 gives 2.567, then (int)25.67 = 25, then 2.5, shown as "2.5 公里".
				// The value is truncated to one decimal place.
				distValue = String.valueOf( roundedValue ) + end;
			}
		} 
		else 
		{		
			// Any distance up to and including 1000 meters is shown as 1 kilometer.
			distValue = String.valueOf( 1 ) + end;
		}
		
		// The span covers the last two characters, the unit without its leading space, and draws
		// it at 70% size.
		SpannableString spannable = new SpannableString(distValue);
		//设置字符样式  
		spannable.setSpan(new RelativeSizeSpan((float) 0.7),
				distValue.length()-2,distValue.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return spannable;	
	}
	
	//时间转换处理(输入:int 秒; 输出:String xx小时yy分钟)
	private SpannableString getTimeLength(int timeLength){		
		// Input is in seconds. Both unit strings have spaces on both sides, so indexOf finds the
		// unit and not a digit.
		String end = " 小时 ";
		String end2 = " 分钟 ";
		
		SpannableString spannable;
		// Exactly 3600 seconds falls to the next branch and shows "60 分钟".
		if(timeLength > 3600)
		{			
			int hourTimeValue = timeLength / 60;//换算成分钟
			// Minutes are shown only above 10. Example: 4500s is 75 minutes, so "1 小时 15 分钟 ".
			// 3900s is 65 minutes, and the 5 minutes are dropped, giving "1 小时 ".
			if(hourTimeValue % 60 > 10)//分钟显示数值大于10
			{
				spannable = new SpannableString( String.valueOf( hourTimeValue / 60 ) + end + (hourTimeValue % 60) + end2 );
				//设置字符样式  
				spannable.setSpan(new RelativeSizeSpan((float) 0.7),
						spannable.toString().indexOf(end2),spannable.toString().indexOf(end2)+end2.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
				spannable.setSpan(new RelativeSizeSpan((float) 0.7),
						spannable.toString().indexOf(end),spannable.toString().indexOf(end)+end.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);			
			} 
			else//分钟显示数值不大于10
			{		
				spannable = new SpannableString( String.valueOf( hourTimeValue / 60 ) + end );
				//设置字符样式  
				spannable.setSpan(new RelativeSizeSpan((float) 0.7),
						spannable.toString().indexOf(end),spannable.toString().indexOf(end)+end.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
			}
						
		}
		else if(timeLength >=300)
		{
			// Covers 300 to 3600 seconds. Minutes are truncated, so 899s shows 14.
			int minTimeValue = timeLength / 60;//换算成分钟
			spannable = new SpannableString( String.valueOf( minTimeValue ) + end2);
			
			//设置字符样式
			spannable.setSpan(new RelativeSizeSpan((float) 0.7),
					spannable.toString().indexOf(end2),spannable.toString().indexOf(end2)+end2.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
		}
		else 
		{		
			// Anything under 300 seconds, zero and negative values included, shows this fixed
			// text. Both the prefix and the unit are shrunk.
			spannable = new SpannableString("小于5" + end2);
			
			//设置字符样式
			spannable.setSpan(new RelativeSizeSpan((float) 0.7),
					spannable.toString().indexOf(end2),spannable.toString().indexOf(end2)+end2.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new RelativeSizeSpan((float) 0.7),
					spannable.toString().indexOf("小于"),spannable.toString().indexOf("小于")+"小于".length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						
		}
		
		return spannable;	
	}
	
	@Override
	public void onClick(View v) {
		// Any click on the panel turns off map tracking, including a click on a route that is
		// absent.
		mApplication.setM_bMapTracking(false);
		
		switch(v.getId()){
		case R.id.biaozhunk:
			{
				if(standardRoute != null)
				{
					// AddNaviLine also resets the selection to 1 and highlights the standard box,
					// so the selection and highlight set below must come after it.
					AddNaviLine(1);
					mApplication.setmRouteSelectedID(1);
					// Restarts the countdown. bTimer is already true, so the redraw's message 1 or
					// 2 does not queue a second tick chain.
					recLen = 30;
				}
				biaozhunK.setBackgroundResource(R.drawable.panel_route_selecter_p);
				tuijianK.setBackgroundResource(R.drawable.panel_route_selecter);
			}
			break;			
		case R.id.tuijiank:
			{
				// If the recommended route is absent, only the highlight changes, and the selected
				// route id stays at its previous value.
				if(recommendRoute != null){
					AddNaviLine(2);
					mApplication.setmRouteSelectedID(2);
					recLen = 30;
				}
				biaozhunK.setBackgroundResource(R.drawable.panel_route_selecter);
				tuijianK.setBackgroundResource(R.drawable.panel_route_selecter_p);
			}
			break;			
		default:
			break;
		}
	}
	
	/**
	 * Commits the selected route and switches the map and the panel manager to navigation.
	 */
	private void gotoNavi(){
		mApplication.setMapMode(Constant.MAP_MODE_NAVI);
		try {
			// Passes the raw value 4, which is View.INVISIBLE.
			biaozhunK.setVisibility(4);
			tuijianK.setVisibility(4);
			// Navigation map mode is already set when this early return happens, and the countdown
			// flags are left unchanged.
			if(mTrafficService == null || mTrafficService.getPlayList() == null)
			{
				return;
			}
			// The selected route id is 1 for standard and 2 for recommended. Any other value drawn
			// later takes the recommended route in ResetNaviLine.
			mTrafficService.getPlayList().initRoute(
					mApplication.getmRouteSelectedID());//选择的线路，1标准线路，2推荐线路
			ResetNaviLine();
			Message msg = new Message();
			msg.what = HandleMsg.MESSAGE_PANEL_SET;
			msg.arg1 = PanelManager.PANEL_MODE_NAVI;
			// Asks the map activity's handler to switch the panel manager to navigation mode.
			mApplication.getMapAct().getHandler().sendMessage(msg);
			bTimer = false;
			// Stops any tick still queued. A RemoteException from the calls above skips this and
			// everything after it.
			bOnClickTimer = false;
			recLen = 30;
			//设置地图上北
			((ApplicationEx)mContext.getApplicationContext()).setMapNorth(true);
			((ApplicationEx)mContext.getApplicationContext()).setTapDirectionLayer(true);
			mMapEngine.setZoom(3);
			//当前的动作为跟踪状态
			((ApplicationEx)mContext.getApplicationContext()).setM_bMapTracking(true);
		} catch (RemoteException e) {
			
		}		
	}
	
	/**
	 * Redraws only the selected route, with "start" and "dest" labels on its end markers.
	 * Selection 1 means standard, and any other value means recommended.
	 */
	private void ResetNaviLine()
	{
		if(mTrafficService == null)
		{
			mTrafficService = MainInfo.GetInstance().getTrafficService();
		}
		try {
			mPlayList = mTrafficService.getPlayList();
		} catch(Exception e) {
			
		}
		// Without a play list, the map is left as it was.
		if(mPlayList == null) {
			return;
		}
		
		ATRoute tmp;
		if(mApplication.getmRouteSelectedID() == 1)
			tmp = standardRoute;
		else
			tmp = recommendRoute;
		
		if(null != tmp){
			mMapEngine.RemoveAllObjs();	
			// Each link i also uses mapid[i] and linkid[i], so both arrays must have at least
			// links.size() entries.
			for(int i = 0; i < tmp.links.size(); i++){
				EvtLinks evt = tmp.links.get(i);
				// An evtCode of -1 draws a plain grey line. Any other code takes its fill color
				// from Constant.getColorRG and gets a black outline.
				if (-1 == evt.evtCode)
					mMapEngine.AddDrivePline(evt.x,evt.y, 
								null, null, Color.argb(255, 181, 178, 181), 8,
								Color.argb(255, 165, 165, 165), 12, 1, tmp.mapid[i] , tmp.linkid[i]);
				else
				{
					int [] argbColor = Constant.getColorRG(evt.evtCode);
					mMapEngine.AddDrivePline(evt.x,evt.y, 
							null, null, Color.argb(255, argbColor[0], argbColor[1], argbColor[2]), 8,
							Color.argb(255, 0, 0, 0), 12, 1, tmp.mapid[i] , tmp.linkid[i]);
				}
			}
		}
		if(null != tmp)
			mMapEngine.AddDrivePoint(tmp.startx, tmp.starty, 0, "start", R.drawable.start, 0);
		if(null != tmp)
			mMapEngine.AddDrivePoint(tmp.endx, tmp.endy, 0, "dest", R.drawable.destination, 0);
		mMapEngine.postInvalidate();

	}
	
	//添加导航线路
	//type=0,两条线同时显示
	//type=1,标准路线在上
	//type=2,推荐路线在上
	private void AddNaviLine(int type){
		
		// With no map engine, nothing happens: no labels and no messages.
		if (null != mMapEngine) {
			mMapEngine.RemoveAllObjs();
			//将标准路线背景设为按下
			biaozhunK.setBackgroundResource(R.drawable.panel_route_selecter_p);
			tuijianK.setBackgroundResource(R.drawable.panel_route_selecter);
			// Every redraw resets the selection to standard. onClick sets the recommended route
			// afterwards when needed.
			mApplication.setmRouteSelectedID(1);
			if(mTrafficService == null){
				mTrafficService = MainInfo.GetInstance().getTrafficService();
			}
			try {
				mPlayList = mTrafficService.getPlayList();
			} catch(Exception e) {
				
			}
			// Queued before the 1, 2 or 4 message below, so the boxes are hidden first and then
			// reshown.
			handler.sendEmptyMessage(0);
			if(mPlayList != null){	
				//获取标准路线
				standardRoute = mPlayList.getStandardRoute();
				//获取推荐路线
				recommendRoute = mPlayList.getRecommenddRoute();
				int index = type;	 
				
				// Values other than 0, 1 and 2 draw no lines. Markers, label messages and the
				// redraw below still happen.
				switch(index){
				// Draws the same thing as case 1: recommended first with flag 0, then standard
				// with flag 1.
				case 0:
				{
					mApplication.setmRouteSelectedID(1);
					//插入推荐线
					if(recommendRoute != null){
						for(int i = 0; i < recommendRoute.links.size(); i++){
							EvtLinks evt = recommendRoute.links.get(i);
							if (-1 == evt.evtCode)
								mMapEngine.AddDrivePline(evt.x,evt.y, 
									null, null, Color.argb(255, 181, 178, 181), 8,
									Color.argb(255, 165, 165, 165), 12, 0, recommendRoute.mapid[i] , recommendRoute.linkid[i]);
							else
							{
								int [] argbColor = Constant.getColorRG(evt.evtCode);
								mMapEngine.AddDrivePline(evt.x,evt.y, 
										null, null, Color.argb(255, argbColor[0], argbColor[1], argbColor[2]), 8,
										Color.argb(255, 0, 0, 0), 12, 0, recommendRoute.mapid[i] , recommendRoute.linkid[i]);
							}
						}
					}
					//插入标准线
					if(standardRoute != null){
						for(int i = 0; i < standardRoute.links.size(); i++){
							EvtLinks evt = standardRoute.links.get(i);
							if (-1 == evt.evtCode)
								mMapEngine.AddDrivePline(evt.x,evt.y, 
									null, null, Color.argb(255, 181, 178, 181), 8,
									Color.argb(255, 165, 165, 165), 12, 1, standardRoute.mapid[i] , standardRoute.linkid[i]);
							else
							{
								int [] argbColor = Constant.getColorRG(evt.evtCode);
								mMapEngine.AddDrivePline(evt.x,evt.y, 
										null, null, Color.argb(255, argbColor[0], argbColor[1], argbColor[2]), 8,
										Color.argb(255, 0, 0, 0), 12, 1, standardRoute.mapid[i] , standardRoute.linkid[i]);
							}
						}
					}
				}
				break;
				case 1:
				{
					//插入推荐线		
					if(recommendRoute != null){
						for(int i = 0; i < recommendRoute.links.size(); i++){
							EvtLinks evt = recommendRoute.links.get(i);
							if (-1 == evt.evtCode)
								mMapEngine.AddDrivePline(evt.x,evt.y, 
									null, null, Color.argb(255, 181, 178, 181), 8,
									Color.argb(255, 165, 165, 165), 12, 0, recommendRoute.mapid[i] , recommendRoute.linkid[i]);
							else
							{
								int [] argbColor = Constant.getColorRG(evt.evtCode);
								mMapEngine.AddDrivePline(evt.x,evt.y, 
										null, null, Color.argb(255, argbColor[0], argbColor[1], argbColor[2]), 8,
										Color.argb(255, 0, 0, 0), 12, 0, recommendRoute.mapid[i] , recommendRoute.linkid[i]);
							}
						}
					}
					//插入标准线
					if(standardRoute != null){
						for(int i = 0; i < standardRoute.links.size(); i++){
							EvtLinks evt = standardRoute.links.get(i);
							if (-1 == evt.evtCode)
								mMapEngine.AddDrivePline(evt.x,evt.y, 
									null, null, Color.argb(255, 181, 178, 181), 8,
									Color.argb(255, 165, 165, 165), 12, 1, standardRoute.mapid[i] , standardRoute.linkid[i]);
							else
							{
								int [] argbColor = Constant.getColorRG(evt.evtCode);
								mMapEngine.AddDrivePline(evt.x,evt.y, 
										null, null, Color.argb(255, argbColor[0], argbColor[1], argbColor[2]), 8,
										Color.argb(255, 0, 0, 0), 12, 1, standardRoute.mapid[i] , standardRoute.linkid[i]);
							}
						}
					}
				}
				break;
				// Reverses the order, so the recommended route is drawn last with flag 1 and a
				// purple outline.
				case 2:
				{
					//插入标准线
					if(standardRoute != null){
						for(int i = 0; i < standardRoute.links.size(); i++){
							EvtLinks evt = standardRoute.links.get(i);
							if (-1 == evt.evtCode)
								mMapEngine.AddDrivePline(evt.x,evt.y, 
									null, null, Color.argb(255, 181, 178, 181), 8,
									Color.argb(255, 165, 165, 165), 12, 0, standardRoute.mapid[i] , standardRoute.linkid[i]);
							else
							{
								int [] argbColor = Constant.getColorRG(evt.evtCode);
								mMapEngine.AddDrivePline(evt.x,evt.y, 
										null, null, Color.argb(255, argbColor[0], argbColor[1], argbColor[2]), 8,
										Color.argb(255, 0, 0, 0), 12, 0, standardRoute.mapid[i] , standardRoute.linkid[i]);
							}
						}
					}
					
					//插入推荐线		
					if(recommendRoute != null){
						for(int i = 0; i < recommendRoute.links.size(); i++){
							EvtLinks evt = recommendRoute.links.get(i);
							if (-1 == evt.evtCode)
								mMapEngine.AddDrivePline(evt.x,evt.y, 
									null, null, Color.argb(255, 181, 178, 181), 8,
									Color.argb(255, 167, 45, 178), 12, 1, recommendRoute.mapid[i] , recommendRoute.linkid[i]);
							else
							{
								int [] argbColor = Constant.getColorRG(evt.evtCode);
								mMapEngine.AddDrivePline(evt.x,evt.y, 
										null, null, Color.argb(255, argbColor[0], argbColor[1], argbColor[2]), 8,
										Color.argb(255, 167, 45, 178), 12, 1, recommendRoute.mapid[i] , recommendRoute.linkid[i]);
							}
						}
					}
				}
				break;
				}
			
								
				// Start and destination markers come from the standard route only. If only the
				// recommended route exists, no markers are drawn.
				if(standardRoute != null)
					mMapEngine.AddDrivePoint(standardRoute.startx, standardRoute.starty, 0, "", R.drawable.start, 0);
				if(standardRoute != null)
					mMapEngine.AddDrivePoint(standardRoute.endx, standardRoute.endy, 0, "", R.drawable.destination, 0);
				
				
				//同时存在;标准,推荐
				if(standardRoute != null && recommendRoute != null)
				{	
					// Both routes: the four values travel in a Bundle because a Message has only
					// two int arguments.
					Message msg = new Message();
					msg.what = 2; //2:标准,推荐
					
					Bundle bundle = new Bundle();
					bundle.putInt("standardDist", standardRoute.distLength);
					bundle.putInt("standardTime", standardRoute.timeLength);
					bundle.putInt("recommendDist", recommendRoute.distLength);
					bundle.putInt("recommendTime", recommendRoute.timeLength);
					msg.setData(bundle);					
					
					handler.sendMessage(msg);
				}
				else if(standardRoute != null)//单独存在,标准
				{
					// Standard route only: distance and time fit in arg1 and arg2.
					Message msg = new Message();
					msg.what = 1; //1:标准
					msg.arg1 = standardRoute.distLength;
					msg.arg2 = standardRoute.timeLength;
					handler.sendMessage(msg);
				}
				//都不存在
				else if(standardRoute == null && recommendRoute == null){
					// If only the recommended route exists, none of these branches runs, so its
					// box stays hidden by message 0.
					Message msg = new Message();
					msg.what = 4;
					handler.sendMessage(msg);
				}
				
				// Called after all lines and points are added, and before the map is invalidated.
				mMapEngine.MapIncDriveLine();
				mMapEngine.postInvalidate();
			}
		}
	}
	
    //全局变量
	private View view;
	/**
	 * Taken from the map activity in the constructor and shared with that activity.
	 */
	private HelloMap mMapEngine = null;
	
	private TextView biaozhun_time;
	private TextViewMarquee biaozhun_tujing;
	private TextView biaozhun_juli;
	
	private TextView tuijian_time;
	private TextViewMarquee tuijian_tujing;
	private TextView tuijian_juli;
	
	private LinearLayout biaozhunK;
	private LinearLayout tuijianK;
	
	/**
	 * Fetched lazily from MainInfo by each method that needs it.
	 */
	private ITIService mTrafficService;
	private TIInfoList mPlayList;
	
	/**
	 * Cached by AddNaviLine and UpdateRouteBook. onClick and ResetNaviLine read these fields and
	 * do not refetch them.
	 */
	private ATRoute standardRoute;
	private ATRoute recommendRoute;
}
