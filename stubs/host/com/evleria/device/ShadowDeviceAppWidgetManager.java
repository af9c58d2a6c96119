/*
 * Part of the stand-in device: the home screen's widget host. Robolectric's AppWidgetManager
 * keeps the widgets per instance and drops updates addressed by provider; here every instance
 * updates the host's widgets (the instance the device added them through), by id or by provider.
 */
package com.evleria.device;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowDeviceAppWidgetManager extends ShadowAppWidgetManager {

	/** The instance the device adds widgets through; null until the first widget. */
	static ShadowDeviceAppWidgetManager host;

	private ShadowDeviceAppWidgetManager host() {
		// Before the device adds a widget, host is null, so each instance answers from its own
		// widgets; on a phone every AppWidgetManager sees the same widgets.
		return host != null ? host : this;
	}

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		ShadowDeviceAppWidgetManager h = host();
		for (int id : h.getOwnIds(provider))
			h.updateOwn(id, views);
	}

	/** Robolectric's update of several ids comes here for each one. */
	@Override
	@Implementation
	protected void updateAppWidget(int appWidgetId, RemoteViews views) {
		host().updateOwn(appWidgetId, views);
	}

	@Override
	@Implementation
	protected int[] getAppWidgetIds(ComponentName provider) {
		return host().getOwnIds(provider);
	}

	private void updateOwn(int appWidgetId, RemoteViews views) {
		super.updateAppWidget(appWidgetId, views);
	}

	private int[] getOwnIds(ComponentName provider) {
		return super.getAppWidgetIds(provider);
	}
}
