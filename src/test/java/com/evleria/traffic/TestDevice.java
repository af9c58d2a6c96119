/*
 * Helpers shared by the tests for the device side of things: permissions, the stub server's state,
 * finding views, clicking preferences, and advancing the main looper. All waiting goes through
 * step, which pairs looper time with a short real sleep. Worker threads, such as network clients,
 * only progress in real time, while handlers only run when the looper is advanced.
 */
package com.evleria.traffic;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evleria.stub.StubServer;
import com.evleria.traffic.service.TIService;

/** What the tests do to the device alike: permissions, the stub server, running the main looper. */
public final class TestDevice {

	private TestDevice() {
	}

	/** Grants the application READ_PHONE_STATE, which the app reads the IMSI with, and the others given. */
	public static void grant(String... more) {
		// READ_PHONE_STATE is always granted; any further permissions are granted only when given.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		if (more.length > 0)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(more);
	}

	/** Gives the stub server an empty state directory of its own (it keeps registrations, reports... there). */
	public static void freshStubState() {
		try {
			System.setProperty("stub.state", Files.createTempDirectory("stub-state").toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Starts the stub server on a fresh state directory; StubServer.stop() ends it. */
	public static void startStubServer() {
		freshStubState();
		StubServer.start();
	}

	/** The first view of the class in the tree under v (v itself first), or null. */
	public static <T extends View> T find(Class<T> cls, View v) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(cls, ((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Runs what is due on the main looper now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper on for at least ms of its clock and ms of real time, so worker threads progress too. */
	public static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The loop ends only when both the looper time and the wall clock have passed ms. For ms
		// 1500, thirty 50 ms steps reach 1500 ms on the looper but take only about 600 ms of real
		// sleep, so stepping continues until the full 1.5 s of real time has passed.
		for (long idled = 0; idled < ms || System.currentTimeMillis() < end; idled += 50)
			step(50);
	}

	/** Runs the main looper, with real pauses for worker threads, until condition holds; fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 20, condition);
	}

	public static void waitFor(String what, int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			// The deadline is wall-clock seconds. Each round also advances the looper by 100 ms,
			// so handler delays longer than the deadline still come due.
			step(100);
		}
	}

	/**
	 * Runs the main looper in 500 ms steps, handing the TIService starts the app makes to service
	 * (starts[0] counts their start ids), until condition holds; fails after tries steps.
	 */
	public static void waitFor(String what, int tries, TIService service, int[] starts, BooleanSupplier condition) {
		for (int i = 0; i < tries; i++) {
			Intent started;
			// Drains every queued started-service intent. Only TIService starts are handed on,
			// each with the next start id from starts[0], and any other intent is just removed
			// from the queue.
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (TIService.class.getName().equals(started.getComponent().getClassName()))
					service.onStartCommand(started, 0, ++starts[0]);
			}
			step(500);
			if (condition.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Clicks the row of the preference with that key in a PreferenceActivity's list. */
	public static void click(PreferenceActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are matched by identity against the preference that the key finds. A key with
			// no row fails the test instead of returning quietly.
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	private static void step(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			// The 20 ms real sleep gives worker threads time to run; an interrupt turns into a
			// test failure.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
