/*
 * Base for layers whose tile bitmap is filled on a background thread. onRender asks the engine
 * which tile is needed, writes it into todrawtile and wakes the thread. The thread copies lon, lat
 * and zoom, then has the subclass's getTile fill the shared buffer under the buffer's lock. On
 * success it reports the update to the engine and, on its next pass, requests a render. finalize
 * stops the thread and recycles the buffer.
 */
package com.evleria.m3d;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public abstract class MapTilesLayer implements M3DSurface.M3DLayer {
    protected Bitmap buffer;
    private boolean isRunning=false;
    private Object toDrawCond = new Object();
    /**
     * Layout is lon, lat, zoom; reads and writes lock on the array itself.
     */
    private int[] todrawtile = new int[3];
    private M3DSurface map3d;
    protected int layerid = -1;
    protected int imgWidth = 256, imgHeight = 256; 
    public MapTilesLayer(M3DSurface surf) {
    	map3d = surf;
    	// The thread starts before subclass constructors run, but it reads layerid and the buffer
    	// only after onRender wakes it.
    	bgDrawThread.start();
    }
    
    public abstract boolean getTile(int sizew, int sizeh, int cenlon, int cenlat, int zoom, int mapopt, Bitmap res);
    
    // Renders requested tiles into the buffer in the background and asks the surface to redraw
    private Thread bgDrawThread = new Thread() {
		@Override
		public void run() {
			boolean requestRender= false;
			isRunning = true;
			while (isRunning) {
				synchronized (toDrawCond) {
					// The render request from the previous pass is sent here, before waiting
					// again.
					if (requestRender) map3d.requestRender();
					requestRender = false;

					// Each wake-up draws only the latest coordinates; a notify sent while the
					// thread is outside wait is not queued.
					try { toDrawCond.wait(); } catch(Exception e) { }
				}
				if (!isRunning ) break;
				
				if(buffer != null )
				{
					int zoom = 0, lon=0, lat=0;
				    synchronized (todrawtile) {
				    	zoom = todrawtile[2];
				    	lon = todrawtile[0]; lat = todrawtile[1];
				    }
				    // A zero in any field means there is no tile to draw.
				    if ((lon!=0) && (lat!=0) && (zoom!=0) && (buffer!=null)) {
	    				synchronized(buffer) {
	    					if (getTile(imgWidth, imgHeight, lon, lat, zoom, 0, buffer)) {
	    						requestRender = true;
								M3DEngine.updateTilesLayerMap(layerid, lon, lat, zoom, 0);
	    					}
	    				}
	    			}
				}
			}
		}
	};
    
    public void finalize() {
    	// Clearing the flag before notify lets the woken thread leave at the check after wait.
    	isRunning = false;
    	synchronized (toDrawCond) {
    		toDrawCond.notify();
    	}
		if (buffer!=null) {
			synchronized (buffer) {
				buffer.recycle();
				buffer = null;
			}
		}
	}

    public void onRender(GL10 gl, int ret) {
    	int res = 0;
    	
        synchronized (todrawtile) {
        	// The engine fills todrawtile; a positive result means there is a tile to draw.
        	res = M3DEngine.getToDrawTile(layerid, todrawtile);
        }
        if (res>0) {
	        synchronized (toDrawCond) {
	        	toDrawCond.notify();
	        }
        }
    }
}
