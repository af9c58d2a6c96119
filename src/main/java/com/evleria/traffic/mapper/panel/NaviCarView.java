/*
 * Draws the navigation car icon at the location the application reports during navigation, rotated
 * by the car's heading relative to the map. onDraw runs only when the application's GPS icon state
 * is the navigation state. It reads the bound location and angle, checks that the point is on
 * screen, converts it to screen coordinates and draws the cached bitmap centred on it. onDraw and
 * setPosition are synchronized on this view, so positions are not changed in the middle of a draw.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.evleria.m3d.M3DSurface;
import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.mapex.ScrCoordinate;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;

import javax.microedition.khronos.opengles.GL10;

/**
 * 根据GPS定位绘制导航汽车图标
 */
public class NaviCarView  extends View implements M3DSurface.M3DLayer{
	
    private ApplicationEx mApplication;
    private HelloMap mapview;
    private Bitmap m_bmCompass =null;     // 标识定位点位图
    private int lon = 0;
    private int lat = 0;
    /**
     * Car heading in degrees, read from the application's bind angle on each draw.
     */
    private int angle = 0;

    public NaviCarView(Context context) {
        super(context);
        mApplication = (ApplicationEx) context.getApplicationContext();
        mapview = ((ApplicationEx) (context.getApplicationContext())).getMapAct().getMap();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (ApplicationEx.GPSICONSTAT_NAV == mApplication.getGPSIconState()) {  // 导航过程中
            MapCoordinate bindloc = mApplication.getBindLocation();
            if (bindloc != null) {
                lon = bindloc.x;
                lat = bindloc.y;
                // Coordinates below 10000 on either axis are treated as not yet valid, and nothing
                // is drawn.
                if (lon < 10000 || lat < 10000 ) {
                    return ;
                }
                angle = mApplication.getBindAngle();
                if (isLocationOnScreen(new MapCoordinate(lon, lat), mapview)) {
                    ScrCoordinate point = new ScrCoordinate();
                    mapview.LonLat2Screen(new MapCoordinate(lon, lat), point);
                    // The bitmap is decoded on the first draw and reused after that.
                    if(m_bmCompass == null){
                    	m_bmCompass = BitmapFactory.decodeResource(mApplication.getResources(), R.drawable.da_ic_my_location);
                    }
                    canvas.save();
                    Paint paint = new Paint();
                    int nAngle = mapview.getRotateAngle();
                    // Rotation about the car's screen point is 360 + heading - map rotation: a
                    // heading of 90 on a map rotated by 30 gives 420, which is the same as 60
                    // degrees.
                    canvas.rotate( 360 + angle - nAngle, point.x, point.y);
                    canvas.drawBitmap(m_bmCompass, point.x - m_bmCompass.getWidth()/2, 
                    		point.y - m_bmCompass.getHeight()/2, paint);
                    canvas.restore();
                }
            }
        }

    }

    /*
     * 判断当前位置是否在可见区域？
     */
    private synchronized boolean isLocationOnScreen(MapCoordinate location, HelloMap mapView) {
        boolean update = false;
        // Returns false while the map load state is 0; otherwise it checks the converted point
        // against the map view's bounds.
        if (mapView.MapGetLoadState() != 0) {
            ScrCoordinate tempPoint = new ScrCoordinate();
            mapView.LonLat2Screen(location, tempPoint);
            Rect screen = new Rect();
            screen.set(0, 0, mapView.getWidth(), mapView.getHeight());
            update = screen.contains(tempPoint.x, tempPoint.y);
        }
        return update;
    }

    public void onResume() {
   }


   public void onPause() {
   }
   
   /**
    * Stores a position and angle, but onDraw replaces lon, lat and angle with the bound location
    * before using them.
    */
   synchronized public void setPosition(int lon, int lat, int height, int angle){
	   this.lon = lon;
	   this.lat = lat;
	   this.angle = angle;
   }

	@Override
	public void beforeRender(GL10 gl) {
		
	}


	@Override
	public void onRemoveFromSurface() {
		
	}


	@Override
	public void onRender(GL10 gl, int pass) {
		
	}


	@Override
	public void onRenderReady(GL10 gl) {
		
	}


	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
   }
}
