/*
 * Tests the voice-data side of the app against the stub server and the emulated external storage.
 * setUp mounts storage and reports free space, then clears the antTTS folder and the tts and tts2
 * preferences. It also ends any download still running in the TTSDownloadManager singleton,
 * because that object and the storage outlive a single test. Tests drive TTSListActivity,
 * DownloadDialogActivity, TTSPreloader or the manager directly, then check the files, the
 * preferences and the list rows. Waits use TestDevice.waitFor with a readable condition string as
 * the message.
 */
package com.evleria.ttsdownload;

import static com.evleria.traffic.TestDevice.idleFor;
import static com.evleria.traffic.TestDevice.idle;
import static com.evleria.traffic.TestDevice.waitFor;
import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evleria.stub.StubServer;
import com.evleria.traffic.R;
import com.evleria.ttsdownload.ui.DownloadDialogActivity;
import com.evleria.ttsdownload.ui.RouteItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Voice data: the list from the voice stub, a voice downloaded in the dialog and chosen for the
 * speech player, the Wi-Fi preloader; then the list parsing and the resumed download.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceJobTest {

	private Context app;
	private SharedPreferences prefs;
	private File voices;

	/** The list binds TIService, the speech player that a chosen voice is handed to. */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestDevice.grant();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The external storage directory reports 100,000 blocks total, free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		voices = new File(Environment.getExternalStorageDirectory(), "antTTS");
		// the storage outlives a test: no voice from an earlier one
		delete(voices);
		// Both voice preferences are removed so a voice chosen by an earlier test cannot satisfy a
		// later assertion.
		prefs.edit().remove("tts").remove("tts2").commit();
		// a download an earlier test left running ends first
		TTSDownloadManager.getInstance().cancleDownload(true);
		Thread running = ReflectionHelpers.getField(TTSDownloadManager.getInstance(), "m_downloadThread");
		if (running != null)
			running.join(5000);
		// Started for each test, since the cache test stops it part way through.
		TestDevice.startStubServer();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void listShowsTheVoicesOneDownloadsAndIsChosen() throws Exception {
		ActivityController<TTSListActivity> controller = Robolectric.buildActivity(TTSListActivity.class).setup();
		TTSListActivity list = controller.get();
		ListAdapter rows = list.getListAdapter();
		// The server's list has three voices; fetching it also writes ttslist.txt into the voices
		// folder.
		waitFor("rows.getCount() == 3", () -> rows.getCount() == 3);
		assertEquals("粤语男声", ((RouteItem) rows.getItem(1)).getItemTitle());
		assertTrue(new File(voices, "ttslist.txt").exists());

		rows.getView(1, null, list.getListView()).findViewById(R.id.item_btn).performClick();
		// Robolectric only records the started activity, so the test builds DownloadDialogActivity
		// itself from the recorded intent.
		Intent ask = shadowOf(list).getNextStartedActivity();
		assertEquals("guangdonghua_man", ask.getStringExtra("ttsid"));
		DownloadDialogActivity dialog = Robolectric.buildActivity(DownloadDialogActivity.class, ask).setup().get();
		// The dialog finishes itself when the download ends; its progress text must then read 100%
		// and the file must hold 30,720 bytes.
		waitFor("dialog.isFinishing", dialog::isFinishing);
		assertEquals("100%", ((TextView) dialog.findViewById(R.id.progress)).getText().toString());
		assertEquals(30720, new File(voices, "guangdonghua_man/Resource.irf").length());

		// A pause and resume makes the list pick up the downloaded state of row 1.
		controller.pause().resume();
		waitFor("((RouteItem) rows.getItem(1)).isDownloadSuccess()", () -> ((RouteItem) rows.getItem(1)).isDownloadSuccess());
		rows.getView(1, null, list.getListView()).findViewById(R.id.item_btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定将粤语男声设置为TTS语音吗？", shadowOf(confirm).getMessage().toString());
		// Confirming stores the voice id in either tts or tts2; the failure message prints every
		// preference.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs.getAll().toString(), Arrays.asList(prefs.getString("tts", ""), prefs.getString("tts2", ""))
				.contains("guangdonghua_man"));
	}

	@Test
	public void preloaderFetchesTheTwoVoicesOnWifi() throws Exception {
		TTSPreloader preloader = new TTSPreloader(app);
		// Checked before any network is up, then Wi-Fi is made active and the connectivity
		// broadcast sent.
		preloader.checktts();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Waits on the second voice; the first voice's file must by then be complete at 40,960
		// bytes and stored in tts.
		waitFor("new File(voices, \"putonghua_man/Resource.irf\").exists()", () -> new File(voices, "putonghua_man/Resource.irf").exists());
		assertEquals(40960, new File(voices, "putonghua/Resource.irf").length());
		assertEquals("putonghua", prefs.getString("tts", ""));
		waitFor("\"putonghua_man\".equals(prefs.getString(\"tts2\", \"\"))", () -> "putonghua_man".equals(prefs.getString("tts2", "")));
		preloader.onDestroy(app);
	}

	/** Pairs split on ";" and "=", entries on "&" and ":", anything else dropped; RES=1 is no list. */
	@Test
	public void listIsParsedFromTheCacheWithoutAServer() throws Exception {
		// With the server stopped the list can only come from ttslist.txt.
		StubServer.stop();
		voices.mkdirs();
		Files.write(new File(voices, "ttslist.txt").toPath(),
				"RES=0;LISTNUM=3;LISTDATA=a:甲&b:乙:x&c:丙;ODD;X=1=2".getBytes("UTF-8"));
		ListAdapter rows = Robolectric.buildActivity(TTSListActivity.class).setup().get().getListAdapter();
		waitFor("rows.getCount() > 0", () -> rows.getCount() > 0);
		// Entries a and c are kept and b, which has three fields, is dropped, so 2 rows despite
		// LISTNUM=3; row 1 is c.
		assertEquals(2, rows.getCount());
		assertEquals("c", ((RouteItem) rows.getItem(1)).getId());

		Files.write(new File(voices, "ttslist.txt").toPath(), "RES=1;LISTDATA=a:甲".getBytes("UTF-8"));
		ListAdapter none = Robolectric.buildActivity(TTSListActivity.class).setup().get().getListAdapter();
		// No row ever arrives to wait for, so the looper simply runs for 2 s before the empty
		// count is checked.
		idleFor(2000);
		assertEquals(0, none.getCount());
	}

	/**
	 * A partial file resumes ten bytes before its end, which must match what the server sends
	 * there; a partial file that does not match is thrown away.
	 */
	@Test
	public void downloadResumesWhereThePartialFileEnds() throws Exception {
		File irf = new File(voices, "guangdonghua_man/Resource.irf");
		File part = new File(voices, "guangdonghua_man/Resource.irf.download");
		// A first full download gives only action 0 and the whole file to compare against.
		assertEquals(Collections.singletonList(0), download("guangdonghua_man"));
		byte[] whole = Files.readAllBytes(irf.toPath());

		irf.delete();
		write(part, Arrays.copyOf(whole, 12345));
		List<Integer> actions = download("guangdonghua_man");
		// Resumed from a 12,345-byte partial file: it must end with action 0, never cancel, and
		// give identical bytes.
		assertEquals(0, (int) actions.get(actions.size() - 1));
		assertFalse(actions.contains(TTSDownloadManager.ACTION_CANCEL));
		assertArrayEquals(whole, Files.readAllBytes(irf.toPath()));

		irf.delete();
		byte[] wrong = Arrays.copyOf(whole, 12345);
		// Byte 12,340 lies within the last ten bytes (12,335 to 12,344) that are compared on
		// resume, so the mismatch cancels and both files are removed.
		wrong[12340]++;
		write(part, wrong);
		assertEquals(Collections.singletonList(TTSDownloadManager.ACTION_CANCEL), download("guangdonghua_man"));
		assertFalse(part.exists());
		assertFalse(irf.exists());
	}

	// ---------------------------------------------------------------- helpers

	/** Downloads a voice as the dialog does; the actions reported other than progress. */
	private List<Integer> download(String id) {
		// Synchronized because the listener is called from the download thread while the test
		// thread polls.
		final List<Integer> actions = Collections.synchronizedList(new ArrayList<Integer>());
		TTSDownloadManager.DoanloadProgressListener listener = new TTSDownloadManager.DoanloadProgressListener() {
			public void onDownloadProgressChanged(String ttsid, int action, Object info) {
				if (action != TTSDownloadManager.ACTION_REPORT_PROGRESS)
					actions.add(action);
			}
		};
		TTSDownloadManager.getInstance().registDownloadListener(listener);
		TTSDownloadManager.getInstance().download(id, voices.getPath(), true);
		// Returns at the first action other than progress; the listener is then removed so it
		// cannot collect actions from the next download.
		waitFor("!actions.isEmpty()", () -> !actions.isEmpty());
		TTSDownloadManager.getInstance().removeDownloadListener(listener);
		return actions;
	}

	private static void delete(File f) {
		File[] inside = f.listFiles();
		// listFiles gives null for a plain file or a missing path, so the recursion stops there.
		if (inside != null)
			for (File g : inside)
				delete(g);
		f.delete();
	}

	private static void write(File f, byte[] data) throws Exception {
		// Parent folders are created so a partial file can be written before any download has made
		// them.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	/** Runs the main looper (its clock too) until the condition holds, for up to 15 s. */}
