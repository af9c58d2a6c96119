/*
 * Obtains a numeric logon ID from the traffic platform at TrafInfoMgr4.baseurl and caches it in a
 * static field shared by all callers. getValidateID returns the cached value when it is non-zero;
 * otherwise it makes a blocking HTTP request and parses the ID from the binary reply. A failed
 * request leaves the value at 0, so the next call tries again, and resetValidateID clears the
 * cache to force a fresh logon.
 */
package com.evleria.maplet.trafinfo;

import com.evleria.maplet.MapLog;
import com.evleria.tools.ByteBuffer;
import com.evleria.tools.ByteOrder;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Validator {
    private static long validateid = 0;
    public static void resetValidateID(){
        validateid = 0;
    }
    public static long getValidateID(){
        if(0!=validateid)
            return validateid;
        HttpURLConnection urlConn=null;
        DataInputStream dis = null;
        try {
            String url = TrafInfoMgr4.baseurl + "/trafficplat/logonservice?" +
            "provider=PROVIDER_ID&userid=USER_ID&sid=SERVICE_ID&pwd=PASSWORD";
            URL sURL = new URL(url);
            // Log the endpoint without the credentials
            MapLog.AddTrafFlowLog(TrafInfoMgr4.baseurl + "/trafficplat/logonservice");
            urlConn = (HttpURLConnection)sURL.openConnection();
            int insize = urlConn.getContentLength();
            int respCode = urlConn.getResponseCode();
            MapLog.AddTrafFlowLog("getValidateID response " + respCode + " datasize: " + insize + "b");
            // The body is read only when the status is 200 and the Content-Length is positive,
            // into an array of exactly that length; readFully throws if the stream ends early, and
            // the catch then leaves the cached value unchanged.
            if (insize > 0 && 200 == respCode) {
                dis = new DataInputStream(urlConn.getInputStream());
                byte[] buffer = new byte[insize];
                dis.readFully(buffer);
                dis.close();
                ByteBuffer bb = ByteBuffer.wrap(buffer);
                bb.order(ByteOrder.BIG_ENDIAN);
                // The reply has two skipped bytes, an error byte and a message-type byte, then an
                // 8-byte big-endian ID at offsets 4 to 11; the two single bytes are read only to
                // move past them.
                bb.skip(2);      
                byte errcode = bb.get();  
                byte msgType = bb.get(); 
                validateid = bb.getLong();
            }   
        }catch (Exception ex) {
            MapLog.AddTrafFlowLog("getValidateID Exception " + ex.getMessage());
        }
        return validateid;
    }
}
