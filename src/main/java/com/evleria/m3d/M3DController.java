/*
 * Holds the camera bend angle between an adjustable lower limit and 90 degrees, derives the eye
 * and look vectors from it and the window height, pushes the angle to M3DEngine and notifies
 * registered listeners. setAngle, lookDownUp and setDAngleLowLimit all clamp before recomputing.
 * Until onSizeChanged supplies a height, each recomputation yields all-zero vectors.
 */
package com.evleria.m3d;

import java.util.ArrayList;
import java.util.List;

public class M3DController {
	List<AngleListener> lisList = new ArrayList<AngleListener>();
	private int m_iWindowH;
	private int m_iLowBendAngleLimit = 50;
	private float m_iBendAngle = 90.0f;
	float ex = 0;
	float ey = -86.6f;
	float ez = 50;
	float lx = 0;
	float ly = 86.6f;
	float lz = -50;
	
	public float getAngle(){
		return m_iBendAngle;
	}
	
	public void registerAngleListener(AngleListener lis){
		if( ! lisList.contains(lis)){
			lisList.add(lis);
		}
	}
	
	public void unRegisterAngleListener(AngleListener lis){
		lisList.remove(lis);
	}
	
	/**
	 * Limits outside 50..90 are ignored. Listeners are notified even when the angle does not
	 * change.
	 */
	public void setDAngleLowLimit(int angle){
		if (angle<50 || angle>90) {
			return;
		}
		m_iLowBendAngleLimit = angle;
		if(m_iBendAngle<m_iLowBendAngleLimit){
			m_iBendAngle = angle;
		}
		ajustEyeLook();
		for(AngleListener lis : lisList){
			lis.onAngleChanged((int)m_iBendAngle);
		}
	}
	
	public void setAngle(int angle)
	{
		if (angle<m_iLowBendAngleLimit) {
			 angle = m_iLowBendAngleLimit;
		}
		if (angle>90) {
			angle = 90;
		}
		// The comparison is made after truncation, so if lookDownUp left the angle at 60.5,
		// setAngle(60) does nothing.
		if (angle != (int)m_iBendAngle) {
			m_iBendAngle = angle;
			ajustEyeLook();
			for(AngleListener lis : lisList){
				lis.onAngleChanged((int)m_iBendAngle);
			}
		}
	}
	
	public boolean lookDownUp(float step) {
		boolean ret = true;
		if(0== step){
			return ret;
		}
		// Returns false only when the angle is already at a bound and is pushed further. Otherwise
		// it clamps: for example, 88 + 5 gives 90 and the method returns true.
		if (m_iBendAngle >= 90f && step>0) {
			ret = false;
		}else if(m_iBendAngle<=m_iLowBendAngleLimit && step<0){
			ret = false;
		}else{
			m_iBendAngle += step;
			if (m_iBendAngle >= 90f) {
				m_iBendAngle = 90f;
			}
			if (m_iBendAngle <= m_iLowBendAngleLimit) {
				m_iBendAngle = m_iLowBendAngleLimit;
			}
			ajustEyeLook();
			for(AngleListener lis : lisList){
				lis.onAngleChanged((int)m_iBendAngle);
			}
		}
		return ret;
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {		
		if (w != oldw || h != oldh) {
			m_iWindowH = h;
			ajustEyeLook();
		}
	}

	private void ajustEyeLook(){
	
		ex = 0;
		// At 90 degrees cos is 0 and sin is 1, so with height 800 ey = 0, ez = 800/16.2 + 800/32
		// (about 74.4), ly = 0 and lz = -50 - 25 = -75.
		ey = (float)-Math.cos( (double)m_iBendAngle * Math.PI / 180.0) * (float)m_iWindowH / 16.0f
		+ (1 - (float)Math.sin((double)m_iBendAngle * Math.PI / 180.0)) * (float)m_iWindowH / 28.0f;
		ez = (float)Math.sin( (double)m_iBendAngle * Math.PI / 180.0) * (float)m_iWindowH / 16.2f
		+ (1 - (float)Math.cos((double)m_iBendAngle * Math.PI / 180.0)) * (float)m_iWindowH / 32.0f;
		lx = 0;
		ly = (float)Math.cos( (double)m_iBendAngle * Math.PI / 180.0) * (float)m_iWindowH / 16.0f;
		lz = -(float)Math.sin((double)m_iBendAngle * Math.PI / 180.0) * (float)m_iWindowH / 16.0f 
			- (1  - (float)Math.cos((double)m_iBendAngle * Math.PI / 180.0)) * (float)m_iWindowH / 32.0f;
		M3DEngine.setLookAngle((int)m_iBendAngle);
	}
	
	public void setMapMode(int mapmode) {
		// Any mode other than normal forces the angle to 90 degrees without notifying listeners.
		if (M3DEngine.MAP_MODE_NORMAL != mapmode) {
			m_iBendAngle = 90.0f;
			ajustEyeLook();
		}
	}

	public interface AngleListener{
		public void onAngleChanged(int angle);
	}

}
