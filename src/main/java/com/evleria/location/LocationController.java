/*
 * Merges fixes from the system GPS and network providers with polled network locationers and
 * passes them on to registered listeners. Registering the first listener starts every source
 * through startLocation, and removing the last one stops them. Each incoming fix goes through
 * onLocationChanged, which caches it in refreshLocRes, hands raw or coordinate-encoded copies to
 * each listener in broadcastNewLocation, and re-arms a timeout on the shared handler. When that
 * timeout fires, listeners receive a null location and the network locationers restart, while
 * separate delayed messages clear stale cached fixes. providerList records which providers have
 * reported enabled and backs isProviderEnable.
 */
package com.evleria.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evleria.gisencoder.gisencoder;
import com.evleria.maplet.maper3.CCellLocProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the LocationListener for both system providers and every Locationer, so all fixes and
 * provider events arrive through the callbacks below.
 */
public class LocationController implements LocationListener
{
	// setup by constructor
	private Context m_Context;

	//是否启动了定位
	private boolean mbLocationing = false;
	/**
	 * True while the network locationers have this controller registered; startNetLocation and
	 * stopNetLocation check it so they register and remove only once.
	 */
	private boolean mbNetLocationing = false;
	
	//network locationer
	private Locationer apsLocationer = null;
    private Locationer wifiLocationer = null;
    private Locationer gsmLocationer = null;
    private Locationer cdmaLocationer = null;
	
    //internal msg
	private static final int MSGCODE_TIMEOUT = 1000;
    private static final int MSGCODE_INVALID_NETLOC = 1001;
	private static final int MSGCODE_INVALID_GPSLOC = 1002;

	/**
	 * Bit flags for initNetLocation that can be combined, e.g. NETLOC_APS | NETLOC_GSM is 0x05.
	 */
	private static final int NETLOC_APS  = 0x01;
	private static final int NETLOC_WIFI = 0x02;
	private static final int NETLOC_GSM  = 0x04;
	private static final int NETLOC_CDMA = 0x08;
	
	private gisencoder m_GisEncoder = null;
	
	//data		
	private List<ListenerHolder>  listenerList = new ArrayList<ListenerHolder>();
	/**
	 * Names of providers that have reported enabled. Besides gps and network, names come from
	 * Locationer, which calls onProviderEnabled and onProviderDisabled on this controller when it
	 * is added or removed.
	 */
	private List<String> providerList = new ArrayList<String>();
	
	/**
	 * Static, so one value is shared by every controller; it sets the no-fix timeout and how long
	 * cached fixes stay valid, in milliseconds.
	 */
	private static int TIMEOUTELAPSE = 60000;
	/**
	 * Divisor for the encoder's integer output: 3600 * 1000 = 3,600,000, so an output of
	 * 419,400,000 becomes 116.5.
	 */
	private static double FACTOR = 3600*1e3;
	
	/**
	 * The handler field is created with the object, so the constructor must run on a thread with a
	 * Looper, and its messages are then handled on that thread.
	 */
	public LocationController(Context context)
	{
		m_GisEncoder = new gisencoder();
		m_Context = context;
		// APS and GSM locationers that fail to build are left null and skipped everywhere, while
		// the Wi-Fi one is not guarded, so its failure propagates. Each Locationer built here
		// starts its own polling thread.
		try{
            apsLocationer = new Locationer(new APSLocProvider(m_Context));
        }catch (Exception e) {
            e.printStackTrace();
            apsLocationer = null;
        }
        try {
            gsmLocationer = new Locationer(new GCellLocProvider(m_Context));
        } catch (Exception e) {
            gsmLocationer = null;
        }
		wifiLocationer = new Locationer(new WifiLocProvider(m_Context));
	}
	public void onDestroy()
	{
		// Listeners are removed first, so the locationers are idle before their threads are told
		// to end.
		unregisterAllListener();
		if (apsLocationer != null)
            apsLocationer.onDestroy();
        if (gsmLocationer != null)
            gsmLocationer.onDestroy();
        if (wifiLocationer != null)
            wifiLocationer.onDestroy();
	}
	
