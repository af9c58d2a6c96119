/*
 * Turns each location fix it gets as a LocationListener into an app broadcast with action
 * receiveLocation, carrying the Location under the extra key location. The context from the
 * constructor sends the broadcasts. startLocation and stopLocation only set and clear the listened
 * flag. The three provider callbacks do nothing.
 */
package com.evleria.traffic.Location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class TrafficLocationBroadcaster implements LocationListener{
	private LocationManager mLocationManager;

	private boolean m_bListened = false;

	private Intent mIntent;
	private Context mContext;
	
	public static final String TRAFFIC_ACTION_LOCATOIN_RECEIVER ="receiveLocation";
	public static final String EXTRA_KEY = "location";
	
	 public TrafficLocationBroadcaster(Context context) {
		 mContext = context;
	 }

	 public void startLocation(){
			 
			 if (!m_bListened) {
					m_bListened = true;
			 }
			

	 }


	 public void stopLocation()
	 {
		if (m_bListened) {
			m_bListened = false;
		}
	 }


	public void onLocationChanged(Location location) {


			// One Intent is built on the first fix and then reused, so each later fix overwrites
			// the location extra before the same Intent is sent again.
			if(mIntent==null)
			{
				mIntent =new Intent(TRAFFIC_ACTION_LOCATOIN_RECEIVER);
			}

			mIntent.putExtra(EXTRA_KEY, location);

			mContext.sendBroadcast(mIntent);
	
	}

	public void onProviderDisabled(String provider) {
		
		
	}

	public void onProviderEnabled(String provider) {
		
		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		
	}
}
