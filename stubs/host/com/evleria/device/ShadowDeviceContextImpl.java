/*
 * Part of the stand-in device: the system's service manager. Robolectric only records the
 * services an app starts or binds; this shadow of ContextImpl hands starts, stops, binds and
 * unbinds to DeviceServices, which runs the app's services as the system would (one instance
 * a service, created on the first start or bind). A receiver registered here gets the context
 * it was registered through as onReceive's context (the outer context, an Activity for an
 * activity's own ContextImpl), as on a phone; Robolectric hands it the ContextImpl. The sticky
 * intent a new registration gets comes through the main thread after the call, as on a phone.
 */
package com.evleria.device;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.ForType;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContextImpl extends ShadowContextImpl {

	@Override
	@Implementation
	protected ComponentName startService(Intent service) {
		return DeviceServices.start(service);
	}

	@Override
	@Implementation
	protected ComponentName startForegroundService(Intent service) {
		// Handled as a plain start: no startForeground call is awaited, whereas Android stops the
		// app if the started service does not make one in time.
		return DeviceServices.start(service);
	}

	@Override
	@Implementation
	protected boolean stopService(Intent name) {
		return DeviceServices.stop(name);
	}

	@Override
	@Implementation
	protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
		// flags goes unused, so every bind reaches DeviceServices alike; on Android, a bind
		// without BIND_AUTO_CREATE does not create a service that is not running.
		return DeviceServices.bind(service, conn);
	}

	@Override
	@Implementation
	protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
		// The executor and flags go unused; Android runs conn's callbacks on the executor.
		return DeviceServices.bind(service, conn);
	}

	@Override
	@Implementation
	protected void unbindService(ServiceConnection conn) {
		DeviceServices.unbind(conn);
	}

	@RealObject
	private Context impl;
	/** Each receiver registered here and what Robolectric holds in its place. */
	private final Map<BroadcastReceiver, BroadcastReceiver> receivers = new IdentityHashMap<BroadcastReceiver, BroadcastReceiver>();

	@ForType(className = ShadowContextImpl.CLASS_NAME)
	interface ContextImplReflector {
		Context getOuterContext();
	}

	/** What Robolectric registers for r: r, called with this context's outer context. */
	private BroadcastReceiver outer(final BroadcastReceiver r) {
		if (r == null)
			return null;
		BroadcastReceiver w = receivers.get(r);
		if (w == null) {
			w = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, final Intent intent) {
					final Context outer = reflector(ContextImplReflector.class, impl).getOuterContext();
					// Robolectric hands a new registration its sticky intent within the call; a phone
					// through the main thread after it.
					if (!isInitialStickyBroadcast()) {
						r.onReceive(outer, intent);
						return;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							r.onReceive(outer, intent);
						}
					});
				}
			};
			receivers.put(r, w);
		}
		return w;
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return super.registerReceiver(outer(receiver), filter);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
		return super.registerReceiver(outer(receiver), filter, flags);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
			Handler scheduler) {
		return super.registerReceiver(outer(receiver), filter, permission, scheduler);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
			Handler scheduler, int flags) {
		return super.registerReceiver(outer(receiver), filter, permission, scheduler, flags);
	}

	@Override
	@Implementation
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		BroadcastReceiver w = receivers.remove(receiver);
		super.unregisterReceiver(w != null ? w : receiver);
	}
}
