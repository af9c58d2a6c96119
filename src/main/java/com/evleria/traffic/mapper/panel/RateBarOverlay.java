/*
 * Draws a map overlay near the top-right corner. When the map mode is not 3 it draws a two-tone
 * scale bar with a rounded distance label; in mode 3 it draws a compass direction label taken from
 * the map rotation. draw picks one of the two only while m_bDrawRate is set. Both drawings share
 * the m_iRatePosX/m_iRatePosY position, which setRatePos and setRateY can change.
 */
package com.evleria.traffic.mapper.panel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evleria.maplet.HelloMap;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.Overlay;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.route.GisToolSet;

public class RateBarOverlay extends Overlay {
	private int    m_iRatePosX = 8;							//标尺位置  
	private int    m_iRatePosY = 160;
	
	private boolean m_bDrawRate = true;
	
	private static int MAPCOORFACTORX = 4;
	
	/**
	   * 构造函数	
	   */
	 public RateBarOverlay(ApplicationEx app){
		 toNORHeight = app.getResources().getDrawable(
 				R.drawable.mapdir).getIntrinsicHeight();
		 // The default Y is half the mapdir drawable's height plus 10; setRateY(0) later restores
		 // this same value.
		 m_iRatePosY = toNORHeight/2 + 10;
	 }
	
	 /**
	  * 画标尺
	  */
	 @Override 
	 public synchronized boolean draw(Canvas g, 
			 				          HelloMap mapView, 
			 				          boolean shadow, 
			 				          long when) {
		 if(m_bDrawRate){
			 if(3 != mapView.getMapMode()){
				 drawRateBar(g,mapView,shadow,when);
			 }else{
				 drawRouteDir(g,mapView,shadow,when);
			 }
		 }

		 return false;
	 }
	 
	 private void drawRateBar(Canvas g, 
			               HelloMap mapView,
			               boolean shadow,
			               long when) {
		 int dist = 0;
		 int distpow = 1;
		 int dist1st = 0;
		 int desdist = 0;
		 int orgWidth = 60;
		 StringBuffer sb = new StringBuffer();
		 
		 MapCoordinate startpoint = new MapCoordinate();
		 MapCoordinate endpoint = new MapCoordinate();
		 Paint  m_Paint = new Paint();
		 
		 mapView.MapGetCenter(startpoint);
		 // The end point lies east of the centre by zoom value times 4 times 60 map units; the
		 // zoom value is cast to int before multiplying, so its fraction is dropped.
		 endpoint.x = startpoint.x + (int)mapView.getController().getZoomVal()*MAPCOORFACTORX*orgWidth;
		 endpoint.y = startpoint.y;
		 dist = GisToolSet.GetLonLatDist(startpoint, endpoint);
		 
		 // 取距离的首位数字，并按位数取整
		 desdist = dist;
		 // Keeps the leading digit and a power of ten. For dist 3456 the loop ends with dist1st 3
		 // and distpow 10000, so desdist becomes 3*10000/10 = 3000.
		 while(desdist > 0){
			 dist1st = desdist;
			 desdist /= 10;
			 distpow *= 10;
		 }
		 desdist = ((dist1st)*distpow)/10;

		 int HeightOffset = 6;
		 // Half the pixel width that the rounded distance covers, scaled from the 60-pixel span:
		 // 3000*60/3456 = 52, then /2 gives 26.
		 int WidthOffset = (desdist * orgWidth)/dist/ 2;
		 
		 // The full bar, two halves wide, ends m_iRatePosX pixels from the view's right edge.
		 int StartX = mapView.getWidth() - WidthOffset*2 - m_iRatePosX;
		 int StartY = m_iRatePosY;
	     
	     m_Paint.setColor(Color.rgb(64, 64, 64));
	     m_Paint.setStyle(Paint.Style.FILL);
	     g.drawRect(StartX,StartY,StartX+WidthOffset,StartY+HeightOffset,m_Paint);
	     m_Paint.setColor(Color.rgb(200, 200, 200));
	     g.drawRect(StartX+WidthOffset,StartY,StartX+WidthOffset+WidthOffset,StartY+HeightOffset,m_Paint);
		    
	     m_Paint.setColor(Color.rgb(64, 64, 64));
		 m_Paint.setStyle(Paint.Style.STROKE);
	     // A dark outline drawn over both filled halves frames the whole bar.
	     g.drawRect(StartX,StartY,StartX+WidthOffset*2,StartY+HeightOffset,m_Paint);
	     
	     // 500 gives "500m"; 3000 gives "3km". Integer division drops any remainder.
	     if(desdist < 1000){
	        sb.append(desdist);
	        sb.append("m");
	     }
	     else if (desdist >= 1000){
			 sb.append(desdist/1000);
			 sb.append("km");
	     }
			
	     m_Paint.setColor(Color.rgb(128, 128, 128));
	     
	     String text = sb.toString();   
	     m_Paint.setTextSize(12);
	     Rect bounds = new Rect();  
	     // Only the first character is measured; its height sets the label's vertical offset.
	     m_Paint.getTextBounds(text, 0, 1, bounds);  
	     int m_iFontSizeH = bounds.height();
	     // The label is placed around the bar's midpoint, allowing 5 pixels per character, with
	     // the baseline above the bar.
	     g.drawText(text, StartX + WidthOffset - text.length() *5, StartY - m_iFontSizeH+5, m_Paint);
	   	
	 }
  
