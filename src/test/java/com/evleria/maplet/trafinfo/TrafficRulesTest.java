/*
 * Feeds TIDataParser.parse hand-built big-endian replies and checks the cells it returns, along
 * with the batch time and wait time it keeps statically. It then drives a HelloMap with traffic on
 * against the stub server to see which city code it asks for. The replies built here are laid out
 * as: a short, a packed time, a wait in minutes and a group-count byte. Each group follows as an
 * event code, a cell count, the first location code, an encoding byte and then the remaining
 * cells.
 */
package com.evleria.maplet.trafinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evleria.maplet.HelloMap;
import com.evleria.maplet.maper3.Maper3Server;
import com.evleria.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules live traffic rests on: how a reply's location cells decode (TIDataParser), and which
 * city the map's centre asks for (TrafInfoMgr4 over the city-code stub).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficRulesTest {

	@After
	public void tearDown() {
		StubServer.stop();
	}

	private static void cell(TIDataCell c, int evt, int loc, int dir) {
		assertEquals(evt, c.evtcode);
		assertEquals(loc, c.loccode);
		assertEquals(dir, c.dir);
	}

	@Test
	public void cellsDecodeInEachOfTheFourEncodings() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		// Hours sit in the top 5 bits and minutes in the next 6. The low 5 bits hold 15 for 30
		// seconds, so seconds are kept halved: 9 << 11 | 12 << 5 | 15 = 18831.
		out.writeShort(9 << 11 | 12 << 5 | 15);	// 09:12:30
		out.writeShort(5);						// minutes to wait
		// In each group's encoding byte, the bits above bit 0 give the encoding and bit 0 gives
		// the direction of the group's first cell.
		out.writeByte(4);
		// 1: one byte a cell, delta << 1 | dir
		out.writeShort(101); out.writeShort(3); out.writeShort(1200); out.writeByte(1 << 1 | 0);
		// Worked example: 1 << 1 | 1 is a delta of 1 with direction 1, giving 1201. Then 2 << 1 |
		// 0 adds 2 with direction 0, giving 1203.
		out.writeByte(1 << 1 | 1); out.writeByte(2 << 1 | 0);
		// 2: two 12-bit cells in three little-endian bytes, a last single one in the low bits
		out.writeShort(108); out.writeShort(4); out.writeShort(2000); out.writeByte(2 << 1 | 1);
		out.write(new byte[] { 0x03, 0x20, 0x01 });
		out.write(new byte[] { (byte) 0x91, 0x01, 0x00 });
		// 3: an unsigned short a cell
		out.writeShort(1); out.writeShort(2); out.writeShort(5000); out.writeByte(3 << 1 | 1);
		// 4000 << 1 | 1 adds 4000 to 5000 with direction 1, giving 9000.
		out.writeShort(4000 << 1 | 1);
		// 4: an unsigned short delta and a direction byte a cell
		out.writeShort(2); out.writeShort(2); out.writeShort(20000); out.writeByte(4 << 1 | 0);
		// 40000 is above the largest signed short, so the delta must be read unsigned to reach
		// 20000 + 40000 = 60000.
		out.writeShort(40000); out.writeByte(1);
		out.flush();

		List<TIDataCell> cells = TIDataParser.parse(bytes.toByteArray());
		// The groups hold 3 + 4 + 2 + 2 = 11 cells. Each group's header location is its first
		// cell, and every later cell is a delta from the one before it.
		assertEquals(11, cells.size());
		cell(cells.get(0), 101, 1200, 0);
		cell(cells.get(1), 101, 1201, 1);
		cell(cells.get(2), 101, 1203, 0);
		cell(cells.get(3), 108, 2000, 1);
		cell(cells.get(4), 108, 2009, 0);
		cell(cells.get(5), 108, 2010, 1);
		cell(cells.get(6), 108, 2210, 1);
		cell(cells.get(7), 1, 5000, 1);
		cell(cells.get(8), 1, 9000, 1);
		cell(cells.get(9), 2, 20000, 0);
		cell(cells.get(10), 2, 60000, 1);
		assertEquals(9 << 11 | 12 << 5 | 15, TIDataParser.getbatchtime());
		assertEquals(5, TIDataParser.gettime2wait());
	}

	@Test
	public void aReplyKeepsAllOfMoreThan127Groups() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(5);
		// 128 written as a byte reads back as -128 if taken as signed, so all 128 groups survive
		// only when the count is read unsigned.
		out.writeByte(128);
		for (int i = 0; i < 128; i++) {
			out.writeShort(101); out.writeShort(1); out.writeShort(1000 + i); out.writeByte(1 << 1 | 0);
		}
		out.flush();
		assertEquals(128, TIDataParser.parse(bytes.toByteArray()).size());
	}

	private static int cityCodeAt(double lon, double lat) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("maper3datadir", app.getFilesDir().getAbsolutePath() + "/").commit();
		// Degrees become map units by × 3,600,000 and rounding; for example, 106.5516 gives
		// 383,585,760.
		HelloMap map = new HelloMap(app, (int) Math.round(lon * 3600000),
				(int) Math.round(lat * 3600000), 3);
		map.setTrafCityCodeBaseUrl("http://app0.roadinfo.example:8081/cgi-bin");
		map.setTrafInfoStat(true);
		long end = System.currentTimeMillis() + 15000;
		// The code stays 0 until a reply arrives. The loop advances the main looper 200 ms at a
		// time and sleeps briefly so other threads can run, giving up after 15 real seconds; a
		// timeout returns 0 and fails the caller's assertion.
		while (map.MapGetCityCode() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
		int code = map.MapGetCityCode();
		map.ExitMap();
		return code;
	}

	@Test
	public void municipalitiesAskByTheirProvinceCodeOtherCitiesByTheirOwn() throws Exception {
		StubServer.start();
		// The municipality is expected to ask by 500000, not by its own 500100, while 广州 keeps its
		// city code 440100.
		assertEquals(500000, cityCodeAt(106.5516, 29.5630));	// 重庆 500100
		assertEquals(440100, cityCodeAt(113.2644, 23.1291));	// 广州
		((Maper3Server) ReflectionHelpers.getStaticField(Maper3Server.class, "mInstance")).onPause();
	}
}
