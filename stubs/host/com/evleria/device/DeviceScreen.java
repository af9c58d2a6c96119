/*
 * Part of the stand-in device: its screen and speaker. Finds the windows that show (the top
 * activity, then its dialogs and popup windows, the top window last), draws them as the display
 * would (native graphics; shot writes the picture as PNG), prints their views one a
 * line (indented by depth: id name or -, class, text, hint, checked, disabled), the toasts shown
 * since the last print, the notifications, what the TTS engine stand-in spoke (with its voice
 * folder) and the media the app played; finds a view by id name, text or class name for the
 * touch commands.
 */
package com.evleria.device;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Turns the app's state into the session's output: DeviceSession calls windows for the roots that
 * show, draw to paint them into drawn, print to write them with the toasts, notifications, speech
 * and media gathered since the previous print, and find or findField to pick the view a command
 * names. Media is seen only by polling, so watchMedia must run between prints, and the create
 * listener set in the constructor is the one listener for the whole process.
 */
class DeviceScreen {

	/** Texts longer than this are cut on the screen print. */
	private static final int MAX_TEXT = 160;

	/** Device messages not yet printed (services or activities outside the app...). */
	private static final List<String> notes = new ArrayList<String>();

	private final PrintStream out;
	private final Application app;
	private int toastsPrinted;
	private int spokenPrinted;
	/** The media players the app made, and the source each was last seen playing. */
	private final Map<ShadowMediaPlayer, String> players = new IdentityHashMap<ShadowMediaPlayer, String>();
	private final List<String> played = new ArrayList<String>();
	/** The screen as last drawn, or null. */
	private Bitmap drawn;
	/** GpuDriver.picture(GLSurfaceView, Canvas), if there is a GPU driver. */
	private Method picture;

