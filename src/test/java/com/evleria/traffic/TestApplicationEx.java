package com.evleria.traffic;

import java.lang.reflect.Field;

import com.evleria.download.service.CheckUpdateManager;

/**
 * The application under Robolectric, which creates a new Application for every test in one process:
 * CheckUpdateManager.init may run once a process, so its hold on the last test's application is
 * dropped first.
 */
public class TestApplicationEx extends ApplicationEx {

	@Override
	public void onCreate() {
		try {
			Field app = CheckUpdateManager.class.getDeclaredField("mApplication");
			app.setAccessible(true);
			app.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
