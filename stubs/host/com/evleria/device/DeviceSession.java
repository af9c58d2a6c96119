/*
 * The stand-in device: a phone running the app under Robolectric, driven by commands from
 * standard input (one a line; see Device). It gives the phone the IMSI of the system property
 * device.imsi (none without it) and a device id, and the app its storage at /data/data/PACKAGE,
 * before it creates the manifest's application; it grants the manifest's permissions, starts
 * the app from its launcher intent and follows each activity it starts (a stack: the new one
 * on top, finish() back to the one under it; launchMode singleTop/singleTask and CLEAR_TOP reuse
 * the one there), runs its services (DeviceServices), hosts its widget, gives it GPS fixes
 * (again each second of wait), touches, network changes (the connectivity broadcast, sticky from
 * the start), notification taps and traffic figures (ShadowDeviceTrafficStats), drives the map's
 * renderer for want of a GPU (com.evleria.shadows.GpuDriver, if there is one) and draws and
 * prints the screen after each command (DeviceScreen), with the map's state when it shows.
 * When no activity of the app is left, the home screen shows (with the widget, if added) and the
 * app's process goes on (services, receivers, threads); launch opens the app again from its icon.
 * The session ends on quit, at the end of the input, or when the app crashes (the crash is
 * handed to the app's uncaught-exception handler first, as on a phone).
 *
 * Not a test: Device.main runs it through JUnit, and its name keeps surefire off it.
 */
package com.evleria.device;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.TempDirectory;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * session() sets the phone's identity and storage before the first
 * RuntimeEnvironment.getApplication(), then boots and reads commands; each command is followed by
 * step (looper, services and activity stack settled, one GPU frame, settled again), draw and
 * print, and any of these that sees a crash ends the session through alive. The activity stack is
 * kept here rather than by Robolectric: follow turns the activities the app started or finished
 * into launch and end calls, which drive each ActivityController through its lifecycle and keep
 * Entry.state in step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.evleria.traffic.ApplicationEx.class, shadows = { ShadowDeviceContextImpl.class,
		ShadowDeviceAppWidgetManager.class, ShadowDeviceTelephonyManager.class, ShadowDeviceTrafficStats.class })