	DeviceScreen(PrintStream out, Application app) {
		this.out = out;
		this.app = app;
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				synchronized (players) {
					players.put(shadow, null);
				}
			}
		});
		// Every source plays, for as long as a WAV file lasts or a second.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every source prepares at once (delay 0) and plays duration(source) ms, where a
				// real MediaPlayer decodes the file and reports an error for one it cannot read; a
				// missing file has length 0 here and so plays 1000 ms.
				return new ShadowMediaPlayer.MediaInfo(duration(source), 0);
			}
		});
		try {
			picture = Class.forName("com.evleria.shadows.GpuDriver", true, getClass().getClassLoader())
					.getMethod("picture", GLSurfaceView.class, Canvas.class);
		} catch (Exception e) {
		}
	}

	static void note(String text) {
		synchronized (notes) {
			notes.add(text);
		}
	}

	/** The source string of a media data source. */
	private static String sourceOf(DataSource source) {
		return (String)ReflectionHelpers.getField(source, "dataSource");
	}

	/** Milliseconds a source plays: a WAV file's length, else 1000. */
	private static int duration(DataSource source) {
		File f = new File(sourceOf(source));
		if (f.getName().toLowerCase().endsWith(".wav") && f.length() > 44) {
			try {
				RandomAccessFile raf = new RandomAccessFile(f, "r");
				try {
					// Offset 28 of a canonical WAV header is the byte rate, little-endian, and the
					// sound is taken to start after 44 header bytes, where a real player reads the
					// data chunk's own size; e.g. 88244 bytes at 44100 bytes a second give (88244
					// - 44) * 1000 / 44100 = 2000 ms.
					raf.seek(28);
					int rate = Integer.reverseBytes(raf.readInt());
					if (rate > 0)
						return (int)((f.length() - 44) * 1000 / rate);
				} finally {
					raf.close();
				}
			} catch (Exception e) {
			}
		}
		return 1000;
	}

	/** Records the sources playing now; called often, as a sound may be short. */
	void watchMedia() {
		synchronized (players) {
			for (Map.Entry<ShadowMediaPlayer, String> e : players.entrySet()) {
				ShadowMediaPlayer p = e.getKey();
				ShadowMediaPlayer.State st = p.getState();
				// Only a change of source while playing is recorded: a sound started again after
				// it completed, with no stop or reset in between, is listed once, though a phone
				// plays it again.
				if (st != ShadowMediaPlayer.State.STARTED && st != ShadowMediaPlayer.State.PLAYBACK_COMPLETED) {
					// Once stopped or reset, the next start counts again.
					e.setValue(null);
					continue;
				}
				DataSource ds = p.getDataSource();
				String src = ds == null ? "?" : sourceOf(ds);
				if (!src.equals(e.getValue())) {
					e.setValue(src);
					played.add(readable(src));
				}
			}
		}
	}

	/** android.resource://pkg/ID as raw/NAME; other sources as they are. */
	private String readable(String src) {
		Uri u = Uri.parse(src);
		if ("android.resource".equals(u.getScheme()) && u.getLastPathSegment() != null
				&& u.getLastPathSegment().matches("\\d+")) {
			try {
				int id = Integer.parseInt(u.getLastPathSegment());
				return app.getResources().getResourceTypeName(id) + "/" + app.getResources().getResourceEntryName(id);
			} catch (Exception e) {
			}
		}
		return src;
	}

	// ---------------------------------------------------------------- windows

	/** A window that shows: its root view and what it is. */
	static class Win {
		final View root;
		final String label;

		Win(View root, String label) {
			this.root = root;
			this.label = label;
		}
	}

	/**
	 * The windows that show, bottom first: the top activity's, then the others (dialogs, popup
	 * windows) but those of the activities under it.
	 */
	static List<Win> windows(Activity top, List<Activity> under) {
		List<Win> list = new ArrayList<Win>();
		if (top == null)
			return list;
		View topDecor = top.getWindow().peekDecorView();
		if (topDecor != null)
			list.add(new Win(topDecor, "activity " + top.getClass().getName()));
		List<Object> foreign = new ArrayList<Object>();
		for (Activity a : under) {
			foreign.add(a.getActivityToken());
			View d = a.getWindow().peekDecorView();
			if (d != null) {
				foreign.add(d);
				if (d.getWindowToken() != null)
					foreign.add(d.getWindowToken());
			}
		}
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		List<View> views = new ArrayList<View>(ReflectionHelpers.<List<View>>getField(g, "mViews"));
		List<WindowManager.LayoutParams> params = new ArrayList<WindowManager.LayoutParams>(
				ReflectionHelpers.<List<WindowManager.LayoutParams>>getField(g, "mParams"));
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			if (v == topDecor || foreign.contains(v) || v.getVisibility() != View.VISIBLE)
				continue;
			Object token = i < params.size() ? params.get(i).token : null;
			if (token != null && foreign.contains(token))
				continue;
			list.add(new Win(v, label(v)));
		}
		return list;
	}

	private static String label(View root) {
		try {
			Object w = ReflectionHelpers.getField(root, "mWindow");
			if (w instanceof android.view.Window) {
				Object cb = ((android.view.Window)w).getCallback();
				if (cb != null)
					return "dialog " + name(cb.getClass());
			}
		} catch (Exception e) {
		}
		if (root.getClass().getName().startsWith("android.widget.PopupWindow"))
			return "popup window";
		return "window " + name(root.getClass());
	}

	/** The simple name of a class, or of its nearest named superclass. */
	static String name(Class<?> c) {
		while (c.getSimpleName().length() == 0)
			c = c.getSuperclass();
		return c.getSimpleName();
	}

	// ---------------------------------------------------------------- views

	/** The id name of a view ("android:NAME" for the system's ids), or "-". */
	static String idName(View v) {
		int id = v.getId();
		if (id == View.NO_ID || id == 0)
			return "-";
		try {
			Resources res = v.getResources();
			String pkg = res.getResourcePackageName(id);
			String name = res.getResourceEntryName(id);
			return "android".equals(pkg) ? "android:" + name : name;
		} catch (Resources.NotFoundException e) {
			return "#" + Integer.toHexString(id);
		}
	}

	/** Views the device's own window frame adds: left out of the print, their children shown. */
	private static boolean frame(View v) {
		if (v.getClass().getName().startsWith("com.android.internal.") && v instanceof ViewGroup)
			return true;
		String id = idName(v);
		return id.equals("android:content") || id.equals("android:action_bar_root")
				|| id.equals("android:statusBarBackground") || id.equals("android:navigationBarBackground");
	}

	private static String clip(CharSequence s) {
		String t = s.toString().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "");
		if (t.length() > MAX_TEXT)
			t = t.substring(0, MAX_TEXT) + "…(" + t.length() + " chars)";
		return "\"" + t + "\"";
	}

	/** One line for a view, without indentation. */
	static String line(View v) {
		StringBuilder b = new StringBuilder();
		b.append(idName(v)).append(' ').append(name(v.getClass()));
		if (v instanceof TextView) {
			TextView t = (TextView)v;
			b.append(' ').append(clip(t.getText()));
			if (t.getHint() != null && t.getHint().length() > 0)
				b.append(" hint=").append(clip(t.getHint()));
		} else if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
			b.append(" desc=").append(clip(v.getContentDescription()));
		}
		if (v instanceof ProgressBar && !((ProgressBar)v).isIndeterminate())
			b.append(" progress=").append(((ProgressBar)v).getProgress()).append('/').append(((ProgressBar)v).getMax());
		if (v instanceof Checkable)
			b.append(((Checkable)v).isChecked() ? " [x]" : " [ ]");
		if (!v.isEnabled())
			b.append(" (disabled)");
		return b.toString();
	}

	void printTree(View v, int depth) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		boolean shown = !frame(v);
		if (shown) {
			StringBuilder ind = new StringBuilder();
			for (int i = 0; i < depth; i++)
				ind.append("  ");
			out.println(ind + line(v));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++)
				printTree(g.getChildAt(i), shown ? depth + 1 : depth);
		}
	}

	/** The visible views under root, in drawing order. */
	static List<View> visible(View root) {
		List<View> list = new ArrayList<View>();
		collect(root, list);
		return list;
	}

	private static void collect(View v, List<View> list) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		list.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), list);
		}
	}

	/**
	 * The view of a window that a user means by what: ID#N the Nth (from 1) view with that id
	 * name (rows of a list share ids), else its id name, else its exact text or
	 * description, else the one view whose text holds what, else, for the first view of the class
	 * of that simple name (as printed), the first clickable view in it (itself first) or itself;
	 * null if none.
	 */
	static View find(View root, String what) {
		List<View> views = visible(root);
		int hash = what.lastIndexOf('#');
		if (hash > 0 && what.substring(hash + 1).matches("[1-9][0-9]{0,8}")) {
			String want = what.substring(0, hash);
			List<View> same = new ArrayList<View>();
			for (View v : views) {
				String id = idName(v);
				if (id.equals(want) || id.equals("android:" + want))
					same.add(v);
			}
			int n = Integer.parseInt(what.substring(hash + 1));
			if (!same.isEmpty())
				return n <= same.size() ? same.get(n - 1) : null;
		}
		for (View v : views) {
			String id = idName(v);
			if (id.equals(what) || id.equals("android:" + what))
				return v;
		}
		for (View v : views) {
			if (v instanceof TextView && ((TextView)v).getText().toString().trim().equals(what))
				return v;
			if (v.getContentDescription() != null && v.getContentDescription().toString().equals(what))
				return v;
		}
		View only = null;
		for (View v : views) {
			if (v instanceof TextView && ((TextView)v).getText().toString().contains(what)) {
				if (only != null)
					return null;
				only = v;
			}
		}
		if (only != null)
			return only;
		for (View v : views) {
			if (name(v.getClass()).equals(what)) {
				for (View c : visible(v)) {
					if (c.isClickable())
						return c;
				}
				return v;
			}
		}
		return null;
	}

	/** The EditText of a window by id name, or "-" for its first one. */
	static EditText findField(View root, String id) {
		for (View v : visible(root)) {
			if (v instanceof EditText && (id.equals("-") || id.equals(idName(v)) || ("android:" + id).equals(idName(v))))
				return (EditText)v;
		}
		return null;
	}

	/** The item row of an AdapterView (not a spinner) that v is, or null. */
	static boolean isItem(View v) {
		return v.getParent() instanceof AdapterView && !(v.getParent() instanceof AbsSpinner);
	}

	// ---------------------------------------------------------------- the display

	/**
	 * Draws the windows, bottom first, each where it is on the screen, into a bitmap of the
	 * screen's size, as the display would, so the app's own drawing code runs; then the widget's
	 * views, if given, at the top of the screen, at its width. A GL surface lies under its window,
	 * showing what the GPU stand-in drew there (GpuDriver.picture) through the hole its view
	 * leaves in the window once the surface has drawn. A window lies where its gravity and offsets
	 * put it; one that dims behind dims what is under it.
	 */
	void draw(List<Win> wins, View widget) throws Exception {
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		Bitmap b = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// Black shows wherever no window covers the screen, the whole home screen included, where
		// a phone shows its wallpaper and launcher.
		c.drawColor(Color.BLACK);
		Rect screen = new Rect(0, 0, dm.widthPixels, dm.heightPixels), at = new Rect();
		int[] root = new int[2], in = new int[2];
		for (Win w : wins) {
			at.set(0, 0, w.root.getWidth(), w.root.getHeight());
			if (w.root.getLayoutParams() instanceof WindowManager.LayoutParams) {
				WindowManager.LayoutParams lp = (WindowManager.LayoutParams)w.root.getLayoutParams();
				Gravity.apply(lp.gravity, w.root.getWidth(), w.root.getHeight(), screen, lp.x, lp.y, at,
						View.LAYOUT_DIRECTION_LTR);
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
					c.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
			}
			w.root.getLocationOnScreen(root);
			for (View v : visible(w.root)) {
				if (!(v instanceof GLSurfaceView) || picture == null)
					continue;
				v.getLocationOnScreen(in);
				c.save();
				c.translate(at.left + in[0] - root[0], at.top + in[1] - root[1]);
				if ((Boolean)picture.invoke(null, v, c))
					ReflectionHelpers.setField(v, "mDrawFinished", true);
				c.restore();
			}
			c.save();
			c.translate(at.left, at.top);
			c.saveLayer(null, null);
			w.root.draw(c);
			c.restore();
			c.restore();
		}
		if (widget != null) {
			widget.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
			widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
			widget.draw(c);
		}
		drawn = b;
	}

	/** Writes the screen as last drawn to f as PNG. */
	void shot(File f) throws DeviceSession.CommandError, IOException {
		if (drawn == null)
			throw new DeviceSession.CommandError("nothing drawn yet");
		FileOutputStream o = new FileOutputStream(f);
		try {
			drawn.compress(Bitmap.CompressFormat.PNG, 100, o);
		} finally {
			o.close();
		}
		note("screen written to " + f + " (" + drawn.getWidth() + "x" + drawn.getHeight() + ")");
	}

	// ---------------------------------------------------------------- the print

	void print(List<Win> wins) {
		synchronized (notes) {
			for (String n : notes)
				out.println("device: " + n);
			notes.clear();
		}
		for (Win w : wins) {
			out.println(w.label);
			printTree(w.root, 1);
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		// Every toast shown since the previous print is listed, whatever its duration, where a
		// phone shows them one after another, each for its LENGTH_SHORT or LENGTH_LONG time.
		for (int i = toastsPrinted; i < toasts.size(); i++)
			out.println("toast " + toastText(toasts.get(i)));
		toastsPrinted = toasts.size();
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications())
			out.println("notification " + sbn.getId() + ": " + notificationText(sbn.getNotification()));
		List<?> spoken = spoken("spoken"), voices = spoken("voices");
		for (int i = spokenPrinted; i < spoken.size(); i++)
			out.println("spoken " + clip(String.valueOf(spoken.get(i)))
					+ (i < voices.size() && voices.get(i) != null ? " voice " + voices.get(i) : ""));
		spokenPrinted = spoken.size();
		synchronized (players) {
			for (String p : played)
				out.println("played " + p);
			played.clear();
		}
		out.flush();
	}

	private String toastText(Toast t) {
		String text = (String)ReflectionHelpers.getField(Shadow.extract(t), "text");
		if (text != null)
			return clip(text);
		View v = t.getView();
		return v == null ? "\"\"" : texts(v);
	}

	/** The texts of the text views under v, joined by " | ". */
	private static String texts(View v) {
		StringBuilder b = new StringBuilder();
		for (View c : visible(v)) {
			if (c instanceof TextView && ((TextView)c).getText().length() > 0)
				b.append(b.length() == 0 ? "" : " | ").append(clip(((TextView)c).getText()));
			if (c instanceof ProgressBar && !((ProgressBar)c).isIndeterminate())
				b.append(b.length() == 0 ? "" : " | ").append("progress=").append(((ProgressBar)c).getProgress())
						.append('/').append(((ProgressBar)c).getMax());
		}
		return b.toString();
	}

	String notificationText(Notification n) {
		CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
		CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
		StringBuilder b = new StringBuilder();
		if (title != null)
			b.append(clip(title));
		if (text != null)
			b.append(b.length() == 0 ? "" : " | ").append(clip(text));
		if (n.contentView != null) {
			try {
				String t = texts(n.contentView.apply(app, null));
				if (t.length() > 0)
					b.append(b.length() == 0 ? "" : " | ").append(t);
			} catch (RuntimeException e) {
				b.append(" (view not shown: ").append(e).append(')');
			}
		}
		if (b.length() == 0 && n.tickerText != null)
			b.append(clip(n.tickerText));
		return b.toString();
	}

	/** What the TTS engine stand-in generated so far (spoken) and with which voice (voices), if there is one. */
	private static List<?> spoken(String list) {
		try {
			Class<?> c = Class.forName("com.evleria.shadows.ShadowTTSEngine", true, DeviceScreen.class.getClassLoader());
			return (List<?>)c.getMethod(list).invoke(null);
		} catch (ClassNotFoundException e) {
			return new ArrayList<Object>();
		} catch (Exception e) {
			return new ArrayList<Object>();
		}
	}
}
