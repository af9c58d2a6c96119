/*
 * Part of the stand-in device: runs the app's services as the system would. A start, stop, bind
 * or unbind (from ShadowDeviceContextImpl, on any thread) is queued and carried out on the main
 * thread by run(): one instance a service, created on its first start or bind, onStartCommand
 * for each start, onBind once, onServiceConnected for each binding; a service ends when it is
 * neither started (stopService, stopSelf) nor bound.
 */
package com.evleria.device;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one set of services for the process in static state: startedNames changes at once on the
 * caller's thread, so start and stop answer from it at that moment, while running, the controllers
 * and the service callbacks change only when run() drains the queue on the main thread; a start
 * followed by a stop before run() still creates, starts and destroys the service.
 */
class DeviceServices {

	/** A running service. */
	static class Running {
		ServiceController<? extends Service> ctl;
		ComponentName name;
		boolean started;
		int lastStartId;
		boolean onBindCalled;
		IBinder binder;
		final List<ServiceConnection> conns = new ArrayList<ServiceConnection>();
	}

	private static final List<Runnable> queue = new ArrayList<Runnable>();
	/** By class name, in creation order. Touched on the main thread only. */
	private static final Map<String, Running> running = new LinkedHashMap<String, Running>();
	/** Every binding not yet unbound: connection to service class name. */
	private static final Map<ServiceConnection, String> bindings = new HashMap<ServiceConnection, String>();
	/** Class names of the services started and not stopped, as the callers see it. */
	private static final List<String> startedNames = new ArrayList<String>();

	private DeviceServices() {
	}

	/** The app's service an intent names, or null (no such service in the app). */
	static ComponentName resolve(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			if (ri != null && ri.serviceInfo != null)
				cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		// Only the app's own services run: a start of another app's service returns null and a
		// bind returns false, where Android would start or bind it.
		if (cn == null || !cn.getPackageName().equals(app.getPackageName()))
			return null;
		return cn;
	}

	static ComponentName start(final Intent intent) {
		final ComponentName cn = resolve(intent);
		if (cn == null) {
			DeviceScreen.note("service outside the app not started: " + intent);
			return null;
		}
		if (!hasClass(cn))
			return null;
		final Intent copy = new Intent(intent);
		synchronized (queue) {
			if (!startedNames.contains(cn.getClassName()))
				startedNames.add(cn.getClassName());
			enqueue(new Runnable() {
				public void run() {
					Running r = running(cn, copy);
					if (r == null)
						return;
					r.started = true;
					r.lastStartId++;
					r.ctl.withIntent(copy).startCommand(0, r.lastStartId);
				}
			});
		}
		return cn;
	}

	static boolean stop(Intent intent) {
		final ComponentName cn = resolve(intent);
		if (cn == null)
			return false;
		synchronized (queue) {
			if (!startedNames.remove(cn.getClassName()))
				return false;
			enqueue(new Runnable() {
				public void run() {
					Running r = running.get(cn.getClassName());
					if (r != null) {
						r.started = false;
						endIfUnused(r);
					}
				}
			});
		}
		return true;
	}

	static boolean bind(final Intent intent, final ServiceConnection conn) {
		final ComponentName cn = resolve(intent);
		if (cn == null || !hasClass(cn))
			return false;
		final Intent copy = new Intent(intent);
		synchronized (queue) {
			bindings.put(conn, cn.getClassName());
			enqueue(new Runnable() {
				public void run() {
					Running r = running(cn, copy);
					if (r == null)
						return;
					// onBind runs once whatever the intent, and after the last unbind a later bind
					// calls onBind again, whatever onUnbind returned, with no onRebind call here;
					// Android calls onBind once per distinct intent and onRebind after an onUnbind
					// that returned true.
					if (!r.onBindCalled) {
						r.onBindCalled = true;
						r.binder = r.ctl.get().onBind(copy);
					}
					r.conns.add(conn);
					if (r.binder != null)
						conn.onServiceConnected(r.name, r.binder);
					else
						conn.onNullBinding(r.name);
				}
			});
		}
		return true;
	}

	static void unbind(final ServiceConnection conn) {
		synchronized (queue) {
			final String name = bindings.remove(conn);
			if (name == null)
				throw new IllegalArgumentException("Service not registered: " + conn);
			enqueue(new Runnable() {
				public void run() {
					Running r = running.get(name);
					if (r != null && r.conns.remove(conn) && r.conns.isEmpty()) {
						r.ctl.get().onUnbind(r.ctl.getIntent());
						r.onBindCalled = false;
						r.binder = null;
						endIfUnused(r);
					}
				}
			});
		}
	}

	private static boolean hasClass(ComponentName cn) {
		try {
			Class.forName(cn.getClassName(), false, DeviceServices.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException e) {
			DeviceScreen.note("no class for service " + cn.getClassName());
			return false;
		}
	}

	/** The running instance of a service, created if need be; null if it has no class. */
	private static Running running(ComponentName cn, Intent intent) {
		Running r = running.get(cn.getClassName());
		if (r != null)
			return r;
		Class<? extends Service> cls;
		try {
			cls = Class.forName(cn.getClassName(), true, DeviceServices.class.getClassLoader())
					.asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			DeviceScreen.note("no class for service " + cn.getClassName());
			return null;
		}
		r = new Running();
		r.name = cn;
		running.put(cn.getClassName(), r);
		r.ctl = Robolectric.buildService(cls, intent);
		clearStopSelf(Shadow.<ShadowService>extract(r.ctl.get()));
		r.ctl.create();
		return r;
	}

	/** What the shadow's stopSelf ids hold until a stopSelf(id) or stopSelfResult(id). */
	private static final int NO_ID = Integer.MIN_VALUE;

	private static void clearStopSelf(ShadowService s) {
		ReflectionHelpers.setField(s, "selfStopped", false);
		ReflectionHelpers.setField(s, "stopSelfId", NO_ID);
		ReflectionHelpers.setField(s, "stopSelfResultId", NO_ID);
	}

	private static void endIfUnused(Running r) {
		if (r.started || !r.conns.isEmpty())
			return;
		running.remove(r.name.getClassName());
		r.ctl.destroy();
	}

	/**
	 * Queues a start, stop, bind or unbind, and posts its carrying out to the main thread, so it
	 * comes in turn with the app's own messages, as the system's would.
	 */
	private static void enqueue(Runnable r) {
		queue.add(r);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				DeviceServices.run();
			}
		});
	}

	/** Carries out what is queued and the services' stopSelf; true if anything was done. */
	static boolean run() {
		boolean did = false;
		while (true) {
			Runnable next;
			synchronized (queue) {
				if (queue.isEmpty())
					break;
				next = queue.remove(0);
			}
			next.run();
			did = true;
		}
		for (Running r : new ArrayList<Running>(running.values())) {
			ShadowService s = Shadow.extract(r.ctl.get());
			if (!r.started || !s.isStoppedBySelf())
				continue;
			// stopSelf(id) stops only when id is the latest start, stopSelf() always.
			boolean stop = (s.getStopSelfId() == NO_ID && s.getStopSelfResultId() == NO_ID)
					|| s.getStopSelfId() == r.lastStartId || s.getStopSelfResultId() == r.lastStartId;
			clearStopSelf(s);
			if (stop) {
				synchronized (queue) {
					startedNames.remove(r.name.getClassName());
				}
				r.started = false;
				endIfUnused(r);
				did = true;
			}
		}
		return did;
	}

	/** The services running now. */
	static List<Service> services() {
		List<Service> list = new ArrayList<Service>();
		for (Running r : running.values())
			list.add(r.ctl.get());
		return list;
	}
}
