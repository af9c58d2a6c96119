package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the flow-statistics server, POST /FlowCount/FlowCount on port 8081 of
 * Constant.URL_UPLOAD (com.evleria.flowcount.FlowCount, server set by ApplicationEx), body
 * application/octet-stream, big-endian: "FLOWDATA"; u8 n + protocol version; u8 sdk; u8 n + app
 * name; u8 n + app version; u8 n + IMSI; u32 mobile rx, mobile tx, Wi-Fi rx, Wi-Fi tx since the
 * last upload; u8 dates; per date u16 year, u8 month, u8 day, u8 URLs; per URL u16 n + n bytes,
 * u8 hours; per hour u8 hour, u32 clicks, Wi-Fi up, Wi-Fi down, mobile up, mobile down.
 *
 * 200 when the body reads so to its end (FlowCount then drops or deletes what it sent), 400
 * otherwise, so the app keeps it for a later upload. Each hour's figures are kept in memory
 * (received()), appended to target/stub-state/flowcount.txt and counted on the console, as
 * "app version imsi yyyy-mm-dd hour url clicks wifiUp wifiDown mobileUp mobileDown" (tab-separated).
 */
public class FlowFigures implements HttpHandler {

	private static final String STATE_FILE = "flowcount.txt";

	private static final List<String> received = new ArrayList<String>();

	/** The hourly figures received so far, oldest first. */
	public static synchronized List<String> received() {
		return Collections.unmodifiableList(new ArrayList<String>(received));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		List<String> figures;
		try {
			figures = read(ByteBuffer.wrap(Http.body(ex)));
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			Http.send(ex, 400, ("not flow figures: " + e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		keep(figures);
		Http.send(ex, 200, new byte[0]);
	}

	static List<String> read(ByteBuffer in) {
		if (!"FLOWDATA".equals(string(in, 8)))
			throw new IllegalArgumentException("no FLOWDATA head");
		string(in, u8(in)); // protocol version
		u8(in); // sdk
		String head = string(in, u8(in)) + "\t" + string(in, u8(in)) + "\t" + string(in, u8(in));
		in.position(in.position() + 16); // totals since the last upload
		List<String> figures = new ArrayList<String>();
		int dates = u8(in);
		for (int d = 0; d < dates; d++) {
			String date = String.format("%04d-%02d-%02d", in.getShort() & 0xFFFF, u8(in), u8(in));
			int urls = u8(in);
			for (int u = 0; u < urls; u++) {
				String url = string(in, in.getShort() & 0xFFFF);
				int hours = u8(in);
				for (int h = 0; h < hours; h++) {
					StringBuilder line = new StringBuilder(head).append('\t').append(date)
							.append('\t').append(u8(in)).append('\t').append(url);
					for (int i = 0; i < 5; i++)
						line.append('\t').append(in.getInt() & 0xFFFFFFFFL);
					figures.add(line.toString());
				}
			}
		}
		if (in.hasRemaining())
			throw new IllegalArgumentException(in.remaining() + " bytes after the figures");
		return figures;
	}

	private static int u8(ByteBuffer in) {
		return in.get() & 0xFF;
	}

	private static String string(ByteBuffer in, int n) {
		byte[] b = new byte[n];
		in.get(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static synchronized void keep(List<String> figures) {
		received.addAll(figures);
		StringBuilder lines = new StringBuilder();
		for (String line : figures)
			lines.append(line).append('\n');
		System.out.println("stub server: flow figures received: " + figures.size() + " hourly records");
		File dir = Http.stateDir();
		try {
			dir.mkdirs();
			Files.write(new File(dir, STATE_FILE).toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.out.println("stub server: cannot save flow figures in " + dir + ": " + e);
		}
	}
}
