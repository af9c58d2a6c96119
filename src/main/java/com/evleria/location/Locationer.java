/*
 * Wraps one LocationProvider in a background polling thread and relays its fixes to a list of
 * listeners on the thread that built the object. The thread sleeps while no listener is
 * registered, and polls every getTime2Wait milliseconds once requestLocationUpdates wakes it.
 * removeUpdates pauses it again when the list empties. Each non-null fix is stored with its time
 * and delivered through the handler, and onDestroy ends the thread after one last poll.
 */
package com.evleria.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class Locationer
{
    /**
     * Poll interval in ms: 0 pauses the thread, a positive value polls at that rate, and -1 asks
     * the thread to end.
     */
    private int mTime2Wait = 0;
    /**
     * Wall-clock time of the last non-null fix, used by requestLocationUpdates to replay fixes up
     * to 60 s old.
     */
    private long locTime = 0;
    private Location curLocation = null;
    //provider
    private LocationProvider mLocationProvider = null;
    //data
    private List<LocationListener>  lisList = new ArrayList<LocationListener>();
    //handler
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case 0://onLocationChanged
                synchronized(lisList)
                {
                    // A copy is iterated, so a listener that adds or removes itself during the
                    // callback does not disturb the loop.
                    for(LocationListener lps: new ArrayList<LocationListener>(lisList))
                    {
                        lps.onLocationChanged(curLocation);
                    }
                }
                break;
            // Sent after the thread's last poll, so the provider is destroyed only once
            // getLocation is no longer running.
            case -1://onDestroy
                if (mLocationProvider != null)
                    mLocationProvider.onDestroy();
                break;
            default:
                break;
            }
        }
    };
    
    private Object downloadLock = new Object();
    //polling thread
    private Thread locationThread = new Thread(){
        @Override
        public void run(){
            // mTime2Wait drives the loop. A positive value waits that many ms and then polls. Zero
            // waits until notified and skips polling. A negative value, set by onDestroy, polls once
            // more, ends the thread and destroys the provider on the handler thread.
            while(true){
                synchronized(downloadLock){
                  try{
                     if (mTime2Wait > 0)
                         downloadLock.wait(mTime2Wait);
                     else
                         downloadLock.wait();
                  }
                  catch(Exception e){ }
                }
                if(mTime2Wait != 0){
                    curLocation = mLocationProvider.getLocation();
                    if(curLocation != null){
                        locTime = System.currentTimeMillis();
                        handler.sendEmptyMessage(0);
                    }
                    if (mTime2Wait < 0){
                        handler.sendEmptyMessage(-1);
                        break;
                    }
                }
            }
        }
    };
    public Locationer(LocationProvider prov)
    {
        mLocationProvider = prov;
        // The thread starts with mTime2Wait at 0, so it waits without polling until
        // requestLocationUpdates sets an interval.
        locationThread.start();
    }
    //destructor
    public void onDestroy()
    {
        // Setting -1 before notifying means the woken thread polls once more and then exits.
        mTime2Wait = -1;
        synchronized(downloadLock){
            downloadLock.notify();
        }
    }
    
    public void requestLocationUpdates(LocationListener lis)
    {
        //add the listener to the listChain
        synchronized(lisList){
            if (!lisList.contains(lis)) {
                lisList.add(lis);
                // New listeners learn the provider name at once; a LocationController records it
                // in its providerList.
                lis.onProviderEnabled(mLocationProvider.getName());
            }
        }
        // Only a paused thread is given an interval, so later registrations neither reset a
        // running interval nor undo onDestroy.
        if (!lisList.isEmpty() && mTime2Wait == 0)
        {
            mTime2Wait = mLocationProvider.getTime2Wait();
                synchronized(downloadLock){
                    downloadLock.notify();
                }
        }
        // Any caller, new or repeated, gets the last fix straight away when it is under 60 s old.
        if(curLocation != null && System.currentTimeMillis() - locTime < 60000)
        {
            lis.onLocationChanged(curLocation);
        }
    }
    
    public void removeUpdates(LocationListener lis)
    {
        synchronized(lisList){
            lisList.remove(lis);
            // Called even when the listener was not in the list.
            lis.onProviderDisabled(mLocationProvider.getName());
        }
        if(lisList.isEmpty() && mTime2Wait >= 0)
        {
            // pause the polling thread, unless onDestroy has asked it to end
            mTime2Wait = 0;
            synchronized(downloadLock){
                downloadLock.notify();
            }
        }
    }
    
    /*
     * the location source polled by a Locationer
     */
    public interface LocationProvider{
        String getName();
        public boolean        getStatus();
        public Location   getLocation();
        public int getTime2Wait();
        void onDestroy();
    }
    
    public static class UnsurpportedProviderException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }
}
