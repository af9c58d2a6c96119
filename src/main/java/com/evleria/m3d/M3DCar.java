/*
 * Loads a 3D model's bytes from a raw resource and registers them with the native engine as a
 * model whose position and heading follow setPosition. The buffer is read at construction and
 * released after the first addModel. The engine id, where 0 means not added, decides whether
 * setPosition reaches the engine and whether the render callbacks add, replace or remove the
 * model.
 */
package com.evleria.m3d;

import android.content.Context;

import com.evleria.maplet.HelloMap;
import com.evleria.maplet.mapex.MapController;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class M3DCar implements M3DSurface.M3DLayer{
	/**
	 * Shared by every instance and incremented before each addModel, so each model added in this
	 * process gets a new id argument.
	 */
	private static int startID = 0x10000 ;
	private int id ;
	private int m3dPosx = 0;
	private int m3dPosy = 0;
	private int m3dPosz = 0;
	private int m3dRotz = 0;
	private int scale ;
	private byte[] totBuffer;
	private int totSize ;
	private int resid;
	private MapController m_MapCtrl;

	private Context context;
	public M3DCar(Context context,HelloMap map, int resid) {
		id = 0;
		scale = 0x10000;
		totBuffer = null;
		totSize = 0;
		this.resid = resid;
		this.context = context;
		loadData();
		m_MapCtrl = map.getController();
	}

	public M3DCar(Context context,HelloMap map, int resid, int scale) {
		this(context,map, resid);
		this.scale = scale;
	}

	public void setPosition(int x, int y, int z, int angle){
		m3dPosx = x;
		m3dPosy =  y;
		// The height is kept only while the controller's DAngle is at most 30; above that the
		// model is placed at height 0.
		if (m_MapCtrl.getDAngle() <= 30f) {
			m3dPosz =  z;
		} else {
			m3dPosz = 0;
		}
		m3dRotz = angle;
		if (id != 0) {
			M3DEngine.updateModelXY(id, m3dPosx, m3dPosy, (short)m3dPosz, (short)m3dRotz);
		}
	}

	private void loadData() {
		if (totBuffer == null) {
			DataInputStream dis = new DataInputStream(context.getResources().openRawResource(resid));
			int curTotSize = 0x10000;
			totBuffer = new byte[curTotSize];
			byte[] buffer = new byte[0x400];
			try {
				while (true) {
					int size = dis.read(buffer);
					if (size < 0 ) {
						break;
					}
					if (totSize + size > curTotSize) {
						// Grows to 1.5 times the needed size; for example, with 65536 bytes held
						// and a 1024-byte read, the capacity becomes 66560 * 3 / 2 = 99840.
						curTotSize = (totSize + size) * 3 / 2;
						byte[] newTotBuffer = new byte[curTotSize];
						System.arraycopy(totBuffer, 0, newTotBuffer, 0, totSize);
						totBuffer = newTotBuffer;
					}
					System.arraycopy(buffer, 0, totBuffer, totSize, size);
					totSize += size;
				}
				dis.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {}

	@Override
	public void onRenderReady(GL10 gl) {
		loadData();
		// 更新渲染ID
		if (id != 0) {
			M3DEngine.removeObj(id);
		}
		id = 0;
		startID++;
		id = M3DEngine.addModel(m3dPosx, m3dPosy, (short)m3dPosz, (short)m3dRotz, scale, startID, totBuffer, totSize);
		// The buffer is released once it has been passed to addModel; loadData only rereads the
		// resource when the buffer is null.
		totBuffer = null;
		totSize = 0;
	}

	@Override
	public void beforeRender(GL10 gl) {
		if (id == 0) {
			// 尚未添加模型时用新ID添加
			startID++;
			id = M3DEngine.addModel(m3dPosx, m3dPosy, (short)m3dPosz, (short)m3dRotz, scale, startID, totBuffer, totSize);
			totBuffer = null;
			totSize = 0;
		}
	}

	@Override
	public void onRender(GL10 gl, int ret) {
	}

	@Override
	public void onRemoveFromSurface() {
		if (id != 0) {
			M3DEngine.removeObj(id);
		}
		id = 0;
	}
}
