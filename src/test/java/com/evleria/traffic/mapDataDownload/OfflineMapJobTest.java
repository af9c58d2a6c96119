/*
 * Tests the offline map download under Robolectric against a tile stub: the province list and a
 * province download through `OfflineDownloadWindow` with its saved record, the stops for low
 * storage and for no network, the province file from the app and from the desktop tool `Main`,
 * mesh lists split across calls, and an `AdmEngine` city lookup. `setUp` gives each test its own
 * data folder, saves it in the `maper3datadir` preference, registers plenty of free space for it
 * and loads `M3DEngine` from it. Coordinates are integers, in `DEG` units per degree, and
 * `layerConf` writes the one-layer config that the mesh tests need before `Maper3Server` is used.
 */
package com.evleria.traffic.mapDataDownload;

import static com.evleria.traffic.TestDevice.waitFor;
import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evleria.m3d.M3DEngine;
import com.evleria.maplet.MapRegion;
import com.evleria.maplet.maper3.DownloadArea;
import com.evleria.maplet.maper3.Maper3Server;
import com.evleria.maplet.maper3.PreLoader;
import com.evleria.stub.StubServer;
import com.evleria.traffic.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The offline map: the province list, a province downloaded from the tile stub with its record
 * kept; then the province file, a province's mesh lists, and the two desktop tools on their small
 * inputs (src/test/resources/mapdata).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapJobTest {

	/**
	 * Integer units per degree: 116.405 degrees becomes `(int) (116.405 * DEG)`, and a mesh width
	 * of 3600 is a thousandth of a degree.
	 */
	private static final int DEG = 3600000;

	private Context app;
	private File dataDir;

	/** Bound services are the app's own (the update service that ApplicationEx binds). */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestDevice.grant();
		// A fresh temp folder per test keeps downloaded meshes and `downdata.xml` from carrying
		// over between tests.
		dataDir = Files.createTempDirectory("mapdata").toFile();
		// The trailing "/" is kept because the engine and server are given the folder as a path
		// prefix.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("maper3datadir", dataDir.getPath() + "/").commit();
		// Enough free space for the download's check; `downloadStopsWithoutSpaceOrNetwork` lowers
		// it to force the stop.
		ShadowStatFs.registerStats(dataDir, 100000, 100000, 100000);
		M3DEngine.load(dataDir.getPath() + "/");
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void provinceDownloadsWithProgressAndShowsAsDownloaded() throws Exception {
		StubServer.start();
		ActivityController<ProvinceListActivity> controller = Robolectric.buildActivity(ProvinceListActivity.class).setup();
		ProvinceListActivity list = controller.get();
		ListView view = (ListView) list.findViewById(R.id.list);
		ListAdapter rows = view.getAdapter();
		assertEquals("北京市", ((ProvinceInfo) rows.getItem(0)).getName());
		assertEquals("约5.20M", ((TextView) rows.getView(0, null, view).findViewById(R.id.item_desc)).getText().toString());

		// The row's button starts the download window with the province's data in the intent,
		// which is then built by hand from that intent.
		rows.getView(0, null, view).findViewById(R.id.item_btn).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("110000", open.getStringExtra("areacode"));
		OfflineDownloadWindow window = Robolectric.buildActivity(OfflineDownloadWindow.class, open).setup().get();
		TextView state = (TextView) window.findViewById(R.id.totalsize);
		TextView progress = (TextView) window.findViewById(R.id.progress);
		List<String> shown = new ArrayList<String>();
		// Polls for up to 60 seconds, keeping every progress text seen, since the progress may
		// already be gone when the state reads as done.
		waitFor("the download to finish", 60, () -> {
			shown.add(progress.getText().toString());
			return state.getText().toString().equals("下载完成");
		});
		// At least one poll saw a nonzero count of kilobytes.
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("已下载：[1-9][0-9.]*k")));
		// a mesh of each layer at the province's centre came in
		assertEquals(2, M3DEngine.getMeshStat(1, (int) (116.405 * DEG), (int) (39.905 * DEG)));
		assertEquals(2, M3DEngine.getMeshStat(2, (int) (116.405 * DEG), (int) (39.905 * DEG)));

		window.findViewById(R.id.btn_cancel).performClick();
		String record = new String(Files.readAllBytes(new File(dataDir, "downdata.xml").toPath()), "UTF-8");
		// Whitespace is removed so the check does not depend on how the XML is indented; status 1
		// is the one the download writes when done.
		assertTrue(record, record.replaceAll("\\s", "").contains("<itemareacode=\"110000\"><status>1</status></item>"));
		// Pausing and resuming the list makes it read the record again, and the first row turns
		// downloaded within 5 seconds.
		controller.pause().resume();
		waitFor("((ProvinceInfo) rows.getItem(0)).isDownloadSuccess()", 5, () -> ((ProvinceInfo) rows.getItem(0)).isDownloadSuccess());
		assertFalse(((ProvinceInfo) rows.getItem(1)).isDownloadSuccess());
	}

	/** The download stops when the data folder is nearly full, and when there is no network. */
	@Test
	public void downloadStopsWithoutSpaceOrNetwork() throws Exception {
		// layers at hand: a download thread waiting for them would keep waiting after the test
		layerConf();
		// Stats this small make the window stop for lack of space before it downloads.
		ShadowStatFs.registerStats(dataDir, 1000, 1000, 1000);
		assertEquals("存储空间不足", stateAfterStart());
		ShadowStatFs.registerStats(dataDir, 100000, 100000, 100000);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			assertEquals("网络链接错误，请检查网络", stateAfterStart());
		} finally {
			// The original network is restored even if the assertion fails, so later tests still
			// have one.
			shadowOf(cm).setActiveNetworkInfo(network);
		}
	}

	/** The state a download window shows once it has looked at the storage and the network. */
	private String stateAfterStart() {
		// The intent is built as the list's button builds it, from the first province of the
		// bundled file.
		ProvinceInfo beijing = new ProvinceParser(app).getProvinceList().get(0);
		Intent open = new Intent(app, OfflineDownloadWindow.class).putExtra("region", beijing.getData())
				.putExtra("areacode", beijing.getAreacode()).putExtra("name", beijing.getName());
		OfflineDownloadWindow window = Robolectric.buildActivity(OfflineDownloadWindow.class, open).setup().get();
		TextView state = (TextView) window.findViewById(R.id.totalsize);
		// Waits until the state leaves the waiting text; both failures also turn the button into
		// cancel.
		waitFor("!state.getText().toString().equals(\"请稍等....\")", 5, () -> !state.getText().toString().equals("请稍等...."));
		assertEquals("取消", ((TextView) window.findViewById(R.id.btn_cancel)).getText().toString());
		return state.getText().toString();
	}

	/** The app's province file, and the one the desktop tool writes from its sources, read alike. */
	@Test
	public void provinceFileReadsTheSameFromTheAppAndTheTool() throws Exception {
		List<ProvinceInfo> bundled = new ProvinceParser(app).getProvinceList();
		assertEquals(3, bundled.size());
		assertEquals("上海市", bundled.get(1).getName());
		assertTrue(bundled.get(1).getDatasize() > 0);

		File sources = new File("/Users/devuser/Desktop");
		sources.mkdirs();
		new File("/Users/user/Desktop").mkdirs();
		// The tool reads its two source files from one folder and writes `province.dat` into the
		// other, so both folders are made first.
		for (String name : new String[] { "provincelistmid", "provincelistmif" })
			Files.copy(new File("src/test/resources/mapdata", name).toPath(), new File(sources, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		final File written = new File("/Users/user/Desktop/province.dat");
		// A longer file left in place shows whether the tool truncates before writing.
		Files.write(written.toPath(), new byte[1000]); // a longer file from an earlier run
		Main.main(new String[0]);
		// 365 bytes is the length of the three records alone.
		assertEquals(365, written.length()); // the three records, nothing of the earlier file
		// The wrapper's `Resources` answer any raw resource with the tool's file, so
		// `ProvinceParser` reads it instead of the bundled one.
		List<ProvinceInfo> tool = new ProvinceParser(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				Resources r = super.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						try {
							return new FileInputStream(written);
						} catch (IOException e) {
							throw new AssertionError(e);
						}
					}
				};
			}
		}).getProvinceList();
		assertEquals(3, tool.size());
		ProvinceInfo shanghai = tool.get(2);
		assertEquals("310000", shanghai.getAreacode());
		assertEquals("沪", shanghai.getAlias());
		assertEquals("SHS", shanghai.getPy());
		assertEquals((int) (121.472644 * DEG), shanghai.getCenterX());
		assertEquals(2, shanghai.getData().size());
		assertEquals(5, shanghai.getData().get(1).m_pLonLatx.length);
		assertEquals((int) (31.85 * DEG), shanghai.getData().get(1).m_pLonLaty[3]);
	}

	/**
	 * A province's meshes: every mesh whose centre is inside it, the last row and column too, none
	 * already held, and a list cut at 30000 going on where it stopped; the same for a square area.
	 */
	@Test
	public void meshListsCoverTheProvinceAcrossCalls() throws Exception {
		layerConf();
		Maper3Server server = Maper3Server.getInstance(dataDir.getPath() + "/", null, null, null);
		// The +100 offset puts the area's edge just inside the first mesh, whose centre is 1800
		// units from the degree line.
		int lon0 = 116 * DEG + 100, lat0 = 40 * DEG + 100;
		// 0.2 degrees and 2900 units: the last mesh's centre (1800 in) is inside
		int lon1 = lon0 + 720000 + 2900, lat1 = lat0 + 720000 + 2900;
		MapRegion rect = new MapRegion();
		rect.m_pLonLatx = new int[] { lon0, lon1, lon1, lon0, lon0 };
		rect.m_pLonLaty = new int[] { lat0, lat0, lat1, lat1, lat0 };
		ArrayList<MapRegion> regions = new ArrayList<MapRegion>();
		regions.add(rect);
		// Mesh column 5 of row 0, whose centre is `116 * DEG + 1800 + 18000`; putting data for it
		// marks it as held.
		int held = 116 * DEG + 1800 + 3600 * 5;
		M3DEngine.putLayerData(7, held, 40 * DEG + 1800, 3600, 3600, new byte[1], 0, 1);

		ProvinceDownloadTask task = new ProvinceDownloadTask(regions);
		// 201 × 201 = 40401 meshes less the held one is 40400, more than one call's 30000, so two
		// calls are needed and a third returns null.
		Set<String> province = meshes(task, server, 2);
		assertEquals(null, task.nextMeshList(server));
		assertEquals(201 * 201 - 1, province.size());
		// Mesh 200 in both axes, the last row and column, is listed.
		assertTrue(province.contains((lon0 - 100 + 200 * 3600 + 1800) + "," + (lat0 - 100 + 200 * 3600 + 1800)));
		assertFalse(province.contains(held + "," + (40 * DEG + 1800)));

		// A square 720000 units across, centred 360000 from the corner, covering the same 0.2
		// degrees.
		DownloadArea square = PreLoader.createSquareRange(lon0 + 360000, lat0 + 360000, 720000, 720000);
		Set<String> all = new HashSet<String>();
		for (PreLoader.PreloadRequest r : square.getMeshList(server))
			all.add(r.centerlon + "," + r.centerlat);
		// The full list is over 30000, so `nextMeshList` has to split it across the two calls.
		assertTrue(all.size() > 30000);
		Set<String> listed = meshes(square, server, 2);
		assertEquals(all.size(), listed.size());
		assertTrue(listed.containsAll(all));
	}

	/** The desktop AdmEngine's lookup on its small .adm file, from the point its main asks. */
	@Test
	public void admFileLooksTheCityUp() throws Exception {
		AdmEngine adm = new AdmEngine("src/test/resources/mapdata/trafinfodata/evleria.adm");
		// The point is given in the raw units the tool's own `main` uses; the same point gives the
		// city with `ACT_CITY` and the district with `ACT_DISTRIC`.
		AdmEngine.MapCityData city = adm.MapCityDataMgrGetByXY(418743801, 143847647, AdmEngine.ACT_CITY);
		assertEquals(110100, city.m_iAreaCode);
		assertEquals("北京市", city.m_pName);
		assertEquals(110108, adm.MapCityDataMgrGetByXY(418743801, 143847647, AdmEngine.ACT_DISTRIC).m_iAreaCode);
		assertEquals(120100, adm.MapCityDataMgrGetByXY((int) (117.6 * DEG), (int) (39.0 * DEG), AdmEngine.ACT_CITY).m_iAreaCode);
		adm.close();
	}

	// ---------------------------------------------------------------- helpers

	/** A layer config with one layer of small meshes, as the tile server would have given it. */
	private void layerConf() throws IOException {
		// Layer 7 with a mesh width of 3600 is the layer the mesh tests place and count meshes on.
		Files.write(new File(dataDir, "layerconf.xml").toPath(), ("<layer-config version=\"1\">\n"
				+ "<layer id=\"7\" name=\"fine\" dlp=\"1\" meshwidth=\"3600\"/>\n</layer-config>\n").getBytes("UTF-8"));
		// The engine is loaded again so it reads the new config.
		M3DEngine.load(dataDir.getPath() + "/");
	}

	/**
	 * The centres of the meshes an area lists in that many calls; each call lists at most 30000,
	 * and no mesh twice except the one a call stopped at.
	 */
	private static Set<String> meshes(DownloadArea area, Maper3Server server, int calls) {
		Set<String> all = new HashSet<String>();
		for (int i = 0; i < calls; i++) {
			List<PreLoader.PreloadRequest> next = area.nextMeshList(server);
			// No call lists more than `MAXMESHBUFFERSIZE` meshes.
			assertTrue(next.size() <= DownloadArea.MAXMESHBUFFERSIZE);
			int before = all.size();
			for (PreLoader.PreloadRequest r : next)
				all.add(r.centerlon + "," + r.centerlat);
			// The set grows by the whole list minus at most one, the mesh the previous call
			// stopped at and this one starts with.
			assertTrue(all.size() >= before + next.size() - 1);
		}
		return all;
	}

	/** Runs the main looper (its clock too) until the condition holds, for up to the seconds given. */}
