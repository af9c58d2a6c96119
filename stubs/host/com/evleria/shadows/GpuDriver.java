/*
 * Part of the stand-in for the device's GPU: Robolectric's GLSurfaceView never gets a surface,
 * so its GL thread never calls the renderer. frame(root) calls the renderers of the
 * GLSurfaceViews in a view tree on the calling (main) thread as a GL thread would: surface
 * created once, surface changed with the view's size whenever that changes, then one frame.
 * picture(view, canvas) gives what such a surface shows, for the device's display.
 */
package com.evleria.shadows;

import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.khronos.opengles.GL10;

public class GpuDriver {

	/** Per view: {created 0/1, width, height} last given to its renderer. */
	private static final Map<GLSurfaceView, int[]> state = new WeakHashMap<GLSurfaceView, int[]>();

	/** A GL that does nothing: the engines draw natively, the Java only reads pixels for snapshots. */
	private static final GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, new InvocationHandler() {
				// Every call is dropped, and reads give 0, false or null, so glGetError always
				// reports no error and glReadPixels leaves its buffer as it was; a real GL carries
				// them out.
				public Object invoke(Object proxy, Method m, Object[] args) {
					if (m.getName().equals("hashCode"))
						return System.identityHashCode(proxy);
					if (m.getName().equals("equals"))
						return proxy == args[0];
					if (m.getName().equals("toString"))
						return "GpuDriver.GL10";
					Class<?> r = m.getReturnType();
					if (r == boolean.class)
						return false;
					if (r == int.class)
						return 0;
					if (r == float.class)
						return 0f;
					return null;
				}
			});

	private GpuDriver() {
	}

	/**
	 * Runs one frame on every shown GLSurfaceView with a size under root; returns how many were
	 * driven.
	 */
	public static int frame(View root) {
		if (root == null || root.getVisibility() != View.VISIBLE)
			return 0;
		int n = 0;
		if (root instanceof GLSurfaceView) {
			if (drive((GLSurfaceView)root))
				n++;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)root;
			for (int i = 0; i < g.getChildCount(); i++)
				n += frame(g.getChildAt(i));
		}
		return n;
	}

	/**
	 * What v shows on the screen once its renderer has had a frame: the picture the native
	 * engine stand-in drew (ShadowM3DEngine.picture), from c's origin at the view's size; false,
	 * drawing nothing, before.
	 */
	public static boolean picture(GLSurfaceView v, Canvas c) {
		int[] s = state.get(v);
		if (s == null || s[0] == 0)
			return false;
		c.save();
		c.clipRect(0, 0, v.getWidth(), v.getHeight());
		ShadowM3DEngine.picture(c);
		c.restore();
		return true;
	}

	/** The renderer given to setRenderer: a Renderer field of the view's class or a superclass. */
	static GLSurfaceView.Renderer rendererOf(GLSurfaceView v) {
		for (Class<?> c = v.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (GLSurfaceView.Renderer.class.isAssignableFrom(f.getType())) {
					try {
						f.setAccessible(true);
						Object r = f.get(v);
						if (r != null)
							return (GLSurfaceView.Renderer)r;
					} catch (Exception e) {
					}
				}
			}
		}
		return null;
	}

	private static boolean drive(GLSurfaceView v) {
		int w = v.getWidth();
		int h = v.getHeight();
		if (w <= 0 || h <= 0)
			return false;
		GLSurfaceView.Renderer r = rendererOf(v);
		if (r == null)
			return false;
		int[] s = state.get(v);
		if (s == null) {
			s = new int[3];
			state.put(v, s);
		}
		if (s[0] == 0) {
			s[0] = 1;
			// The EGLConfig passed is null; a GL thread passes the config it chose.
			r.onSurfaceCreated(gl, null);
		}
		if (s[1] != w || s[2] != h) {
			s[1] = w;
			s[2] = h;
			r.onSurfaceChanged(gl, w, h);
		}
		// A frame comes on every call whatever the render mode; a GL thread in
		// RENDERMODE_WHEN_DIRTY draws only after requestRender.
		r.onDrawFrame(gl);
		return true;
	}
}
