/*
 * Background tiles layer, id 0, that creates an RGB_565 buffer and registers it with the engine.
 * Its getTile draws nothing but reports success, so after each woken request the base thread still
 * reports the tile updated and asks for a render.
 */
package com.evleria.m3d;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public class MapBGLayer extends MapTilesLayer {
	boolean bNightMode;
	int  m_iMapOpt = 1+8;
	public MapBGLayer(M3DSurface surf) {
        super(surf);
        layerid = 0;
        bNightMode = false;
    }

	/**
	 * Creates and registers the buffer only the first time.
	 */
	public void beforeRender(GL10 gl) {
		if(buffer==null) {
			buffer = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.RGB_565);
			M3DEngine.setTilesLayerMap(layerid, buffer, imgWidth, imgHeight);
		}
    }

	/**
	 * Registers again on each call, even when the buffer already exists.
	 */
	public void onRenderReady(GL10 gl) {
        if (buffer==null) buffer = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.RGB_565);
        
        M3DEngine.setTilesLayerMap(layerid, buffer, imgWidth, imgHeight);
	}

	public void onRemoveFromSurface() {
		
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
	}
	
	/**
	 * Acts only on a real change, adding 64 to the option sum for night and resetting the layer.
	 */
	public void setNightMode(boolean flag)
	{
		if(bNightMode!=flag)
		{
			bNightMode = flag;
			if( bNightMode )
				m_iMapOpt = 1+8+64;
			else m_iMapOpt = 1+8;
			M3DEngine.resetTilesLayer(layerid);
		}
	}

	@Override
	public boolean getTile(int sizew, int sizeh, int cenlon, int cenlat,
			int zoom, int mapopt, Bitmap res) {
		return true;
	}
	
}