	/**
	 * Builds any requested locationer that is still null and returns the flags of those now
	 * present. For type 0x05 with GSM construction throwing, the result is 0x01.
	 */
	private int initNetLocation(int type)
    {
	    int bRes = 0;
        if ((type & NETLOC_APS) > 0)
    	{
    	    if (apsLocationer == null)
            {
                try{
                    apsLocationer = new Locationer(new APSLocProvider(m_Context));
                    bRes |= NETLOC_APS;
                }catch (Exception e) {
                    apsLocationer = null;
                }
            }
    	    else
            {
                bRes |= NETLOC_APS;
            }
    	}
        if ((type & NETLOC_WIFI) > 0)
        {
            if (wifiLocationer == null)
            {
                try{
                    wifiLocationer = new Locationer(new WifiLocProvider(m_Context));
                    bRes |= NETLOC_WIFI;
                }catch (Exception e) {
                    wifiLocationer = null;
                }
            }
            else
            {
                bRes |= NETLOC_WIFI;
            }
        }
        if ((type & NETLOC_GSM) > 0)
        {
            if (gsmLocationer == null)
            {
                try{
                    gsmLocationer = new Locationer(new GCellLocProvider(m_Context));
                    bRes |= NETLOC_GSM;
                }catch (Exception e) {
                    gsmLocationer = null;
                }
            }
            else
            {
                bRes |= NETLOC_GSM;
            }
        }
        if ((type & NETLOC_CDMA) > 0)
        {
            if (cdmaLocationer == null)
            {
                try{
                    cdmaLocationer = new Locationer(new CCellLocProvider(m_Context));
                    bRes |= NETLOC_CDMA;
                }catch (Exception e) {
                    cdmaLocationer = null;
                }
            }
            else
            {
                bRes |= NETLOC_CDMA;
            }
        }
        return bRes;
    }
	
	private boolean requestSysUpdates(String provider)
    {
        boolean bRes = false;
        LocationManager locationService = (LocationManager) m_Context.getSystemService(Context.LOCATION_SERVICE);
        if (locationService != null)
        {
            try {
                // Zero minimum time and distance ask for every update the provider produces.
                locationService.requestLocationUpdates(provider, 0, 0, this);
                bRes = true;
            } catch (Exception e) {
                // provider unavailable: report failure
            }
        }
        return bRes;
    }
	