	 private void drawRouteDir(Canvas g, 
             				   HelloMap mapview,
             				   boolean shadow,
             				   long when) {
		 
		 Paint paint = new Paint();
		 paint.setAntiAlias(true);
		 paint.setStrokeWidth(6);
		 paint.setTextSize(64);
		 int bColor = Color.rgb(64, 64, 64);
		 int tColor = Color.rgb(255, 255, 255);
		 int StartX = 0;
		 int StartY = 0;
		 int i = 0;
		 
		 String routedir = getRouteDir(mapview.getRotateAngle());
		 if(routedir != null){
			 int textlength = (int)paint.measureText(routedir);
			 // This is an average character width; each character is then drawn at that fixed
			 // spacing.
			 int textWidth = textlength/routedir.length();
			 StartX = mapview.getWidth() - textlength - m_iRatePosX;
			 StartY = m_iRatePosY;
	            
			 paint.setStyle(Paint.Style.STROKE);
			 paint.setColor(bColor);
	            
			 // The dark stroke pass goes first so that the white fill pass below covers its
			 // inside, leaving an outlined label.
			 for(i = 0; i < routedir.length(); i++){
				 g.drawText(routedir, i, i + 1, StartX + i*textWidth, StartY, paint);		
			 }
	            
	        paint.setStyle(Paint.Style.FILL);
	        paint.setColor(tColor);
	        
	        for(i = 0; i < routedir.length(); i++){
				 g.drawText(routedir, i, i + 1, StartX + i*textWidth, StartY, paint);		
			 }
		 }       
	 }
	 
	 private String getRouteDir(int mapRotAngle){
		 String routedir = null;
		 // Angles outside -360..360 return null, and then nothing is drawn.
		 if(mapRotAngle <= 360 && mapRotAngle >= -360){
			 String[] mapDir = {"N","NE","E","SE","S","SW","W","NW"};
			 // For -100, (260)%360 = 260; 260/45 = 5 and the remainder 35 > 22 rounds up to 6,
			 // which gives "W".
			 int npos = (Math.abs(mapRotAngle+360)) % 360;
			 int inmap = npos/45;
			 inmap = (npos % 45)> 22 ? (inmap+1):inmap;				 
			 // For 340, the remainder 25 rounds 7 up to 8, and %8 wraps it back to "N".
			 routedir = mapDir[inmap % 8];	 
		 }
		 return routedir;
	 }
	
	 /**
	  * 标尺、东北西南
	  */
	 public void enableDrawRate(boolean flag){
		 // Turns off the scale bar and the direction label together.
		 m_bDrawRate = flag;
	 }
	 
	 /**
	  * 标尺位置
	  */
	 public void setRatePos(int x,int y){
		 m_iRatePosX = x;
		 m_iRatePosY = y;
	 }

	 /**
	  * 标尺Y位置
	  */
	 private int toNORHeight;
	 public void setRateY(int y) {
		// y = 0 restores the default; any other value is an offset below the full drawable height.
		if(y==0){
			m_iRatePosY = toNORHeight/2 + 10;
		}else{
			m_iRatePosY = toNORHeight + y;
		}
	}
}
