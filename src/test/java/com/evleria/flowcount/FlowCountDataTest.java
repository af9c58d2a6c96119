/*
 * Checks the figures FlowCount saves by parsing its file directly. started() gives a FlowCount
 * with earlier figures deleted and one finished request. Each test then adds requests with
 * addData, calls freeData, and reads the single flowcount file. readFigures walks the file: a
 * FLOWDATA header, length-prefixed fields, then dates that hold URLs that hold hours of five
 * unsigned counters. It sums each URL's counters across every date and hour.
 */
package com.evleria.flowcount;

import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * FlowCount's saved figures: each URL's requests add up per hour, Wi-Fi and mobile apart, and
 * only manual requests count as clicks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowCountDataTest {

	@Test
	public void savedFiguresSumEachUrlsRequests() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FlowCount fc = started(app);
		// Two Wi-Fi requests to one URL sum to 110 up and 220 down; the first and third calls pass
		// true, so clicks comes to 2.
		fc.addData("http://a.example/x", FlowCount.FLOWCOUNT_NETTYPE_WIFI, 100, 200, true);
		fc.addData("http://a.example/x", FlowCount.FLOWCOUNT_NETTYPE_WIFI, 10, 20, false);
		fc.addData("http://a.example/x", FlowCount.FLOWCOUNT_NETTYPE_MOBILE, 1, 2, true);
		// This URL's only request passes false, so its click count and both Wi-Fi columns stay 0.
		fc.addData("http://b.example/y", FlowCount.FLOWCOUNT_NETTYPE_MOBILE, 5, 6, false);
		fc.freeData();
		Map<String, long[]> sums = readFigures(savedFile(app));

		// click, wifi up, wifi down, mobile up, mobile down
		assertArrayEquals(new long[] {2, 110, 220, 1, 2}, sums.get("http://a.example/x"));
		assertArrayEquals(new long[] {0, 0, 0, 5, 6}, sums.get("http://b.example/y"));
	}

	@Test
	public void figuresLargerThanTenKilobytesAreSaved() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FlowCount fc = started(app);
		// 200 URLs with their hour figures take about 16 KB; the file counts URLs in one byte.
		for (int i = 0; i < 200; i++) {
			fc.addData("http://traffic.example/some/longer/path/of/the/request/" + i,
					FlowCount.FLOWCOUNT_NETTYPE_WIFI, 1, 2, false);
		}
		fc.freeData();

		// Checking the last URL added shows the file was written to its end; readFigures also
		// fails if any bytes are left over.
		assertArrayEquals(new long[] {0, 1, 2, 0, 0},
				readFigures(savedFile(app)).get("http://traffic.example/some/longer/path/of/the/request/199"));
	}

	/** A FlowCount with no saved figures and one finished request. */
	private static FlowCount started(Application app) {
		TestDevice.grant();
		// deleteAll clears saved figures, so the sums start from zero and savedFile finds only
		// this run's file.
		FlowCount fc = new FlowCount(app, 35, "traffic", "1.0");
		fc.deleteAll();
		// A finished request makes freeData keep the figures; without a server it saves them.
		fc.netStart("stat", false, true);
		fc.netFinish("stat");
		return fc;
	}

	/** The one saved figures file. */
	private static byte[] savedFile(Application app) throws Exception {
		List<String> files = new ArrayList<String>();
		for (String name : app.fileList()) {
			if (name.startsWith("flowcount")) {
				files.add(name);
			}
		}
		// Exactly one flowcount file is required; a leftover file fails here rather than having
		// its figures mixed in.
		assertEquals(1, files.size());
		return Files.readAllBytes(new File(app.getFilesDir(), files.get(0)).toPath());
	}

	/** Sums the saved per-hour figures of each URL over all dates and hours. */
	private static Map<String, long[]> readFigures(byte[] saved) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
		byte[] head = new byte[8];
		in.readFully(head);
		// The header must be the eight ASCII bytes FLOWDATA; each field after it is read as a
		// one-byte length followed by that many bytes.
		assertEquals("FLOWDATA", new String(head, "US-ASCII"));
		in.skipBytes(in.readUnsignedByte());	// protocol version
		in.readUnsignedByte();					// sdk
		in.skipBytes(in.readUnsignedByte());	// app name
		in.skipBytes(in.readUnsignedByte());	// app version
		in.skipBytes(in.readUnsignedByte());	// imsi
		in.skipBytes(16);						// totals since the last upload
		Map<String, long[]> sums = new HashMap<String, long[]>();
		int dates = in.readUnsignedByte();
		for (int d = 0; d < dates; d++) {
			in.skipBytes(4);					// year, month, day
			int urls = in.readUnsignedByte();
			for (int u = 0; u < urls; u++) {
				byte[] url = new byte[in.readUnsignedShort()];
				in.readFully(url);
				// computeIfAbsent merges a URL that appears under several dates into a single sum.
				long[] sum = sums.computeIfAbsent(new String(url, "US-ASCII"), k -> new long[5]);
				int hours = in.readUnsignedByte();
				for (int h = 0; h < hours; h++) {
					in.readUnsignedByte();		// hour
					for (int i = 0; i < 5; i++) {
						// Each counter is a 4-byte int read as unsigned, so 0xFFFFFFFF adds
						// 4294967295 instead of -1.
						sum[i] += in.readInt() & 0xFFFFFFFFL;
					}
				}
			}
		}
		// No bytes may remain; a wrong count or length would leave data unread and fail here.
		assertEquals(0, in.available());
		return sums;
	}
}