	/**
	 * Guarded by mbLocationing, so repeated registrations do not start the sources twice.
	 */
	private void startLocation(){	//注册sys定位
		if(!mbLocationing){
			startNetLocation();
		   //set callback		
			LocationManager locationService = (LocationManager) m_Context.getSystemService(Context.LOCATION_SERVICE);
	        if (locationService == null)
	        {
	        }
	        else
	        {
	            // Clearing earlier system registrations first keeps this listener registered at
	            // most once per provider.
	            locationService.removeUpdates(this);
	            // The request runs before the enabled check, so a disabled provider stays
	            // registered but is neither counted nor announced.
	            if (requestSysUpdates(LocationManager.NETWORK_PROVIDER) && locationService.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
	            {
	            	mbLocationing = true;
	            	onProviderEnabled(LocationManager.NETWORK_PROVIDER);
	                if (!providerList.contains(LocationManager.NETWORK_PROVIDER))
	                    providerList.add(LocationManager.NETWORK_PROVIDER);
	            }
	            
	            if (requestSysUpdates(LocationManager.GPS_PROVIDER) && locationService.isProviderEnabled(LocationManager.GPS_PROVIDER))
	            {
	            	mbLocationing = true;
	            	onProviderEnabled(LocationManager.GPS_PROVIDER);
	                if (!providerList.contains(LocationManager.GPS_PROVIDER))
	                    providerList.add(LocationManager.GPS_PROVIDER);
	            }
	        }
			// If no fix reaches onLocationChanged within TIMEOUTELAPSE, the handler notifies
			// listeners with null.
			handler.sendEmptyMessageDelayed(MSGCODE_TIMEOUT, TIMEOUTELAPSE);//开始倒计时
		}
	}
	
	//注册netlocation定位
	private void startNetLocation()
	{
	    if (!mbNetLocationing)
        {
	        if (apsLocationer != null)
            {
                apsLocationer.requestLocationUpdates(this);
                mbNetLocationing = true;
            }
	        if (wifiLocationer != null)
            {
                wifiLocationer.requestLocationUpdates(this);
                mbNetLocationing = true;
            }
            if (gsmLocationer != null)
            {
                gsmLocationer.requestLocationUpdates(this);
                mbNetLocationing = true;
            }
            if (cdmaLocationer != null)
            {
                cdmaLocationer.requestLocationUpdates(this);
                mbNetLocationing = true;
            }
	        // With no locationers present this resets mbLocationing to false, and only a system
	        // provider below can set it again.
	        mbLocationing = mbNetLocationing;
        }
	}
	
	private void stopLocation(){	//注销定位
		if(mbLocationing){
			// All three pending timers are dropped, so no null notice or cache clearing arrives
			// after the sources stop.
			handler.removeMessages(MSGCODE_TIMEOUT);
			handler.removeMessages(MSGCODE_INVALID_GPSLOC);
			handler.removeMessages(MSGCODE_INVALID_NETLOC);
		    stopNetLocation();
		    LocationManager locationService = (LocationManager) m_Context.getSystemService(Context.LOCATION_SERVICE);
			if(null != locationService){				
				locationService.removeUpdates(this);	
				// These literals equal the values of LocationManager.GPS_PROVIDER and
				// NETWORK_PROVIDER; names added by the locationers are removed through
				// onProviderDisabled instead.
				providerList.remove("gps");
				providerList.remove("network");
			}
			mbLocationing = false;
		}
	}
	
	//注销netlocation定位
	private void stopNetLocation()
	{
	    if (mbNetLocationing)
        {
            if (wifiLocationer != null)
                wifiLocationer.removeUpdates(this);
            if (gsmLocationer != null)
                gsmLocationer.removeUpdates(this);
            if (cdmaLocationer != null)
                cdmaLocationer.removeUpdates(this);
            if (apsLocationer != null)
                apsLocationer.removeUpdates(this);
            mbNetLocationing = false;
        }
	}
	
	public boolean isProviderEnable(String provider)
	{
	    boolean bRes = false;
        for(String providerName : providerList)
        {
            // Substring match: "net" counts as enabled once "network" is in the list.
            if (providerName.contains(provider))
            {
                bRes = true;
                break;
            }
        }
        return bRes;
	}
	
	public void registerLocStatusListener(LocationListener lis)	//注册位置变化接收器
	{
		registerLocStatusListener(lis, true);
	}
	public void registerLocStatusListener(LocationListener lis, boolean bGisencode)
	{
		synchronized(listenerList){
			// Listeners are matched by identity, so registering the same object again keeps its
			// first encoding choice.
			if(getListenerHolder(lis) == null){
				ListenerHolder lisHolder = new ListenerHolder(lis, bGisencode);
				if(lisHolder != null){
					listenerList.add(lisHolder);
				}
			}
		}
		
		// Called on every registration; startLocation returns at once while already running, and
		// retries when an earlier start set nothing going.
		if (!listenerList.isEmpty())
			startLocation();
	}
	
	public void unregisterLocStatusListener(LocationListener lis)	//注销位置变化接收器
	{
		synchronized(listenerList){
			ListenerHolder lisHolder = getListenerHolder(lis);
			if(lisHolder != null){
				listenerList.remove(lisHolder);
			}
		}
		// Removing the last listener stops every source.
		if (listenerList.isEmpty())
			stopLocation();
	}
	
	private ListenerHolder getListenerHolder(LocationListener lis)
	{
		for(ListenerHolder lisHolder : listenerList){
			if(lisHolder.mlis == lis)
				return lisHolder;
		}
		return null;
	}
	
	public void unregisterAllListener()	//注销所有位置变化接收器
	{
		ListenerHolder holder;
		// Each unregister removes the first holder, so the size is read once and index 0 is taken
		// on each pass.
		int count = listenerList.size();
		for(int i = 0; i < count; i++){
			holder = listenerList.get(0);
			if( null != holder ){
				unregisterLocStatusListener(holder.mlis);
			}
		}
		// The teardown is repeated unconditionally because stopLocation does nothing when
		// mbLocationing is already false.
		handler.removeMessages(MSGCODE_TIMEOUT);
		handler.removeMessages(MSGCODE_INVALID_GPSLOC);
        handler.removeMessages(MSGCODE_INVALID_NETLOC);
        stopNetLocation();
        LocationManager locationService = (LocationManager) m_Context.getSystemService(Context.LOCATION_SERVICE);
        if(null != locationService){                
            locationService.removeUpdates(this);    
            providerList.remove("gps");
            providerList.remove("network");
        }
        mbLocationing = false;
	}
	
	/**
	 * Only raises the value: from 60000, 30000 is ignored and 90000 is accepted. Timers already
	 * queued keep their old delay.
	 */
	public void setTimeoutElapse(int newElapse)
	{
		if( TIMEOUTELAPSE < newElapse )
			TIMEOUTELAPSE = newElapse;
	}
	
	public synchronized Location getCurLoc(boolean bGisEncode)
	{
		// A cached GPS fix wins, and the net fix is used only when none is cached. The cached
		// object itself is returned, or an encoded copy of it when asked.
		Location res = getGPSLocation(bGisEncode);  //可能返回null
		if(res == null)
			res = getNetLocation(bGisEncode);
		return res;
	}
	
	private synchronized Location getGPSLocation(boolean bGisEncode)
	{
	    Location res;
		if(m_GPSLoc == null)
			res = m_GPSLoc;//返回null
		else{
			// Encoding works on a copy, so the cached fix keeps raw coordinates; without encoding
			// the cached object itself is returned, and a caller that changes it changes the
			// cache.
			res = bGisEncode ? new Location(m_GPSLoc) : m_GPSLoc;
			if(bGisEncode)
				gisEncodeLocation(res);
		}
		return res;
	}
	
	private synchronized Location getNetLocation(boolean bGisEncode)
	{
	    Location res;
        if(m_NetLoc == null)
            res = m_NetLoc;//返回null
        else{
            // Same copy rule as getGPSLocation, applied to the network cache.
            res = bGisEncode ? new Location(m_NetLoc) : m_NetLoc;
            if(bGisEncode)
                gisEncodeLocation(res);
        }
        return res;
	}
	
	/**
	 * Cached fixes, set by refreshLocRes and cleared to null by the handler's timers.
	 */
	Location m_GPSLoc = null;
	Location m_NetLoc = null;
	//更新loc数据的地方
	private synchronized void refreshLocRes(Location location){
		if(location != null){
			// A gps or network fix fills both caches, so getCurLoc returns it even after the net
			// cache alone was cleared; other providers fill only the network cache. Copies keep
			// later changes to the caller's object out of the cache.
			if(location.getProvider().contains("gps") ||location.getProvider().contains("network")){
					// Removing before sending restarts the countdown, so a fix expires
					// TIMEOUTELAPSE after the latest one.
					handler.removeMessages(MSGCODE_INVALID_GPSLOC);
					m_GPSLoc = new Location(location);
					m_NetLoc = new Location(location);
					handler.sendEmptyMessageDelayed(MSGCODE_INVALID_GPSLOC, TIMEOUTELAPSE);//开始倒计时
			}
			else
			{
                    handler.removeMessages(MSGCODE_INVALID_NETLOC);
					m_NetLoc = new Location(location);
					handler.sendEmptyMessageDelayed(MSGCODE_INVALID_NETLOC, TIMEOUTELAPSE);//开始倒计时
			}
		}
	}
	
	private boolean needToRefreshLoc(Location oldloc, Location newloc){//始终返回true
		boolean bRes = true;
		// Reads the accuracy of both arguments, so neither may be null.
		if (0.0f != oldloc.getAccuracy() && 0.0f == newloc.getAccuracy()){
		}
		return bRes;
	}
	
	private void gisEncodeLocation(Location location)
	{
		// Fixes whose provider name contains "APS" keep their coordinates; others are overwritten
		// in place with the encoder's first two results, longitude then latitude, each divided by
		// FACTOR.
		if( location != null && !location.getProvider().contains("APS"))
		{
			int res[] = m_GisEncoder.GetGPSRes(location,null);//转换坐标
			double dLon = res[0] / FACTOR;
			double dLat = res[1] / FACTOR;
			location.setLongitude(dLon);
			location.setLatitude(dLat);
		}
	}
	
	//将位置分发给各个监听者
	private void broadcastNewLocation(Location location)
	{
		// One encoded copy is made per fix and shared by every listener that asked for encoding;
		// the others get the original object.
		Location encoded = new Location(location);
		gisEncodeLocation(encoded);
		synchronized(listenerList)
		{
			for(ListenerHolder lisHolder: listenerList)
			{
				if(lisHolder != null)
				{
					if(lisHolder.mbGisencode)
					{
						lisHolder.mlis.onLocationChanged(encoded);
					}
					else
						lisHolder.mlis.onLocationChanged(location);
				}
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if(location != null)
		{
			// The timeout is cancelled before the listeners run and re-armed after, so the
			// countdown starts from the latest fix.
			handler.removeMessages(MSGCODE_TIMEOUT);
			refreshLocRes(location);
			broadcastNewLocation(location);
			// Once a system provider delivers, the network locationers are stopped; the timeout
			// handler restarts them if fixes stop arriving.
			if (location.getProvider().contains("gps") || location.getProvider().contains("network")) {
			    stopNetLocation();
			}
			handler.sendEmptyMessageDelayed(MSGCODE_TIMEOUT, TIMEOUTELAPSE);//开始倒计时
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		//close
        providerList.remove(provider);
		// Listeners hear of each disabled provider, including locationer names reported when
		// stopNetLocation removes this controller.
		synchronized(listenerList)
		{
			for(ListenerHolder lisHolder: listenerList)
			{
				if(lisHolder != null)
					lisHolder.mlis.onProviderDisabled(provider);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		//open
	    if (!providerList.contains(provider))
	        providerList.add(provider);
		// Called by startLocation and by each Locationer as it adds this controller, so listeners
		// also hear of network locationer names.
		synchronized(listenerList)
		{
			for(ListenerHolder lisHolder: listenerList)
			{
				if(lisHolder != null)
					lisHolder.mlis.onProviderEnabled(provider);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		synchronized(listenerList)
		{
			for(ListenerHolder lisHolder: listenerList)
			{
				if(lisHolder != null)
					lisHolder.mlis.onStatusChanged(provider, status, extras);
			}
		}
	}
	
	/**
	 * Pairs a listener with its choice of encoded or raw coordinates, fixed at registration.
	 */
	private class ListenerHolder
	{
		public LocationListener mlis = null;
		public boolean mbGisencode = true;
		
		public ListenerHolder(LocationListener lis, boolean bGisencode)
		{
			mlis = lis;
			mbGisencode = bGisencode;
		}
	}
	
	private static final Object mInstLock = new Object();
	private static LocationController m_hInst = null;
	
	//设定的时限到后做的操作
	private Handler handler = new Handler(){
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	switch(msg.what)
	    	{
            // No fix for TIMEOUTELAPSE: each listener gets a null location, the GPS cache is
            // cleared, and the network locationers are re-registered, which lets each replay a fix
            // under 60 s old.
            case MSGCODE_TIMEOUT:
	    		synchronized(listenerList)
	    		{
	    			for(ListenerHolder lisHolder: listenerList)
	    			{
	    				if(lisHolder != null)
	    					lisHolder.mlis.onLocationChanged((Location) null);
	    			}
	    		}
	    		m_GPSLoc = null;
	    		stopNetLocation();
	    		startNetLocation();
	    		break;
	    	// Each cache is cleared when its own countdown from refreshLocRes runs out.
	    	case MSGCODE_INVALID_GPSLOC:
	    		m_GPSLoc = null;
	    		break;
	    	case MSGCODE_INVALID_NETLOC:
	    		m_NetLoc = null;
	    		break;
	    	default:
	    		break;
	    	    
	    	}
	    }
	};
}