// The application is made in session(), once the phone is set up as it is before the app starts.
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceSession {

	static final String LAUNCHER = "com.evleria.traffic.Main";
	static final String WIDGET = "com.evleria.traffic.service.TIWidget";
	static final String MAP_VIEW = "com.evleria.maplet.HelloMap";
	static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	/** Coordinates of the app: 1/3,600,000 degree. */
	static final double UNITS_PER_DEGREE = 3600000.0;
	/** The phone's device id (an IMEI), with or without a SIM. */
	static final String DEVICE_ID = "860123456789014";
	/** What wait runs between two looks at the app. */
	static final long STEP_MS = 100;

	static final int STOPPED = 0, PAUSED = 1, RESUMED = 2;

	/** An activity of the stack. */
	static class Entry {
		final ActivityController<? extends Activity> ctl;
		/** The instance now (recreate() makes a new one in the same controller). */
		Activity act;
		int state = RESUMED;

		Entry(ActivityController<? extends Activity> ctl) {
			this.ctl = ctl;
			this.act = ctl.get();
		}
	}

	/** A mistake in a command; the app is not touched. */
	static class CommandError extends Exception {
		CommandError(String message) {
			super(message);
		}
	}

	/**
	 * The app's storage (shared preferences, databases, files) at /data/data/PACKAGE, made at start
	 * as at install and kept between starts, where Robolectric gives the app a temporary folder;
	 * the credential-protected folder is the same one, as on a phone.
	 */
	static class AppStorage extends TempDirectory {
		private Path data;

		AppStorage() {
			super("device");
		}

		@Override
		public Path createIfNotExists(String name) {
			if (name.endsWith("-dataDir"))
				data = Paths.get("/data/data", name.substring(0, name.length() - "-dataDir".length()));
			else if (!name.equals("userDataDir") || data == null)
				return super.createIfNotExists(name);
			data.toFile().mkdirs();
			return data;
		}
	}

	private PrintStream out;
	private Application app;
	private DeviceScreen screen;
	private final List<Entry> stack = new ArrayList<Entry>();
	private volatile Throwable crash;
	private volatile Thread crashThread;
	private Method gpuFrame;
	private int widgetId = -1;
	private boolean showWidget;
	/** The session's end (a crash) has been told. */
	private boolean over;
	/** Where the last gps command put the phone, LON LAT, or null. */
	private double[] fixAt;

	@Test
	public void session() throws Exception {
		out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		// What the app prints goes where a phone's log would, apart from the screen.
		System.setOut(System.err);
		// Before the application is created: the phone's identity and the app's storage.
		String imsi = System.getProperty("device.imsi");
		ShadowDeviceTelephonyManager.imsi = imsi == null || imsi.length() == 0 ? null : imsi;
		ShadowDeviceTelephonyManager.deviceId = DEVICE_ID;
		RuntimeEnvironment.setTempDirectory(new AppStorage());
		app = RuntimeEnvironment.getApplication();
		// Each activity its own ContextImpl, its outer context the activity, as on a phone.
		System.setProperty("robolectric.createActivityContexts", "true");
		watchCrashes();
		screen = new DeviceScreen(out, app);
		try {
			gpuFrame = Class.forName("com.evleria.shadows.GpuDriver", true, getClass().getClassLoader())
					.getMethod("frame", View.class);
		} catch (ClassNotFoundException e) {
			DeviceScreen.note("no GPU driver: the map's renderer is not run");
		}
		if (!boot())
			return;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			out.println("> " + line);
			if (line.equals("quit"))
				break;
			showWidget = false;
			try {
				command(line);
			} catch (CommandError e) {
				out.println("error: " + e.getMessage());
			} catch (Throwable t) {
				mainCrash(t);
			}
			if (!step() || !draw())
				return;
			if (top() == null)
				out.println("home screen");
			screen.print(windows());
			printMap();
			if (showWidget || top() == null)
				printWidget();
		}
	}

	// ---------------------------------------------------------------- start

	private boolean boot() throws Exception {
		PackageManager pm = app.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// Every requested permission is granted at once, dangerous ones included, where a phone
		// with runtime permissions asks the user for each while the app runs.
		if (pi.requestedPermissions != null)
			shadowOf(app).grantPermissions(pi.requestedPermissions);
		String imsi = ShadowDeviceTelephonyManager.imsi;
		// A card mounted at /sdcard, the host disk's room on every volume, Wi-Fi the network.
		new File("/sdcard").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File disk = new File("/");
		// StatFs takes int block counts, so each figure is capped at Integer.MAX_VALUE blocks and
		// a larger host disk reports less room than it has.
		ShadowStatFs.registerStats("/", (int)Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int)Math.min(Integer.MAX_VALUE, disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
				(int)Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		network("wifi");
		ShadowDeviceTrafficStats.count();
		LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		out.println("device: IMSI " + (imsi == null ? "none" : imsi) + ", device id " + DEVICE_ID + ", GPS "
				+ (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "on" : "off") + ", Wi-Fi, storage /sdcard");
		try {
			launch(launcherIntent());
		} catch (Throwable t) {
			mainCrash(t);
		}
		return step();
	}

	/** What the app's launcher icon starts. */
	private Intent launcherIntent() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null)
			launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app.getPackageName(), LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return launch;
	}

	private void watchCrashes() {
		final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				try {
					if (appHandler != null)
						appHandler.uncaughtException(t, e);
				} finally {
					if (crash == null) {
						crashThread = t;
						crash = e;
					}
				}
			}
		});
	}

	/** An exception out of the main thread: the app's handler sees it, as on a phone. */
	private void mainCrash(Throwable t) {
		// Unlike on a phone, the process is not killed once the handler returns: the crash is only
		// recorded, and alive ends the session at its next call.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
	}

	// ---------------------------------------------------------------- running

	/** Runs what is due on the main thread, services and activities, until nothing is left. */
	private boolean settle() {
		try {
			for (int i = 0; i < 1000; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				screen.watchMedia();
				boolean did = DeviceServices.run();
				did |= follow();
				if (!did)
					break;
			}
		} catch (Throwable t) {
			mainCrash(t);
		}
		return alive();
	}

	/** settle, one frame of the map, settle: what follows every command. */
	private boolean step() {
		if (!settle())
			return false;
		if (gpuFrame != null) {
			try {
				for (Entry e : new ArrayList<Entry>(stack)) {
					View d = e.act.getWindow().peekDecorView();
					if (e.state != STOPPED && d != null)
						gpuFrame.invoke(null, d);
				}
			} catch (java.lang.reflect.InvocationTargetException e) {
				mainCrash(e.getCause());
			} catch (Exception e) {
				mainCrash(e);
			}
		}
		return settle();
	}

	/** Lets time pass on the main looper, as much in real time for the other threads. */
	private boolean pass(long ms) {
		try {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		} catch (Throwable t) {
			mainCrash(t);
		}
		return alive();
	}

	/** Draws the screen (DeviceScreen.draw): what the app's drawing code throws is a crash. */
	private boolean draw() {
		try {
			boolean widget = widgetId >= 0 && (showWidget || top() == null);
			screen.draw(windows(), widget ? widgetHost().getViewFor(widgetId) : null);
		} catch (Throwable t) {
			mainCrash(t);
		}
		return alive();
	}

	private boolean alive() {
		// Said once: a wait cut short is followed by the step after its command.
		if (over)
			return false;
		if (crash != null) {
			over = true;
			screen.print(windows());
			boolean main = crashThread == Looper.getMainLooper().getThread();
			out.println("the app crashed in " + (main ? "the main thread" : "thread \"" + crashThread.getName() + "\""));
			// The app's part of the trace here, all of it on standard error.
			for (Throwable t = crash; t != null; t = t.getCause()) {
				out.println((t == crash ? "" : "Caused by: ") + t);
				for (StackTraceElement f : t.getStackTrace()) {
					if (f.getClassName().startsWith(getClass().getPackage().getName() + "."))
						break;
					out.println("\tat " + f);
				}
			}
			crash.printStackTrace();
			System.setProperty("device.crashed", "true");
			return false;
		}
		// No activity left: the home screen shows, the app's process (services, threads) goes on.
		return true;
	}

	// ---------------------------------------------------------------- activities

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Starts the activities asked for and ends the finished ones; true if any. */
	private boolean follow() throws Exception {
		boolean did = false;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			launch(next);
			did = true;
		}
		for (Entry e : stack) {
			if (e.ctl.get() != e.act) {
				e.act = e.ctl.get();
				did = true;
			}
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && (stack.get(i).act.isFinishing() || stack.get(i).act.isDestroyed())) {
				end(i);
				did = true;
			}
		}
		return did;
	}

	private void launch(Intent intent) throws Exception {
		PackageManager pm = app.getPackageManager();
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = pm.resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null)
				cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		// An activity of another app is not started and the app stays on top, where a phone would
		// open that app, a browser for a link for instance.
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			DeviceScreen.note("started outside the app: " + intent);
			return;
		}
		ActivityInfo ai;
		try {
			ai = pm.getActivityInfo(cn, 0);
		} catch (PackageManager.NameNotFoundException e) {
			DeviceScreen.note("not in the manifest, not started: " + cn.getClassName());
			return;
		}
		Class<? extends Activity> cls = Class.forName(cn.getClassName(), true, getClass().getClassLoader())
				.asSubclass(Activity.class);
		int flags = intent.getFlags();
		boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
				|| ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || ai.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
		// Any launch mode but standard counts as singleTop here, so singleTask and singleInstance
		// reuse the instance in this one stack and give it onNewIntent; a phone puts a
		// singleInstance activity, and may put a singleTask one, in a task of its own.
		boolean singleTop = ai.launchMode != ActivityInfo.LAUNCH_MULTIPLE || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		int at = -1;
		for (int i = 0; i < stack.size(); i++) {
			if (stack.get(i).act.getClass() == cls && !stack.get(i).act.isFinishing())
				at = i;
		}
		// With stack A B C and B started again with CLEAR_TOP: C is finished; if B is singleTop, C
		// ends and B gets the intent, else B is finished too and a new B goes on top, the old one
		// ended by the next follow.
		if (at >= 0 && (clearTop || (singleTop && at == stack.size() - 1))) {
			for (int i = stack.size() - 1; i > at; i--)
				stack.get(i).act.finish();
			if (singleTop) {
				// The one there gets the intent.
				while (stack.size() - 1 > at)
					end(stack.size() - 1);
				Entry e = stack.get(at);
				if (e.state == RESUMED) {
					e.ctl.pause();
					e.state = PAUSED;
				}
				e.ctl.newIntent(intent);
				bringUp(e);
				return;
			}
			// A standard one is made anew: the old one ends under the new one.
			stack.get(at).act.finish();
		}
		Entry cur = top();
		if (cur != null && cur.state == RESUMED) {
			cur.ctl.pause();
			cur.state = PAUSED;
		}
		Entry n = new Entry(Robolectric.buildActivity(cls, intent));
		stack.add(n);
		n.ctl.setup();
		if (!n.act.getWindow().isFloating()) {
			for (Entry e : stack) {
				if (e != n && e.state == PAUSED) {
					e.ctl.stop();
					e.state = STOPPED;
				}
			}
		}
	}

	/** Ends the activity at i; if it was on top, the one under it comes back first. */
	private void end(int i) {
		Entry e = stack.get(i);
		if (e.state == RESUMED) {
			e.ctl.pause();
			e.state = PAUSED;
		}
		stack.remove(i);
		Entry under = top();
		if (i == stack.size() && under != null && !under.act.isFinishing())
			bringUp(under);
		if (e.state == PAUSED)
			e.ctl.stop();
		e.ctl.destroy();
	}

	private void bringUp(Entry e) {
		if (e.state == STOPPED) {
			e.ctl.restart();
			e.state = PAUSED;
		}
		if (e.state == PAUSED) {
			e.ctl.resume();
			e.state = RESUMED;
		}
	}

	private List<DeviceScreen.Win> windows() {
		Entry t = top();
		List<Activity> under = new ArrayList<Activity>();
		for (Entry e : stack) {
			if (e != t)
				under.add(e.act);
		}
		return DeviceScreen.windows(t == null ? null : t.act, under);
	}

	private DeviceScreen.Win topWindow() throws CommandError {
		List<DeviceScreen.Win> w = windows();
		if (w.isEmpty())
			throw new CommandError(top() == null ? "the home screen shows: no window of the app (launch opens it)"
					: "nothing on the screen");
		return w.get(w.size() - 1);
	}

	// ---------------------------------------------------------------- commands

	private void command(String line) throws Exception {
		String[] w = line.split("\\s+", 3);
		String cmd = w[0];
		if (cmd.equals("screen")) {
			need(w, 1, "screen");
		} else if (cmd.equals("tap") || cmd.equals("longtap")) {
			if (w.length < 2)
				throw new CommandError("usage: " + cmd + " ID|ID#N|TEXT|CLASS");
			String what = line.substring(cmd.length()).trim();
			DeviceScreen.Win win = topWindow();
			View v = DeviceScreen.find(win.root, what);
			if (v == null && scrollTo(win.root, what))
				v = DeviceScreen.find(win.root, what);
			if (v == null)
				throw new CommandError("no view \"" + what + "\" in the top window (" + win.label + ")");
			tap(win.root, v, cmd.equals("longtap"));
		} else if (cmd.equals("type")) {
			if (w.length < 3)
				throw new CommandError("usage: type ID TEXT (ID - for the first field)");
			EditText f = DeviceScreen.findField(topWindow().root, w[1]);
			if (f == null)
				throw new CommandError("no text field " + w[1] + " in the top window");
			f.requestFocus();
			// The whole text is set in one change, where typing on a phone's keyboard changes it a
			// character at a time, so a TextWatcher sees one call instead of one per key.
			f.setText(w[2]);
			f.setSelection(f.length());
		} else if (cmd.equals("key")) {
			need(w, 2, "key back|menu|search|enter");
			key(w[1]);
		} else if (cmd.equals("network")) {
			need(w, 2, "network wifi|mobile|none");
			network(w[1]);
		} else if (cmd.equals("notify")) {
			if (w.length < 2)
				throw new CommandError("usage: notify TEXT");
			tapNotification(line.substring(cmd.length()).trim());
		} else if (cmd.equals("gps")) {
			need(w, 3, "gps LON LAT");
			gps(number(w[1]), number(w[2]));
		} else if (cmd.equals("maptap") || cmd.equals("maplong")) {
			need(w, 3, cmd + " LON LAT");
			mapTouch(number(w[1]), number(w[2]), cmd.equals("maplong"));
		} else if (cmd.equals("widget")) {
			need(w, 1, "widget");
			addWidget();
			showWidget = true;
		} else if (cmd.equals("widgettap")) {
			if (w.length < 2)
				throw new CommandError("usage: widgettap ID");
			if (widgetId < 0)
				throw new CommandError("no widget: add it with widget");
			String what = line.substring(cmd.length()).trim();
			View v = DeviceScreen.find(widgetHost().getViewFor(widgetId), what);
			if (v == null)
				throw new CommandError("no view \"" + what + "\" in the widget");
			click(v, false);
			showWidget = true;
		} else if (cmd.equals("launch")) {
			need(w, 1, "launch");
			if (top() != null)
				throw new CommandError("the app shows already: launch opens it from the home screen");
			launch(launcherIntent());
		} else if (cmd.equals("shot")) {
			if (w.length < 2)
				throw new CommandError("usage: shot FILE");
			screen.shot(new File(line.substring(cmd.length()).trim()));
		} else if (cmd.equals("wait")) {
			need(w, 2, "wait SECONDS");
			// Seconds become 100 ms steps: wait 2.5 gives 25, each passing looper time and
			// sleeping as long in real time, with the last gps point sent again after steps 10 and
			// 20.
			long steps = Math.round(number(w[1]) * 1000 / STEP_MS);
			for (long i = 0; i < steps; i++) {
				if (!pass(STEP_MS))
					return;
				Thread.sleep(STEP_MS);
				if (!step())
					return;
				// A phone's GPS receiver reports its position each second while it is on.
				if (fixAt != null && (i + 1) % (1000 / STEP_MS) == 0 && ((LocationManager)app
						.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
					gps(fixAt[0], fixAt[1]);
			}
		} else {
			throw new CommandError("unknown command " + cmd
					+ " (screen, tap, longtap, type, key, network, notify, gps, maptap, maplong, widget, widgettap, launch, shot,"
					+ " wait, quit)");
		}
	}

	private static void need(String[] w, int n, String usage) throws CommandError {
		if (w.length != n)
			throw new CommandError("usage: " + usage);
	}

	private static double number(String s) throws CommandError {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new CommandError("not a number: " + s);
		}
	}

	/**
	 * A finger on the middle of what shows of v: down, a moment (long enough for a long press if
	 * asked), up, through the window's root view, so every listener a phone's touch reaches is
	 * reached, then time for the clicks a view posts. If nothing there took the touch (or v is not
	 * laid out), click does it instead.
	 */
	private void tap(View root, View v, boolean longPress) throws CommandError {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View)c.getParent() : null) {
			if (longPress ? c.isLongClickable() : c.isClickable()) {
				if (!c.isEnabled())
					throw new CommandError("disabled: " + DeviceScreen.line(c));
				break;
			}
		}
		Rect r = new Rect();
		if (v.getWidth() == 0 || v.getHeight() == 0 || !v.getGlobalVisibleRect(r) || r.isEmpty()) {
			click(v, longPress);
			return;
		}
		int x = r.centerX(), y = r.centerY();
		long down = SystemClock.uptimeMillis();
		boolean taken = touch(root, MotionEvent.ACTION_DOWN, down, x, y);
		if (!pass(longPress ? ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100 : 50))
			return;
		touch(root, MotionEvent.ACTION_UP, down, x, y);
		if (!taken)
			click(v, longPress);
		else
			pass(ViewConfiguration.getDoubleTapTimeout() + 50);
	}

	/**
	 * A tap where v is: the first view from v up that takes clicks gets it, or the list that v is
	 * an item of.
	 */
	private void click(View v, boolean longPress) throws CommandError {
		if (!longPress && v.isFocusableInTouchMode())
			v.requestFocus();
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View)c.getParent() : null) {
			if (longPress ? c.isLongClickable() : c.isClickable()) {
				if (!c.isEnabled())
					throw new CommandError("disabled: " + DeviceScreen.line(c));
				if (longPress)
					c.performLongClick();
				else
					c.performClick();
				return;
			}
			if (DeviceScreen.isItem(c)) {
				AdapterView<?> list = (AdapterView<?>)c.getParent();
				int pos = list.getPositionForView(c);
				long id = list.getItemIdAtPosition(pos);
				if (!longPress) {
					list.performItemClick(c, pos, id);
					return;
				}
				if (list.getOnItemLongClickListener() != null) {
					list.getOnItemLongClickListener().onItemLongClick(list, c, pos, id);
					return;
				}
			}
		}
		DeviceScreen.note("nothing there takes a " + (longPress ? "long press" : "tap"));
	}

	private void key(String name) throws CommandError {
		int code;
		if (name.equals("back"))
			code = KeyEvent.KEYCODE_BACK;
		else if (name.equals("menu"))
			code = KeyEvent.KEYCODE_MENU;
		else if (name.equals("search"))
			code = KeyEvent.KEYCODE_SEARCH;
		else if (name.equals("enter"))
			code = KeyEvent.KEYCODE_ENTER;
		else
			throw new CommandError("usage: key back|menu|search|enter");
		View root = topWindow().root;
		Entry t = top();
		// Each press prepares the menu anew (onPrepareOptionsMenu), as the phones of the app did.
		if (code == KeyEvent.KEYCODE_MENU && t != null && root == t.act.getWindow().peekDecorView())
			t.act.closeOptionsMenu();
		long down = SystemClock.uptimeMillis();
		root.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
		shadowOf(Looper.getMainLooper()).idle();
		root.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
	}

	/**
	 * Brings into view the row of a list (ListView, GridView) whose item view shows what (its
	 * exact text, else the one row holding it), as a finger scrolling there would; true if one did.
	 */
	private boolean scrollTo(View root, String what) {
		for (View v : DeviceScreen.visible(root)) {
			if (!(v instanceof AbsListView) || ((AbsListView)v).getAdapter() == null)
				continue;
			AbsListView list = (AbsListView)v;
			ListAdapter a = list.getAdapter();
			int at = -1, holds = -1, holding = 0;
			for (int i = 0; i < a.getCount() && at < 0; i++) {
				View row = a.getView(i, null, list);
				for (View c : DeviceScreen.visible(row)) {
					if (!(c instanceof TextView))
						continue;
					String text = ((TextView)c).getText().toString();
					if (text.trim().equals(what)) {
						at = i;
						break;
					}
					if (text.contains(what) && holds != i) {
						holds = i;
						holding++;
					}
				}
			}
			if (at < 0 && holding == 1)
				at = holds;
			if (at < 0)
				continue;
			list.setSelection(at);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			return true;
		}
		return false;
	}

	/** One GPS, every location manager of the app (per context) gets the fix. */
	private void gps(double lon, double lat) {
		fixAt = new double[] { lon, lat };
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		for (LocationManager lm : locationManagers()) {
			ShadowLocationManager s = shadowOf(lm);
			// Each fix switches the GPS provider on in every manager, so a gps command turns GPS
			// on even where the app or the user had it off, which a phone's receiver would not;
			// the accuracy is always 5 m.
			s.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			s.simulateLocation(new Location(fix));
		}
	}

	/**
	 * Makes wifi, mobile or none the active network and sends the app CONNECTIVITY_ACTION, sticky
	 * as on a phone, so a receiver registered later gets the state at once too.
	 */
	private void network(String kind) throws CommandError {
		int type = kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		if (!kind.equals("wifi") && !kind.equals("mobile") && !kind.equals("none"))
			throw new CommandError("usage: network wifi|mobile|none");
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE));
		boolean none = kind.equals("none");
		NetworkInfo changed = null;
		for (int t : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			boolean on = t == type && !none;
			NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, t, 0, on, on ? NetworkInfo.State.CONNECTED
					: NetworkInfo.State.DISCONNECTED);
			cm.setNetworkInfo(t, info);
			if (t == type)
				changed = info;
		}
		cm.setActiveNetworkInfo(none ? null : changed);
		ShadowDeviceTrafficStats.mobile = !none && type == ConnectivityManager.TYPE_MOBILE;
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// With none, the extras name the mobile network, now disconnected, whichever network was
		// on before.
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, changed);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type);
		intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, none);
		app.sendStickyBroadcast(intent);
	}

	/** A tap on the notification whose title or text holds text: its content intent is sent. */
	private void tapNotification(String text) throws Exception {
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
			Notification n = sbn.getNotification();
			if (!screen.notificationText(n).contains(text))
				continue;
			if (n.contentIntent == null)
				throw new CommandError("the notification does nothing on a tap: " + screen.notificationText(n));
			if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
				nm.cancel(sbn.getTag(), sbn.getId());
			n.contentIntent.send();
			return;
		}
		throw new CommandError("no notification holds \"" + text + "\"");
	}

	private List<LocationManager> locationManagers() {
		List<Context> contexts = new ArrayList<Context>();
		contexts.add(app);
		for (Entry e : stack)
			contexts.add(e.act);
		contexts.addAll(DeviceServices.services());
		Map<LocationManager, Boolean> seen = new IdentityHashMap<LocationManager, Boolean>();
		List<LocationManager> list = new ArrayList<LocationManager>();
		for (Context c : contexts) {
			LocationManager lm = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
			if (lm != null && seen.put(lm, Boolean.TRUE) == null)
				list.add(lm);
		}
		return list;
	}

	/** The map view of the top activity (in its container), or null. */
	private View mapView() {
		Entry t = top();
		int container = app.getResources().getIdentifier("container", "id", app.getPackageName());
		View c = t == null || container == 0 ? null : t.act.findViewById(container);
		return c == null ? null : byClass(c, MAP_VIEW);
	}

	/**
	 * The map's state as its own getters give it, when the top activity shows the map, and the
	 * app's last fix: "map centre LON LAT zoom Z rotation R tilt T mode M", "fix LON LAT accuracy A".
	 */
	private void printMap() {
		View map = mapView();
		if (map == null)
			return;
		try {
			ClassLoader cl = getClass().getClassLoader();
			Class<?> coordClass = Class.forName("com.evleria.maplet.MapCoordinate", true, cl);
			Object centre = coordClass.getConstructor().newInstance();
			map.getClass().getMethod("MapGetCenter", coordClass).invoke(map, centre);
			Object ctl = map.getClass().getMethod("getController").invoke(map);
			out.println(String.format(Locale.ROOT, "map centre %.5f %.5f zoom %s rotation %s tilt %s mode %s",
					((Number)coordClass.getField("x").get(centre)).intValue() / UNITS_PER_DEGREE,
					((Number)coordClass.getField("y").get(centre)).intValue() / UNITS_PER_DEGREE,
					map.getClass().getMethod("getZoom").invoke(map),
					map.getClass().getMethod("getRotateAngle").invoke(map),
					ctl.getClass().getMethod("getDAngle").invoke(ctl),
					map.getClass().getMethod("getMapMode").invoke(map)));
			Location fix = (Location)app.getClass().getMethod("getmCurrentLocation").invoke(app);
			if (fix != null)
				out.println(String.format(Locale.ROOT, "fix %.5f %.5f accuracy %s", fix.getLongitude(),
						fix.getLatitude(), fix.getAccuracy()));
		} catch (java.lang.reflect.InvocationTargetException e) {
			out.println("map state not read: " + e.getCause());
		} catch (Exception e) {
			out.println("map state not read: " + e);
		}
	}

	/** A tap or long press on the map view, at the pixel its own projection gives the point. */
	private void mapTouch(double lon, double lat, boolean longPress) throws Exception {
		View map = mapView();
		if (map == null)
			throw new CommandError("no map on the screen");
		Class<?> scrClass = Class.forName("com.evleria.maplet.mapex.ScrCoordinate", true, getClass().getClassLoader());
		Object scr = scrClass.getConstructor().newInstance();
		Method toScreen = map.getClass().getMethod("LonLat2Screen", int.class, int.class, int.class, scrClass);
		boolean on = (Boolean)toScreen.invoke(map, (int)Math.round(lon * UNITS_PER_DEGREE),
				(int)Math.round(lat * UNITS_PER_DEGREE), 0, scr);
		int x = ((Number)scrClass.getField("x").get(scr)).intValue();
		int y = ((Number)scrClass.getField("y").get(scr)).intValue();
		if (!on || x < 0 || y < 0 || x >= map.getWidth() || y >= map.getHeight())
			throw new CommandError("point " + lon + " " + lat + " is not on the map (pixel " + x + "," + y + " of "
					+ map.getWidth() + "x" + map.getHeight() + ")");
		DeviceScreen.note((longPress ? "long press" : "tap") + " on the map at pixel " + x + "," + y);
		long down = SystemClock.uptimeMillis();
		touch(map, MotionEvent.ACTION_DOWN, down, x, y);
		if (!pass(longPress ? ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100 : 50))
			return;
		touch(map, MotionEvent.ACTION_UP, down, x, y);
		if (!longPress)
			pass(ViewConfiguration.getDoubleTapTimeout() + 50);
	}

	/** One touch event to v at x,y of v; true if a view took it. */
	private static boolean touch(View v, int action, long down, int x, int y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		boolean taken = v.dispatchTouchEvent(e);
		e.recycle();
		return taken;
	}

	private static View byClass(View v, String className) {
		if (v.getClass().getName().equals(className))
			return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = byClass(g.getChildAt(i), className);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- widget

	private ShadowDeviceAppWidgetManager widgetHost() {
		return Shadow.extract(AppWidgetManager.getInstance(app));
	}

	/** Puts the app's widget on the home screen, once. */
	private void addWidget() throws Exception {
		if (widgetId >= 0)
			return;
		ShadowDeviceAppWidgetManager host = widgetHost();
		ShadowDeviceAppWidgetManager.host = host;
		ComponentName cn = new ComponentName(app.getPackageName(), WIDGET);
		ActivityInfo ri = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
		int xml = ri.metaData == null ? 0 : ri.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		if (xml == 0)
			throw new CommandError("the manifest gives " + WIDGET + " no " + AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		int layout = 0;
		// Only initialLayout is read from the provider xml; its size and update period attributes,
		// which a launcher and the system would use, are not read here.
		XmlResourceParser p = app.getResources().getXml(xml);
		try {
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT && layout == 0; ev = p.next()) {
				if (ev == XmlPullParser.START_TAG && p.getName().equals("appwidget-provider"))
					layout = p.getAttributeResourceValue(ANDROID_NS, "initialLayout", 0);
			}
		} finally {
			p.close();
		}
		if (layout == 0)
			throw new CommandError("the widget's provider xml gives no android:initialLayout");
		Class<? extends AppWidgetProvider> cls = Class.forName(WIDGET, true, getClass().getClassLoader())
				.asSubclass(AppWidgetProvider.class);
		widgetId = host.createWidget(cls, layout);
	}

	private void printWidget() {
		if (widgetId < 0)
			return;
		out.println("widget " + widgetId);
		screen.printTree(widgetHost().getViewFor(widgetId), 1);
		out.flush();
	}
}
