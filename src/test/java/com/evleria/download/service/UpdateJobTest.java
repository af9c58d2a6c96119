/*
 * Tests the app update against StubServer, which takes its answer from a temporary record file
 * named by the stub.update system property. Each test writes the record with record() before
 * checking. setUp grants the device, sets a user name, mounts external storage with reported space
 * and removes any leftover traffic.apk. Tests either drive the screens, finding buttons by their
 * text, or call DownloadService and CheckUpdateManager directly and read their static fields
 * (m_info, m_thread, mDownloadService, mBIsDownloading) by reflection. started() removes
 * activities from Robolectric's started queue in order, so each expected screen must be taken
 * before the next one is looked for.
 */
package com.evleria.download.service;

import static com.evleria.traffic.TestDevice.click;
import static com.evleria.traffic.TestDevice.idle;
import static com.evleria.traffic.TestDevice.waitFor;
import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evleria.stub.StubServer;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.act.SettingActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app update: Settings' check against the update stub (its record in a temporary file), the
 * prompt, the download with its progress, the installer; the forced update refused; then the rules
 * the check and the download rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

	/**
	 * The cast requires the run's application to be an ApplicationEx.
	 */
	private ApplicationEx app;
	/**
	 * The file the stub reads the offered app, version, kind, file name, size and catalog from;
	 * every record() call rewrites the whole file.
	 */
	private File record;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		TestDevice.grant();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userName", "小明").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers block figures for external storage, so StatFs on that directory reports free
		// and available blocks rather than none.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// An apk left by an earlier test would be resumed instead of downloaded fresh (see
		// downloadResumesFromTheBytesItHas), so it is deleted first.
		new File(Environment.getExternalStorageDirectory(), "traffic.apk").delete();
		record = File.createTempFile("update", ".txt");
		// Points the stub at this test's record; tearDown clears the property after stopping the
		// server.
		System.setProperty("stub.update", record.getPath());
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.stop();
		System.clearProperty("stub.update");
	}

	@Test
	public void settingsCheckSaysNoneThenOffersANewerBuildAndHandsItToTheInstaller() throws Exception {
		// With 1.0.0 on offer, the check finds nothing newer and opens DownloadConfirmDialog,
		// whose body names the version, instead of the prompt.
		record("1.0.0", "optional");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(settings, "update");
		Intent none = started(DownloadConfirmDialog.class.getName());
		assertEquals("您的程序已是最新版本:V1.0.0", none.getStringExtra("SHOWDIALOG_BODY"));

		// Rewriting the record between clicks changes the stub's answer for the same activity;
		// 1.1.0 is newer, so the prompt opens with status 1 (optional) and the record's size of
		// 204800.
		record("1.1.0", "optional");
		click(settings, "update");
		Intent offer = started(DownloadPromptDialog.class.getName());
		assertEquals(1, offer.getIntExtra("UPDATE_STATUS", 0));
		assertEquals("1.1.0", offer.getStringExtra("UPDATE_VERSION"));
		assertEquals(204800L, offer.getLongExtra("DOWNLOAD_FILESIZE", 0));

		final List<Integer> progress = new ArrayList<Integer>();
		// Registered through the bound AIDL interface before the download starts, so the listener
		// can see every percentage from the first one.
		service().registeDownloadProgressListener(new IDownloadProgressListener.Stub() {
			public void onUpdateProgress(int img, int percentage, String title, String body) {
				progress.add(percentage);
			}
		});
		DownloadPromptDialog prompt = Robolectric.buildActivity(DownloadPromptDialog.class, offer).setup().get();
		// idle runs the main looper so the dialog's layout and posted work are finished before its
		// button is searched for.
		idle();
		button(prompt, "立即升级").performClick();
		// null accepts the next started activity whatever its component, because the installer is
		// identified here by its action, type and data.
		Intent install = started(null);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "traffic.apk"), apk);
		assertEquals(204800, apk.length());
		// More than two updates ending at 100 shows progress was reported while the file grew, not
		// only at the end; the message prints the list if the assertion fails.
		assertTrue(progress.toString(), progress.size() > 2 && progress.get(progress.size() - 1) == 100);
	}

	@Test
	public void forcedUpdateRefusedClosesTheApp() throws Exception {
		record("1.1.0", "forced");
		// Called directly with a delay of 0, so no Settings screen is needed; status 2 marks the
		// update as forced.
		CheckUpdateManager.checkUpdate(false, 0);
		Intent offer = started(DownloadPromptDialog.class.getName());
		assertEquals(2, offer.getIntExtra("UPDATE_STATUS", 0));
		DownloadPromptDialog prompt = Robolectric.buildActivity(DownloadPromptDialog.class, offer).setup().get();
		idle();
		button(prompt, "以后再说").performClick();
		// Only the first UPDATE_BROADCAST found decides the result, so if that broadcast carries
		// another ACTION, the wait fails.
		waitFor("the closeApp broadcast", () -> {
			for (Intent sent : shadowOf(app).getBroadcastIntents())
				if (CheckUpdateManager.UPDATE_BROADCAST.equals(sent.getAction()))
					return "closeApp".equals(sent.getStringExtra("ACTION"));
			return false;
		});
	}

	/** Settings' check during the start's delayed one stops that one: one prompt. */
	@Test
	public void aNewCheckStopsTheOneItInterrupts() throws Exception {
		record("1.1.0", "forced");
		// Waits for CheckUpdateManager's static service reference, so both checks below run with
		// the service present.
		waitFor("the update service", () -> ReflectionHelpers.getStaticField(CheckUpdateManager.class, "mDownloadService") != null);
		CheckUpdateManager.checkUpdate(false, 10000); // as Main starts it
		// m_thread is read after each call, so first and second are the threads of the delayed
		// check and the immediate check.
		Thread first = ReflectionHelpers.getStaticField(CheckUpdateManager.class, "m_thread");
		CheckUpdateManager.checkUpdate(true, 0);
		Thread second = ReflectionHelpers.getStaticField(CheckUpdateManager.class, "m_thread");
		// Joining both threads lets the interrupted check finish before prompts are counted; each
		// join waits at most 5 s.
		first.join(5000);
		second.join(5000);
		int prompts = 0;
		Intent next;
		// Drains every started activity and counts only prompts; a count of two would mean the
		// interrupted check still offered the update.
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			prompts += DownloadPromptDialog.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
		assertEquals(1, prompts);
	}

	/** The progress notification opens the cancel dialog, which stops the download. */
	@Test
	public void downloadCancelledFromItsNotification() throws Exception {
		// A file of 2048000 bytes keeps the download running long enough for the notification to
		// appear and the cancel to arrive before it ends.
		record("1.1.0", "optional", 2048000);
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// check fills the static m_info, and its download URL is what downloadUpdate is given.
		check(service, "traffic", "1.0.0");
		service.downloadUpdate(info().getDownloadUrl());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("!shadowOf(nm).getAllNotifications().isEmpty()", () -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.layout.status_bar_ongoing_event_progress_bar, shown.contentView.getLayoutId());
		// getSavedIntent returns the intent wrapped by the notification's PendingIntent; starting
		// the dialog with it stands in for a tap.
		Intent cancel = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(CancelDownloadDialog.class.getName(), cancel.getComponent().getClassName());

		CancelDownloadDialog dialog = Robolectric.buildActivity(CancelDownloadDialog.class, cancel).setup().get();
		idle();
		button(dialog, "取消下载").performClick();
		// The thread is read after the cancel click; a dead thread, no notification and a short
		// file together show the download stopped early.
		Thread download = ReflectionHelpers.getField(service, "m_downloadThread");
		download.join(5000);
		assertFalse(download.isAlive());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "traffic.apk").length() < 2048000);
		// No ACTION_VIEW among the started activities means the installer was never launched for
		// the partial file.
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
			assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
	}

	/** The reply's fields and statuses, and the error codes of the check. */
	@Test
	public void updateReplyAndErrorCodes() throws Exception {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		record("1.1.0", "forced");
		// 1.0.5 is older than the offered 1.1.0, so an update is offered, and the record's forced
		// kind gives status 2.
		UpdateInfo info = check(service, "traffic", "1.0.5");
		assertEquals(0, info.getRequestResult());
		assertEquals(2, info.getUpdateStatus());
		assertEquals("1.1.0", info.getVersion());
		assertEquals("traffic.apk", info.getFileName());
		assertEquals("路况播报更稳定", info.getCatalog());
		assertEquals("http://app2.service.example:8083/AntUpdate/update.do?type=download&file=traffic.apk",
				info.getDownloadUrl());
		// Checking with the same version as the offer gives status 0.
		assertEquals(0, check(service, "traffic", "1.1.0").getUpdateStatus());
		// a server code passes through: 3 the app is not known
		assertEquals(3, check(service, "other", "1.0.0").getRequestResult());
		// the client's own codes: 5 bad parameters (no request), 6 no server
		assertEquals(5, check(service, "traffic", " ").getRequestResult());
		// The server is stopped before the last check, so the connection fails and the client
		// returns its own code 6.
		StubServer.stop();
		assertEquals(6, check(service, "traffic", "1.0.0").getRequestResult());
	}

	/** A partial file is completed from the offset asked, not downloaded again. */
	@Test
	public void downloadResumesFromTheBytesItHas() throws Exception {
		record("1.1.0", "optional");
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		File apk = new File(Environment.getExternalStorageDirectory(), "traffic.apk");
		check(service, "traffic", "1.0.0");
		service.downloadUpdate(info().getDownloadUrl());
		// Also waiting for a started activity means the installer was launched, so the first
		// download is complete before its bytes are read.
		waitFor("apk.length() == 204800 && shadowOf(app).getNextStartedActivity() != null", () -> apk.length() == 204800 && shadowOf(app).getNextStartedActivity() != null);
		byte[] whole = Files.readAllBytes(apk.toPath());
		// the service takes a new download once the last one has ended (after it starts the installer)
		waitFor("the first download to end", () -> !(Boolean) ReflectionHelpers.getStaticField(DownloadService.class, "mBIsDownloading"));

		RandomAccessFile part = new RandomAccessFile(apk, "rw");
		// Cuts the file to a partial 70001 bytes; a restart from zero or any skipped or repeated
		// bytes would make the array comparison below fail.
		part.setLength(70001);
		part.close();
		service.downloadUpdate(info().getDownloadUrl());
		// >= keeps the wait from hanging if the file grows past 204800; any excess bytes then fail
		// the array comparison.
		waitFor("apk.length() >= 204800 && shadowOf(app).getNextStartedActivity() != null", () -> apk.length() >= 204800 && shadowOf(app).getNextStartedActivity() != null);
		assertArrayEquals(whole, Files.readAllBytes(apk.toPath()));
	}

	// ---------------------------------------------------------------- helpers

	private void record(String version, String kind) throws Exception {
		// The default of 204800 bytes is the size the first test expects in the prompt and in the
		// installed file.
		record(version, kind, 204800);
	}

	private void record(String version, String kind, int size) throws Exception {
		// The record is UTF-8 key=value lines; each call replaces the file, so the stub answers
		// from the last record written.
		Files.write(record.toPath(), ("app=traffic\nversion=" + version + "\nkind=" + kind
				+ "\nfile=traffic.apk\nsize=" + size + "\ncatalog=路况播报更稳定\n").getBytes("UTF-8"));
	}

	private static UpdateInfo check(DownloadService service, String app, String version) {
		// The result is read from the static m_info straight after the call, so it always reflects
		// the latest check.
		service.checkUpdate(app, version, "traffic", "com.evleria.traffic", false, 0);
		return info();
	}

	private static UpdateInfo info() {
		return ReflectionHelpers.getStaticField(DownloadService.class, "m_info");
	}

	private IDownloadService service() {
		// The one-element array lets the anonymous connection return the proxy; waitFor runs the
		// main looper, which delivers onServiceConnected.
		final IDownloadService[] bound = new IDownloadService[1];
		app.bindService(new Intent(app, DownloadService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = IDownloadService.Stub.asInterface(binder);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		waitFor("bound[0] != null", () -> bound[0] != null);
		return bound[0];
	}

	/** The next activity started (of that class, or any), waiting for it; others are skipped. */
	private Intent started(String className) {
		final Intent[] found = new Intent[1];
		// Each poll drains the queue until a match is found; activities that do not match are
		// discarded and cannot be found by a later call.
		waitFor("an activity started", () -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				// With a className, the intent must have a component naming that class; a null
				// className matches any intent, even one with no component.
				if (className == null || next.getComponent() != null
						&& className.equals(next.getComponent().getClassName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private static Button button(android.app.Activity activity, String text) {
		// Searches the window's whole decor view, so a button nested anywhere in the dialog's
		// layout is found; a missing button fails the test with its text in the message.
		Button b = button(activity.getWindow().getDecorView(), text);
		if (b == null)
			throw new AssertionError("no button " + text);
		return b;
	}

	private static Button button(View v, String text) {
		// Searches depth first and returns the first button whose text matches exactly; a view is
		// tested as a button before its children are searched.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button found = button(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Runs the main looper (its clock too) until the condition holds, for up to 15 s. */}
