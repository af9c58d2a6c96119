/*
 * Tracks which city the map is centred on and keeps a CityConnector pointed at it. open() and
 * close() post delayed messages to a Handler that create or tear down the connector. Creating the
 * connector starts a background lookup that sends the map centre to an HTTP service and parses a
 * numeric city code from the reply. Map status events re-run that lookup after a 3 s quiet period,
 * but only once the centre has moved far enough. Status callbacks from the connector are passed on
 * to the map, to an optional update Handler, or to network diagnostic logging.
 */
package com.evleria.maplet.trafinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.MapLog;
import com.evleria.maplet.mapex.MapController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class TrafInfoMgr4 extends TrafInfoMgr implements CityConnector.TrafInfoStatListener,
        MapController.MapStatusListener{

    /**
     * Static, so Validator builds its logon URL from the same host; setBaseUrl replaces it for
     * every instance and ignores null or empty input.
     */
    public static String baseurl = "http://203.0.113.10:8080";
    public void setBaseUrl(String url) {
        if (url != null && url.length() != 0)
            baseurl = url;
    }

    /**
     * Zero means no city is known yet; a lookup result is adopted only when it is non-zero and
     * differs from this value.
     */
    private int curCityCode = 0;
    private HelloMap map = null;
    /**
     * Stays 1 until the first lookup that returns a usable code; while it is 1, every lookup skips
     * the distance check.
     */
    private int flag = 1;
    /**
     * Reference centre for the distance test in onChangeCurCityCode; it is seeded in the
     * constructor and replaced only when a move passes the threshold.
     */
    private MapCoordinate curCoor = new MapCoordinate();

    private CityConnector server;
    private Handler updateHandler;
  
    /**
     * Runs on the thread that creates this object, so init and clean run there, while case 10
     * moves the blocking HTTP lookup onto a fresh thread.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 8:
                init();
                break;
            case 9:
                clean();
                break;
            case 10:
                new Thread(chkCityCodeThread).start();
                break;
            }
        }
    };

    public TrafInfoMgr4(HelloMap _map , String trafinfodatadir) {
        map = _map;
        // Subscribes to map status events, which drive the repeated lookups in onMapStatusChanged.
        map.getController().registerStatusListener(this, 5);
        map.MapGetCenter(curCoor);
    }
    
    public void setServerAddr(String addr, int port) {
    }

    private String citycodeurl = "http://citycode.example/car";
    public void setCityCodeBaseUrl(String url) {
        if (url != null && url.length() != 0)
            citycodeurl = url;
    }
    
    public int getCityCode(){
        return curCityCode;
    }

    /**
     * Blocks for up to 15 s to connect and up to 15 s per read; returns 0 on any exception, on a
     * non-200 status or on a body that does not parse, and callers treat 0 as no result.
     */
    private int getCurCityCode(){
        HttpClient httpclient=null;
        InputStream is=null;
        HttpResponse response=null;  
        MapCoordinate coor=new MapCoordinate();
        int max_size = 0;
        byte[] buffer = new byte[1024];
        int ret=0;
        try{
            map.MapGetCenter(coor);  
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout( httpParameters,timeoutConnection );
            int timeoutSocket = 15000;
            HttpConnectionParams.setSoTimeout( httpParameters,timeoutSocket );       
            httpclient=new DefaultHttpClient(httpParameters); 
            String urlAddr = citycodeurl + "/cityadm.cgi" + "?lon=" + coor.x + "&lat=" 
                    + coor.y + "&level=2&datacode=1002";
            HttpGet httpget=new HttpGet(urlAddr);
            MapLog.AddTrafFlowLog(urlAddr);
            response=httpclient.execute(httpget);
            MapLog.AddTrafFlowLog("getCurCityCode response " + response.getStatusLine().getStatusCode());
            if(response!=null&&200==response.getStatusLine().getStatusCode()){
                is=response.getEntity().getContent();
                int read_cnt = is.read(buffer, 0, 1024);
                // Reads until the stream ends or 1024 bytes are held, so a longer body is cut at
                // 1024 bytes before it is parsed.
                while(-1 != read_cnt && max_size < 1024){
                    max_size += read_cnt;
                    read_cnt = is.read(buffer, max_size, 1024 - max_size);
                }
                MapLog.AddTrafFlowLog("TrafInfoMgr4 getCurCityCode size:" + max_size + "B");
                is.close(); 
                is=null;
                String tmp =new String(buffer, 0, max_size , "UTF-8");
                // The body must be a decimal integer, with surrounding whitespace allowed;
                // anything else throws NumberFormatException, which is caught below and leaves ret
                // at 0.
                ret = Integer.parseInt(tmp.trim());
                MapLog.AddTrafFlowLog("getCurCityCode citycode " + ret);
                // These prefixes are reduced to their province-level code
                if (ret/10000 == 11 || ret/10000 == 12 || ret/10000 == 31 || ret/10000 == 50)
                    return (ret/10000)*10000;
            }
        }catch(Exception ex){
            MapLog.AddTrafFlowLog("getCurCityCode Exception " + ex.getMessage());
            MapLog.AddExceptionLog(ex);
        }
        finally{
            if(is!=null)
                try{is.close();}catch(Exception e){}     
        }
        return ret;
    }

    // Stores the new centre and returns true once the map has moved far enough
    private boolean onChangeCurCityCode(MapCoordinate coor){
        double dx,dy;
        map.MapGetCenter(coor);
        // Dividing by 40000 and comparing with 20 means the centre must move more than 800000
        // coordinate units in straight-line distance. For example, a move of 900000 in x alone
        // gives dx 22.5 and passes, while a move of 600000 gives 15 and does not. The coor
        // argument is overwritten with the current centre.
        dx = (curCoor.x - coor.x)/40000;
        dy = (curCoor.y - coor.y)/40000;
        if(Math.sqrt(dx*dx + dy*dy) <= 20)
            return false;
        curCoor.x = coor.x;
        curCoor.y = coor.y;
        return true;
    }
    
    /**
     * Started only through message 10; any exception is swallowed by the outer catch, so the
     * thread ends quietly.
     */
    private Runnable chkCityCodeThread = new Runnable() {
        @Override
        public void run() {
            if(map == null)
                return;
            int citycode = 0;
            MapCoordinate coor = new MapCoordinate();
            try {
                // The first lookup runs regardless of how far the map has moved
                if(flag == 1)
                {
                    citycode = getCurCityCode();
                    if (curCityCode != citycode && citycode != 0){
                        server.setCityNum(citycode);
                        curCityCode = citycode;
                        // flag advances only after a usable code arrives, so repeated failures
                        // keep re-running the first-lookup branch on every trigger without the
                        // distance check.
                        flag++;
                    }
                }
                else
                {
                    // After the first lookup, small moves skip the network call entirely.
                    if (!onChangeCurCityCode(coor))
                        return;
                    citycode = getCurCityCode();
                    if (curCityCode != citycode && citycode != 0){
                        curCityCode = citycode;
                        server.setCityNum(citycode);
                    }    
                }
            } catch (Exception ex) {
            }
        }
    };
    
    /**
     * Replaces any running connector with a new one that reports back through
     * onTrafInfoStatChanged. It resets the city state so that the next non-zero result is always
     * adopted, then queues message 10 to start the first lookup.
     */
    private void init() {
        if (server != null)
            server.stop();

        server = new CityConnector(TrafInfoMgr4.this);
        flag = 1;
        curCityCode = 0;
        messageHandler.sendEmptyMessage(1);
        messageHandler.sendEmptyMessage(10);
    }

    /**
     * Setting the connector to null also makes onMapStatusChanged ignore map events until open()
     * takes effect again.
     */
    private void clean() {
        if (server != null)
            server.stop();
        server = null;
        curCityCode = 0;
        messageHandler.sendEmptyMessage(2);
    }

    /**
     * Removing both pending messages first means that, within any 1.5 s window, only the last
     * open() or close() call takes effect.
     */
    public void open() {
        messageHandler.removeMessages(8);
        messageHandler.removeMessages(9);
        messageHandler.sendEmptyMessageDelayed(8, 1500);
    }

    public void close() {
        messageHandler.removeMessages(8);
        messageHandler.removeMessages(9);
        messageHandler.sendEmptyMessageDelayed(9, 1500);
    }

    public int getLinkTrafStat(int mapid, int linkid, int dir) {
        return 0;
    }

    public void updateTrafInfo() {
        if (server != null)
            server.updateTrafInfo();
    }

    /**
     * Stat 5 refreshes the map and sends an empty message to the optional update Handler. Stat 7
     * logs connectivity diagnostics.
     */
    public void onTrafInfoStatChanged(CityConnector conn, int stat) {
        switch (stat) {
            case 5: 
                map.onTrafInfoUpdated();
                if (updateHandler != null)
                    updateHandler.sendEmptyMessage(0);
                break;

            case 4: 
                messageHandler.sendEmptyMessage(5);
                break;
            
            case 7:
                MapLog.AddTrafFlowLog("TrafInfoMgr4 TRAF_STAT_CHECKNETWORK.");
                ConnectivityManager connectivity = (ConnectivityManager)map.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
                if(connectivity==null){  
                    MapLog.AddTrafFlowLog("TrafInfoMgr4 \u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528  ConnectivityManager = null");
                }else{  
                    NetworkInfo[] info=connectivity.getAllNetworkInfo();
                    if(info!=null){ 
                        // Each connected network triggers a separate blocking HTTP request to a
                        // public site, and its response code and content length are logged; other
                        // networks only have their state logged.
                        for(int i=0;i<info.length;i++){  
                            if(info[i].getState()==NetworkInfo.State.CONNECTED){  
                                MapLog.AddTrafFlowLog("TrafInfoMgr4 " + "\u7f51\u7edc " + i + ":" + "state CONNECTED | Type:"+info[i].getType() + " | TypeName:"+info[i].getTypeName());
                                try{
                                    URL url = new URL("http://www.baidu.com/");
                                    HttpURLConnection httpconn = (HttpURLConnection)url.openConnection();
                                    int insize = httpconn.getContentLength();
                                    int respCode = httpconn.getResponseCode();
                                    // A network is logged as reachable only when the status is 200
                                    // and the Content-Length is known and positive.
                                    if (insize > 0 && 200 == respCode){
                                        MapLog.AddTrafFlowLog("TrafInfoMgr4 \u5f53\u524d\u7f51\u7edc\u7545\u901a  " + i + ": insize:" + insize + " | respCode:" + respCode);
                                    }else{
                                        MapLog.AddTrafFlowLog("TrafInfoMgr4 \u5f53\u524d\u7f51\u7edc\u4e0d\u7545\u901a  " + i + ": insize:" + insize + " | respCode:" + respCode);
                                    }
                                    httpconn.disconnect();
                                }catch(Exception ex){
                                    MapLog.AddTrafFlowLog(ex.getMessage());
                                    MapLog.AddExceptionLog(ex);
                                }
                            }else{  
                                MapLog.AddTrafFlowLog("TrafInfoMgr4 " + i + ": " + "State:"+info[i].getState() + " | Type:"+info[i].getType() + " | TypeName:"+info[i].getTypeName());
                            }  
                        }  
                    }else{
                        MapLog.AddTrafFlowLog("TrafInfoMgr4 NetworkInfo[] = null");
                    }
                }  
                break;
        }
    }

    /**
     * This Handler receives an empty message with what 0 each time stat 5 is reported.
     */
    public void setUpdateHandler(Handler handler) {
        updateHandler = handler;
    }

    @Override
    public int getTrafImage(int sizew, int sizeh, int cenlon, int cenlat,
            int zoom, int angle, Bitmap res) {
        return 0;
    }

    @Override
    public void onResume() {
        if (server != null)
            server.resume();
    }

    @Override
    public void onPause() {
        if (server != null)
            server.pause();
    }

    @Override
    public void onMapStatusChanged(int stat, int param) {
        // Events are ignored while no connector exists, that is, before open() has taken effect or
        // after close().
        if(server==null)
            return;
        if(stat==1){
            // Removing the pending message restarts the 3 s delay, so a run of status 1 events
            // triggers a single lookup 3 s after the last one.
            messageHandler.removeMessages(10);
            messageHandler.sendEmptyMessageDelayed(10, 3000);
        }
    }
}
