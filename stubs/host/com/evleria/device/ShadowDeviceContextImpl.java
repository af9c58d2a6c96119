/*
 * Part of the stand-in device: the system's service manager. Robolectric only records the
 * services an app starts or binds; this shadow of ContextImpl hands starts, stops, binds and
 * unbinds to DeviceServices, which runs the app's services as the system would (one instance
 * a service, created on the first start or bind).
 */
package com.evleria.device;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.Executor;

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
		return DeviceServices.bind(service, conn);
	}

	@Override
	@Implementation
	protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
		return DeviceServices.bind(service, conn);
	}

	@Override
	@Implementation
	protected void unbindService(ServiceConnection conn) {
		DeviceServices.unbind(conn);
	}
}
