/*
 * Locates a CDMA phone by sending its subscriber id to an HTTP location server and parsing the
 * space-separated key:value reply into an Android Location. Speed is derived from the previous fix
 * kept in lastLocation. The provider reports a 60000 ms wait to its Locationer, and onDestroy
 * clears the telephony handle so that later calls return null.
 */
package com.evleria.maplet.maper3;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.evleria.location.Locationer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class CCellLocProvider implements Locationer.LocationProvider {
	private final static String NAME = "EvleRia:CCell";
	private Context mContext;
	private TelephonyManager telManager;
	private String imsi = null;
	private Location lastLocation;
	
	public CCellLocProvider(Context context) {
		mContext = context;
		telManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) 
			imsi = telManager.getSubscriberId(); 
	}

	@Override
	public int getTime2Wait() {
		return 60000; 
	}

	@Override
	public Location getLocation() {
		// Phones that are not CDMA get null without any network request.
		Location l = null;
		// 是CDMA手机
		if (telManager != null 
				&& telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ) {
			StringBuffer strurl=new StringBuffer();  
			strurl.append("http://location.example/LocationServer/le?ReqInfo=TPID:")
				.append(imsi)
				.append("%20UID:YOUR_USER_ID%20UPWD:YOUR_PASSWORD%20LTYPE:0");
			
			String input = getInput2(strurl.toString());
			Map<String, String> postionmap = parseResult(input);
			// parseResult returns an empty map when there is no reply or no RESID, so a missing
			// RESID means the request failed; any RESID other than "0" also yields null.
			if (postionmap.get("RESID") == null) { // 网络没打开或者其他错误
				return null;
			} else if (postionmap.get("RESID").equals("0")) { // 定位成功
				l = new Location(NAME);
				l.setAltitude(0D);
				l.setLongitude(Double.parseDouble(postionmap.get("Longitude")));
				l.setLatitude(Double.parseDouble(postionmap.get("Latitude")));
				l.setTime(System.currentTimeMillis());
				if (lastLocation != null) {
					double dlon = l.getLongitude() - lastLocation.getLongitude();
					double dlat = l.getLatitude() - lastLocation.getLatitude();
					// Distance is a plain Euclidean difference in degrees of longitude and
					// latitude.
					double distance = Math.sqrt(dlon * dlon + dlat * dlat);
					long dt = l.getTime() - lastLocation.getTime();

					// dt is in milliseconds; for example, 0.001 degrees over 60000 ms gives
					// 90*1000000*0.001/60000 = 1.5.
					l.setSpeed((float)(90*1000000*distance/dt));
				}
				lastLocation = l;
			} else {
				return null;
			}
		}
		return l;
	}
	
	private Map<String, String> parseResult(String str) {
		Map<String, String> postionmap = new HashMap<String, String>();
		if (str != null) {
			// A success reply is split positionally on spaces into tokens 0 to 6, each taken as
			// key:value. The time value spans tokens 2 and 3 because it contains a space, and the
			// two halves are rejoined with a space.
			if (str.contains("RESID:0")) {
				String[] value = str.split(" ");
				String[] keyvalue = null;
				keyvalue = value[0].split(":");
				postionmap.put("RESID", keyvalue[1]);
				keyvalue = value[1].split(":");
				postionmap.put("TPNO", keyvalue[1]);
				keyvalue = value[2].split(":");
				postionmap.put("Time", keyvalue[1] + " " + value[3]);
				keyvalue = value[4].split(":");
				postionmap.put("Longitude", keyvalue[1]);
				keyvalue = value[5].split(":");
				postionmap.put("Latitude", keyvalue[1]);
				keyvalue = value[6].split(":");
				postionmap.put("TimeUsed", keyvalue[1]);
			}else if (str.contains("RESID")) {
				String[] value = str.split(" ");
				String[] keyvalue = null;
				keyvalue = value[0].split(":");
				postionmap.put("RESID", keyvalue[1]);
			}
		}
		return postionmap;
	}
	/**
	 * Reads the whole response body into a growing array and returns it as trimmed UTF-8 text. Any
	 * exception, including a SocketException on connect, gives null.
	 */
	private String getInput2(String strUrl) {
		try {
			URL url=new URL(strUrl);
			URLConnection connection=url.openConnection(); 
			
			InputStream is = null;
			try {
				is = connection.getInputStream();
			} catch (SocketException e) {
				return null;
			}
			int nRead = 0;
	        int nSize = 8192;
	        int nRes = 0;
	        BufferedInputStream buffer = new BufferedInputStream(is, nSize);
			// 读取数据; 
			byte[] data = new byte[nSize];
			nRes = buffer.read(data, 0, nSize);
	        while (nRes != -1) {
	            nRead += nRes;
	            // The array grows only when it is full, from 8192 to 12288 and then by 4096 each
	            // time. Without this step the next read would request zero bytes and the loop
	            // would never end.
	            if (nRead >= nSize) {
	                nSize += 4096;
	                byte[] dataT = new byte[nSize];
	    			java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(dataT);
	                buf.put(data, 0, nRead);
	                data = dataT;
	            }
				nRes = buffer.read(data, nRead, nSize-nRead);
	        }
	        is.close();
	        buffer.close();

			String str = new String(data, 0, nRead, "UTF-8");
			return str.trim();
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Only a CDMA phone can be located by this provider; see getLocation.
	 */
	@Override
	public boolean getStatus() {
		return telManager != null
				&& telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
	}

	/**
	 * Called once the Locationer has stopped polling: drops the phone service and the last fix,
	 * after which getLocation returns null.
	 */
	@Override
	public void onDestroy() {
		telManager = null;
		lastLocation = null;
		mContext = null;
	}
}
