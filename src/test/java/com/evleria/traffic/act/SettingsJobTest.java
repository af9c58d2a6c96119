/*
 * Drives the settings screens end to end under Robolectric: preference changes with their stored
 * values and the usage-stat lines they write, a reset, nickname and e-mail changes checked against
 * a registration stub, the profile dialog the map shows a newly registered user, the About and
 * terms screens, and the close-app broadcast. Each test shares `app` and `prefs` from `setUp`,
 * which also sets the device IMSI in `Constant` and resets the stub state before any screen opens.
 * Tests that need the server start the stub themselves, and `tearDown` always stops it. The
 * helpers `enterName` and `submitProfile` press a dialog's positive button and then wait for the
 * answer dialog, skipping any progress dialog.
 */
package com.evleria.traffic.act;

import static com.evleria.traffic.TestDevice.click;
import static com.evleria.traffic.TestDevice.idle;
import static com.evleria.traffic.TestDevice.waitFor;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evleria.download.service.CheckUpdateManager;
import com.evleria.stub.StubServer;
import com.evleria.maplet.maper3.Maper3Server;
import com.evleria.shadows.ShadowM3DEngine;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.MapActivity;
import com.evleria.traffic.R;
import com.evleria.traffic.service.TIService;
import com.evleria.uicommon.Constant;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings (SettingActivity over the preference files), the nickname and e-mail change through the
 * registration stub, the profile dialog the map shows a newly named user, About, the terms text and
 * the remote close.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	/**
	 * Used as this device's IMSI in `Constant.mIMSI` and registered on the stub, so the server
	 * treats that registration as the current user.
	 */
	private static final String IMSI = "460001111122222";

	private ApplicationEx app;
	private SharedPreferences prefs;

	/** Bound services are the app's own (the update service ApplicationEx binds, TIService). */
	@Before
	public void setUp() throws Exception {
		// The Robolectric application is the app's own `ApplicationEx`, so the cast holds and the
		// app's bound services start with it.
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		TestDevice.grant(Manifest.permission.CALL_PHONE);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// `Constant.mIMSI` is static and outlives a test, so it is set again before every test.
		Constant.mIMSI = IMSI;
		TestDevice.freshStubState();
	}

	@After
	public void tearDown() {
		// Stopping here even when a test never started the stub leaves every test to start with no
		// server running.
		StubServer.stop();
	}

	@Test
	public void settingsChangePersistAndAreRecorded() throws Exception {
		// A real nickname keeps the `userName` preference on screen;
		// `anonymousUserCannotChangeName` shows that the anonymous name removes it.
		prefs.edit().putString("userName", "小明").commit();
		// free space on the data partition, which AppInfo checks before it writes
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		// Stat recording must start before the screen opens, so the clicks below are written to
		// `appstat.dat` once `freeAppInfoStat` closes it.
		app.initAppInfoStat(app);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

		// Each checkbox is checked by default, as the `true` fallbacks in the reads below assume,
		// so one click turns each to false.
		click(settings, "bg_music");
		click(settings, "auto_play");
		click(settings, "always");
		assertFalse(prefs.getBoolean("bg_music", true));
		// the service's background music follows the setting
		assertFalse(MainInfo.GetInstance().getBGMusicStat());
		assertFalse(prefs.getBoolean("auto_play", true));
		assertFalse(prefs.getBoolean("always", true));

		click(settings, "call");
		Intent call = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
		click(settings, "update");
		assertEquals("正在检查新版本，请稍候", ShadowToast.getTextOfLatestToast());

		// Freeing the stat writer flushes it; reading the file before this could miss the last
		// lines.
		app.freeAppInfoStat();
		String stat = new String(Files.readAllBytes(new File(app.getFilesDir(), "appstat.dat").toPath()), "UTF-8");
		// Stat lines are tab-separated and end in a newline; they use the keys `bgMusic`,
		// `autoplay` and `always`, not the preference keys.
		assertTrue(stat, stat.contains("\tactivity\tSettingActivity\tbgMusic\tfalse\n"));
		assertTrue(stat, stat.contains("\tactivity\tSettingActivity\tautoplay\tfalse\n"));
		assertTrue(stat, stat.contains("\tactivity\tSettingActivity\talways\tfalse\n"));
	}

	@Test
	public void resetRestoresEverySetting() {
		prefs.edit().putBoolean("bg_music", false).putBoolean("auto_play", false).putBoolean("always", false)
				.putString("list_preference", "2").putString("userName", "小明").commit();
		// TIService is bound through the app's own connection before the screen opens, so the
		// reset runs with the service connected.
		app.bindService(new Intent(app, TIService.class), app.getmConnection(), android.content.Context.BIND_AUTO_CREATE);
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity settings = controller.get();
		// The row count is taken before the reset so the recreated screen can be compared with it.
		int rows = settings.getListView().getAdapter().getCount();

		click(settings, "reset");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The reset posts its work to the main looper; `idle` runs that work, which recreates the
		// activity, so `controller.get()` then returns a new instance.
		idle();

		assertTrue(prefs.getBoolean("bg_music", false));
		assertTrue(prefs.getBoolean("auto_play", false));
		assertTrue(prefs.getBoolean("always", false));
		// A reset sets the list preference back to "0", and all three checkboxes back to true.
		assertEquals("0", prefs.getString("list_preference", ""));
		SettingActivity shown = controller.get();
		assertNotSame(settings, shown);
		assertEquals(rows, shown.getListView().getAdapter().getCount());
		assertTrue(((android.preference.CheckBoxPreference) shown.findPreference("always")).isChecked());
	}

	@Test
	public void nicknameChangeIsAcceptedAndATakenOneRefused() throws Exception {
		StubServer.start();
		register("460009999988888", "老王");
		// The current user registers with a numeric name, which is what `prefs` holds before the
		// rename.
		register(IMSI, "22222");
		prefs.edit().putString("userName", "22222").commit();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

		assertEquals("修改成功", enterName(settings, "userName", "小红"));
		assertEquals("小红", prefs.getString("userName", ""));
		assertEquals("修改成功", enterName(settings, "eMail", "hong@mail.cn"));
		assertEquals("hong@mail.cn", prefs.getString("eMail", ""));

		Dialog nameDialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.user_name_presence), enterName(settings, "userName", "老王"));
		assertEquals("小红", prefs.getString("userName", ""));
		// refused: the name dialog comes back
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotSame(nameDialog, ShadowDialog.getLatestDialog());
		// cancelled: the e-mail goes with the name the server holds
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertEquals("修改成功", enterName(settings, "eMail", "wang@mail.cn"));
	}

	/** The checks before sending, the replies for sensitive words, and no server. */
	@Test
	public void nicknameAndEmailChecksAndReplies() throws Exception {
		StubServer.start();
		register(IMSI, "22222");
		prefs.edit().putString("userName", "22222").commit();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

		// The checks run before anything is sent: a blank name, a name with punctuation, then a
		// six-character name, each giving its own message.
		assertEquals(app.getString(R.string.input_null), enterName(settings, "userName", " "));
		assertEquals(app.getString(R.string.user_name_error), enterName(settings, "userName", "小红!"));
		assertEquals(app.getString(R.string.re_input_user_name), enterName(settings, "userName", "小红小红小红"));
		assertEquals(app.getString(R.string.input_null), enterName(settings, "eMail", ""));
		assertEquals(app.getString(R.string.email_sensitive_words_error), enterName(settings, "eMail", "admin@mail.cn"));
		assertEquals(app.getString(R.string.nickname_sensitive_words_error), enterName(settings, "userName", "admin"));
		// None of the refused names reached the preference.
		assertEquals("22222", prefs.getString("userName", ""));
		// With the stub down, a name that passes every check fails with the network error.
		StubServer.stop();
		assertEquals(app.getString(R.string.net_err), enterName(settings, "userName", "小红"));
	}

	/** MapActivity offers a user named at registration to change the name (and e-mail), once. */
	@Test
	public void profileDialogRenamesANewUser() throws Exception {
		StubServer.start();
		register("460009999988888", "老王");
		register(IMSI, "22222");
		prefs.edit().putString("userName", "22222").commit();
		MapActivity map = openMap(new Intent(app, MapActivity.class));
		// The map marks a named user as registered while it opens.
		assertTrue(prefs.getBoolean("isRegisted", false));

		// Each call fills the profile dialog in `Constant.viewDialog`, presses the positive
		// button, and returns the message; the dialog is shown again after each error.
		assertEquals(app.getString(R.string.input_null), submitProfile(map, " ", "", ""));
		assertEquals(app.getString(R.string.user_name_error), submitProfile(map, "小红!", "", ""));
		assertEquals(app.getString(R.string.re_input_user_name), submitProfile(map, "小红小红小红", "", ""));
		assertEquals(app.getString(R.string.user_name_presence), submitProfile(map, "老王", "", ""));
		assertEquals("修改成功", submitProfile(map, "小红", "hong", "mail.cn"));
		assertEquals("小红", prefs.getString("userName", ""));
		assertEquals("hong@mail.cn", prefs.getString("eMail", ""));
		StubServer.stop();
		assertEquals(app.getString(R.string.net_err), submitProfile(map, "小兰", "", ""));
		// The progress dialog is cleared even when the request fails.
		assertTrue(Constant.progressDialog == null);
	}

	/** A destination hint from the service shows once, not again when the map comes back from Settings. */
	@Test
	public void mapHintIsNotRepeatedOnReturn() {
		// `isRegisted` is already true, so the map opens without the profile dialog and only the
		// destination hint is shown.
		prefs.edit().putString("userName", "小明").putBoolean("isRegisted", true).commit();
		openMap(new Intent(app, MapActivity.class).putExtra("gotoSettingDestination", "回家"));
		assertEquals("请先设置<回家>目的地", ShadowToast.getTextOfLatestToast());
		// Resetting the toast shadow makes the count below cover only what the map does after it
		// comes back.
		ShadowToast.reset();
		// Pause, stop, restart, start and resume is the sequence of leaving for another screen and
		// returning to this one.
		mapController.pause().stop();
		mapController.restart().start().resume();
		idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void anonymousUserCannotChangeName() {
		// The anonymous nickname removes the `userName` preference but leaves the other settings
		// enabled.
		prefs.edit().putString("userName", "匿名用户").commit();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(null, settings.findPreference("userName"));
		assertTrue(settings.findPreference("bg_music").isEnabled());
	}

	@Test
	public void aboutShowsTheVersionAndTermsTheirText() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("畅途路况V1.0.0公测版", ((TextView) about.findViewById(R.id.about_tv_version)).getText().toString());
		assertTrue(((TextView) about.findViewById(R.id.about_tv_servermail)).getText().toString()
				.contains("service@roadinfo.example"));

		DisclaimerInfo terms = Robolectric.buildActivity(DisclaimerInfo.class).setup().get();
		// The terms text is looked for in every `TextView` of the window, so its place in the
		// layout does not matter.
		assertTrue(hasText(terms.getWindow().getDecorView(), app.getString(R.string.DisclaimerInfo)));
	}

	@Test
	public void closeAppBroadcastFinishesEveryScreenAndStopsTheService() {
		prefs.edit().putString("userName", "小明").commit();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		// delivered as a phone does, to the receiver each screen registered, with that screen as
		// the context (Robolectric keeps neither)
		Intent close = new Intent(CheckUpdateManager.UPDATE_BROADCAST).putExtra("ACTION", "closeApp");
		// The receiver is read by reflection from the field each screen sets.
		for (Activity screen : new Activity[] { settings, about })
			((BroadcastReceiver) ReflectionHelpers.getField(screen, "m_broadcastReceiver")).onReceive(screen, close);
		idle();

		assertTrue(settings.isFinishing());
		assertTrue(about.isFinishing());
		Intent stop;
		// Other services, such as the update service, may have been started first, so started
		// services are skipped until the one for TIService is reached.
		do
			stop = shadowOf(app).getNextStartedService();
		while (!stop.getComponent().getClassName().equals(TIService.class.getName()));
		// The action value 2 is the one the close asks TIService to carry out.
		assertEquals(2, stop.getIntExtra("TIWidgetAction", 0));
		// a screen opened before the last one closed finishes at once
		assertTrue(Robolectric.buildActivity(AboutActivity.class).create().get().isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private ActivityController<MapActivity> mapController;

	/**
	 * Opens `MapActivity` with GPS enabled, a new tile server client and engine, and all posted
	 * startup work run, so any dialog the map shows is present on return.
	 */
	private MapActivity openMap(Intent intent) {
		// the tile server client and the engine are one a process; this map gets new ones
		ReflectionHelpers.setStaticField(Maper3Server.class, "mInstance", null);
		ShadowM3DEngine.reset();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is reported as enabled, so the map opens without that condition.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mapController = Robolectric.buildActivity(MapActivity.class, intent).setup();
		// Startup work posted to the main looper, such as showing the profile dialog, runs before
		// the activity is returned.
		idle();
		return mapController.get();
	}

	/** Fills the profile dialog and presses 修改; the message shown, the form back after an error. */
	private String submitProfile(MapActivity map, String name, String mailUser, String mailDomain) {
		// The form is captured before the click, so the wait below can tell a new dialog from it.
		final Dialog form = Constant.viewDialog;
		((EditText) form.findViewById(R.id.et_userName)).setText(name);
		((EditText) form.findViewById(R.id.et_eMail1)).setText(mailUser);
		((EditText) form.findViewById(R.id.et_eMail2)).setText(mailDomain);
		((AlertDialog) form).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The first dialog that is not the form, is not a progress dialog and is showing is the
		// answer.
		waitFor("the next dialog", () -> ShadowDialog.getLatestDialog() != form
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(shown).getMessage().toString();
		// Dismissing the answer and idling lets the map show the form again after an error, ready
		// for the next call.
		shown.dismiss();
		idle();
		return message;
	}

	/** Opens the preference's name or e-mail dialog, enters the text, confirms; the message shown. */
	private String enterName(SettingActivity settings, String key, String text) {
		click(settings, key);
		// The dialog the preference opened is the latest one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The same wait as in `submitProfile`; the answer is left showing, so callers that go on
		// dismiss it themselves.
		waitFor("the next dialog", () -> ShadowDialog.getLatestDialog() != dialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** A registration as Main makes it (type 1). */
	private static void register(String imsi, String nickname) throws Exception {
		// The nickname is URL-encoded twice, so the server's single decode leaves it still encoded
		// once.
		URL url = new URL("http://app1.register-host.example:8082/UserRegister/CardRegister?type=1&imsi=" + imsi
				+ "&nickname=" + java.net.URLEncoder.encode(java.net.URLEncoder.encode(nickname, "UTF-8"), "UTF-8")
				+ "&email=@");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod("POST");
		// Anything but HTTP 200 fails the test before the screens are involved.
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/**
	 * Depth-first, with the view itself checked first; returns the first match in child order, or
	 * null when no view in the tree is of that type.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Depth-first search for a `TextView` whose whole text equals `text`; a text that only
	 * contains it does not match.
	 */
	private static boolean hasText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text))
					return true;
			}
		}
		return false;
	}

	/** Runs the main looper (its clock too) until the condition holds, for up to 10 s. */}
