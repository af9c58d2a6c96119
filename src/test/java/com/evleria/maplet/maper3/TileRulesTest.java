package com.evleria.maplet.maper3;

import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evleria.m3d.M3DEngine;
import com.evleria.stub.StubServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tile server's rules as Maper3Server follows them: each mesh asked is answered in its place
 * (one with no data too), a newer version that a mesh reply carries brings that config, and a queued
 * mesh makes the server busy.
 */
@RunWith(RobolectricTestRunner.class)
public class TileRulesTest {

	private Maper3Server server;

	@Before
	public void setUp() {
		TestDevice.startStubServer();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.onPause();
		StubServer.stop();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static void write(String path, String text) throws Exception {
		new File(path).getParentFile().mkdirs();
		FileWriter w = new FileWriter(path);
		w.write(text);
		w.close();
	}

	@Test
	public void aNewerVersionInAMeshReplyBringsTheNewConfigAndEachMeshItsData() throws Exception {
		final String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/";
		// held already: the zoom config and theme of the server's versions, an older layer config
		write(dir + "layerconf.xml", "<layer-config version=\"2\">\n<layer id=\"2\" dlp=\"2\" meshwidth=\"90000\"/>\n</layer-config>\n");
		write(dir + "zoomconf.xml", "<zoom-config version=\"2\">\n<zoom index=\"0\" value=\"3\"/>\n</zoom-config>\n");
		new File(dir + "theme").mkdirs();
		DataOutputStream theme = new DataOutputStream(new FileOutputStream(dir + "theme/version.dat"));
		theme.writeInt(1);
		theme.close();
		M3DEngine.load(dir);
		server = Maper3Server.getInstance(dir, RuntimeEnvironment.getApplication(), null, null);
		server.setBaseUrl("http://app1.roadinfo.example:8084");

		// a mesh of a layer the server lacks, then one it has
		final int lon = 419031000 / 90000 * 90000 + 45000, lat = 143671320 / 90000 * 90000 + 45000;
		server.addRequest(new int[] { 7, 1, lon, lat, 90000, 90000, 2, 2, lon, lat, 90000, 90000 }, true);
		// the data version is read from the new config after the engine reloads it
		TestDevice.waitFor("the new layer config", () -> M3DEngine.getMeshWidth(1) > 0 && server.getDataVersion().length() > 0);
		assertTrue(read(new File(dir + "layerconf.xml")).contains("<layer-config version=\"3\""));
		assertEquals(360000, M3DEngine.getMeshWidth(1));
		assertEquals(2, M3DEngine.getMeshStat(2, lon, lat));
		assertEquals("1.12.0601.1", server.getDataVersion());

		// a mesh queued while the server waits makes it busy at once, before its thread wakes
		TestDevice.waitFor("the server idle", server::isIdle);
		synchronized (ReflectionHelpers.getField(server, "todoList")) {
			server.addRequest(new int[] { 2, 2, lon + 90000, lat, 90000, 90000 }, true);
			assertFalse(server.isIdle());
		}
	}
}
