/*
 * Wraps the connectivity, telephony and content-resolver services of one context to read and
 * change the device's mobile data setup. changeApnType is the main flow. It reads the preferred
 * APN, and if that APN's user does not start with the requested type, it looks up a matching
 * carrier row for the SIM's MCC and MNC. It then writes that row's id as the preferred APN and
 * requests the network feature. Other methods report network type, data state and connectivity,
 * switch Wi-Fi, and enable mobile data through non-public telephony methods via reflection.
 */
package com.evleria.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class ApnHelper 
{
    /**
     * Candidate APNs are searched in the carrier table. The preferapn view holds the row the
     * system currently prefers, and setDefaultApn writes to it.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    /**
     * Matched case-insensitively in changeApnType; any value other than CTWAP selects the ctnet
     * user name.
     */
    public static final String CTWAP = "ctwap";
    public static final String CTNET = "ctnet";
    
    public static final String OPENWIFI = "open";
    public static final String CLOSEWIFI = "close";
    public Context m_Context = null;
    private ContentResolver m_contentResolver = null;
    private ConnectivityManager m_ConnectivityManager = null;
    private TelephonyManager m_telephonyManager = null;
    
    public  ApnHelper(Context context)
    {      
        m_Context = context;
        if(m_Context != null)
        {
            m_contentResolver = m_Context.getContentResolver();
            m_ConnectivityManager = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
            m_telephonyManager = (TelephonyManager)m_Context.getSystemService(Context.TELEPHONY_SERVICE);
        }
    }
    
    /**
     * The first three digits of the SIM operator string are the MCC and the rest are the MNC, so
     * "12345" splits into "123" and "45". Strings shorter than three characters make substring
     * throw, which is why changeApnType checks the length first.
     */
    private String getMCC()
    {
        TelephonyManager tm = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);  
        String mcc = tm.getSimOperator().substring(0,3); 
        return mcc;
    }
    
    private String getMNC()
    {
        TelephonyManager tm = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);  
        String numeric = tm.getSimOperator();
        String mnc = numeric.substring(3,numeric.length());
        return mnc;
    }
    
    private String getSimOperator()
    {
        TelephonyManager tm = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);
        String UimOperator = tm.getSimOperator();
        return UimOperator;
    }
    
    /**
     * Maps only the first matching row to an ApnInfo, or returns null when no row matches. The
     * finally block closes the cursor on every path.
     */
    private ApnInfo selectApnInfo(String whereQuery,String[] whereParams)
    {
        Cursor cursor = null; 
        ApnInfo apnInfo = null;
        try
        {
            cursor = m_contentResolver.query(CONTENT_URI, null, whereQuery, whereParams, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {                   
                    apnInfo = new ApnInfo();
                    // _id is read as a string and parsed, so a non-numeric value throws
                    // NumberFormatException out of this method.
                    apnInfo.setId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id"))));
                    apnInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                    apnInfo.setUser(cursor.getString(cursor.getColumnIndex("user")));
                    apnInfo.setApn(cursor.getString(cursor.getColumnIndex("apn")));
                    apnInfo.setProxy(cursor.getString(cursor.getColumnIndex("proxy")));
                    apnInfo.setPort(cursor.getString(cursor.getColumnIndex("port")));
                    apnInfo.setMcc(cursor.getString(cursor.getColumnIndex("mcc")));
                    apnInfo.setMnc(cursor.getString(cursor.getColumnIndex("mnc")));
                    apnInfo.setNumeric(cursor.getString(cursor.getColumnIndex("numeric")));                           
            } 
        } finally {
            if (cursor != null) {
                cursor.close();
            }       
        }
        return apnInfo;
    }
    
    /**
     * Writes the id into apn_id of the preferred row, then queries that view filtered by _id.
     * Success only means the query returned a cursor, even an empty one; any exception gives
     * false.
     */
    private boolean setDefaultApn(int id)
    {
        boolean res = false;
        try 
        {
            ContentValues values = new ContentValues();
            values.put("apn_id", id);
            m_contentResolver.update(PREFERRED_APN_URI, values, null, null);

            Cursor c = m_contentResolver.query(PREFERRED_APN_URI, new String[] { "name", "apn" },
                    "_id=" + id, null, null);
            if (c != null) {
                res = true;
                c.close();
            }
        } catch (Exception e) {}
        return res;
    }
    
    /**
     * apnType must not be null. If the current preferred APN's lowercased user already starts with
     * apnType, nothing is changed and true is returned. For example, asking for "ctnet" while the
     * user starts with "ctwap" triggers the lookup and switch.
     */
    public boolean changeApnType(String apnType) {
        String user = "";
        boolean result = true;
        if(apnType.equalsIgnoreCase(CTWAP))
        {
            user = "ctwap@mycdma.cn";
        }else
        {
            user = "ctnet@mycdma.cn";
        }
            
        ApnInfo apnInfo = getDefaultAPN();
        if (apnInfo == null 
                || apnInfo.getUser() == null
                || !apnInfo.getUser().toLowerCase().startsWith(apnType)) {

            String simOperator = getSimOperator();
            if (simOperator == null || simOperator.length() < 3) {
                return false;
            }
            // A row qualifies only if mcc, mnc, numeric and the lowercased user all match and its
            // current column is non-null.
            String whereQuery = "mcc=? and mnc=? and numeric=? and lower(user) =? and  current is not null";
            String[] whereParames = new String[] { getMCC(), getMNC(), simOperator, user};
            ApnInfo apn = selectApnInfo(whereQuery,whereParames);
            if(apn == null)
            {
                return false;
            }
            if (setDefaultApn(apn.getId())) {
                // The feature request's return value is not checked, so true is returned once the
                // preferred APN was written.
                m_ConnectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, apnType);
            }else
            {
                result = false;
            }
        } 
        return result;
    }
    
    /**
     * Returns the ConnectivityManager type constant of the active network, or -1 when there is no
     * manager or no active network.
     */
    public int getNetWorkType()
    {
        int netType = -1;
        if(m_ConnectivityManager != null)
        {
            NetworkInfo networkInfo = m_ConnectivityManager.getActiveNetworkInfo();
            if(networkInfo != null)
            {
                netType = networkInfo.getType();
            }
        }
        return netType;
    }
    

    public ApnInfo getDefaultAPN()
    {
        ApnInfo apnInfo = null;   
        Cursor cursor = null; 
        if(m_contentResolver != null)
        {
            // Only the first row of the preferred view is read. The result is null when the
            // resolver is missing, the query returns null or the view is empty, and the cursor is
            // closed on both branches.
            cursor = m_contentResolver.query(PREFERRED_APN_URI, null , null, null,null); 
            if(cursor != null)
            {
                cursor.moveToFirst();
                if(cursor.isAfterLast())
                {
                    cursor.close();
                }else
                {
                    apnInfo = new ApnInfo();                   
                    apnInfo.setId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id"))));
                    apnInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
                    apnInfo.setUser(cursor.getString(cursor.getColumnIndex("user")));
                    apnInfo.setApn(cursor.getString(cursor.getColumnIndex("apn")));
                    apnInfo.setProxy(cursor.getString(cursor.getColumnIndex("proxy")));
                    apnInfo.setPort(cursor.getString(cursor.getColumnIndex("port")));
                    apnInfo.setMcc(cursor.getString(cursor.getColumnIndex("mcc")));
                    apnInfo.setMnc(cursor.getString(cursor.getColumnIndex("mnc")));
                    apnInfo.setNumeric(cursor.getString(cursor.getColumnIndex("numeric")));  
                    cursor.close();            
                }
            }           
        }
        return apnInfo;
    }
    
    /**
     * Acts only from a settled state: it enables only from DISABLED and disables only from
     * ENABLED, leaving transitional and unknown states alone. It always returns true, whatever
     * setWifiEnabled reports.
     */
    public boolean changeWiFiStatus(boolean status)
    {
        WifiManager wiFiManager = (WifiManager)m_Context.getSystemService(Context.WIFI_SERVICE);
        if(status)
        {
            switch (wiFiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLED:  
                wiFiManager.setWifiEnabled(true);  
                break;  
            case WifiManager.WIFI_STATE_DISABLING:  
                break;  
            case WifiManager.WIFI_STATE_ENABLED:  
                break;  
            case WifiManager.WIFI_STATE_ENABLING:  
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:  
                break; 
            }
        }
        else
        {
            switch (wiFiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLED:  
                break;  
            case WifiManager.WIFI_STATE_DISABLING:  
                break;  
            case WifiManager.WIFI_STATE_ENABLED:  
                wiFiManager.setWifiEnabled(false);  
                break;  
            case WifiManager.WIFI_STATE_ENABLING:  
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:  
                break; 
            }
            
        }
        return true;
    }
    
    public int getDataState()
    {
        // The result is -1 without a telephony manager, otherwise one of TelephonyManager's data
        // state constants.
        return m_telephonyManager == null 
                ? -1 : m_telephonyManager.getDataState();
    }
    
    public void startNetwork(int netWorkType)
    {
        if(m_Context != null)
        {
            ConnectivityManager cm = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);    
            // Requests the "*" feature on the given network type; nothing happens when the context
            // is null.
            cm.startUsingNetworkFeature(netWorkType, "*");       
        }
    }
    
    @SuppressWarnings("rawtypes")
    public void connectNetwork() 
    {    
        if(m_Context != null)
        {
            final TelephonyManager telephonyManager = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);      
            
            try {  
                 
                final Class<?> telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());  
                final Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");  
           
                // setAccessible is required because the looked-up methods are not public; without
                // it invoke throws and the catch ends the attempt.
                getITelephonyMethod.setAccessible(true);  
                final Object ITelephonyStub = getITelephonyMethod.invoke(telephonyManager);  
                final Class<?> ITelephonyClass = Class.forName(ITelephonyStub.getClass().getName());  
                Method dataConnSwitchmethod = null;  
                dataConnSwitchmethod = ITelephonyClass.getDeclaredMethod("enableDataConnectivity");  
              
                dataConnSwitchmethod.setAccessible(true);  
                dataConnSwitchmethod.invoke(ITelephonyStub);  
           
 
            } catch (Exception e) {   
             
            }  
        }
    }  
    
    public boolean isConnectInternet()
    {
        boolean isConnect = false;
        if(m_ConnectivityManager != null)
        {
            NetworkInfo networkInfo = m_ConnectivityManager.getActiveNetworkInfo();
            if(networkInfo != null)
            {
                // Uses isAvailable, which is not the same test as isConnected. The result is false
                // when there is no manager or no active network.
                isConnect = networkInfo.isAvailable();
            }
        }
        return isConnect;
    }
}
