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
 * Stands in for the traffic-report server, POST /trafchat/SaveUserDataServlet (UploadDetail through
 * SendRequestTool). The body is a TrafInfoReport, big-endian:
 * "UGTD", 01, "HDRD", app, version, user name (u8 length + UTF-8 each), IMSI (u8 length + one byte
 * a character), "BSTD", u16 year, u8 month, day, hour, minute, u8 type, u8 subtype, i32 lon,
 * i32 lat (1/3,600,000 degree), i16 side, u32 length + UTF-8 description, u8 length + lane,
 * i32 validity in minutes, then optional "EXPD"/"EXSD"/"EXVD" blocks (u8 length + file extension,
 * u32 length + data), and "DEND" as the last four bytes.
 *
 * The reply is the text "true" when the report is well formed (every field in place, the date a
 * date, type 1-4 with its subtypes, the position a longitude and a latitude), else "false".
 * Well-formed reports are kept in memory (received()), appended to target/stub-state/reports.txt
 * and printed.
 */
public class TrafficReport implements HttpHandler {

	private static final String STATE_FILE = "reports.txt";
	private static final int DEGREE = 3600000;

	/** A received report, its fields as sent. */
	public static final class Report {
		public String app, version, user, imsi, desc, lane;
		public int year, month, day, hour, minute;
		public int type, subtype, lon, lat, side, validity;
		public final List<String> attachments = new ArrayList<String>();

		@Override
		public String toString() {
			return String.format("type %d/%d lon %.5f lat %.5f side %d valid %d min user \"%s\" imsi \"%s\" desc \"%s\"%s",
					type, subtype, lon / (double) DEGREE, lat / (double) DEGREE, side, validity, user,
					imsi, desc, attachments.isEmpty() ? "" : " attachments " + attachments);
		}
	}

	private static final List<Report> received = new ArrayList<Report>();

	/** The well-formed reports received so far, oldest first. */
	public static synchronized List<Report> received() {
		return Collections.unmodifiableList(new ArrayList<Report>(received));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Report report = parse(Http.body(ex));
		if (report != null)
			keep(report);
		Http.send(ex, 200, (report != null ? "true" : "false").getBytes(StandardCharsets.UTF_8));
	}

	private static synchronized void keep(Report report) {
		received.add(report);
		System.out.println("stub server: traffic report received: " + report);
		File dir = Http.stateDir();
		try {
			dir.mkdirs();
			Files.write(new File(dir, STATE_FILE).toPath(),
					(report + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.out.println("stub server: cannot save the report in " + dir + ": " + e);
		}
	}

	/** The report in the body, or null when it is not well formed. */
	static Report parse(byte[] body) {
		ByteBuffer in = ByteBuffer.wrap(body); // big-endian
		Report r = new Report();
		try {
			if (!tag(in, "UGTD") || in.get() != 1 || !tag(in, "HDRD"))
				return null;
			r.app = utf8(in, in.get() & 0xff);
			r.version = utf8(in, in.get() & 0xff);
			r.user = utf8(in, in.get() & 0xff);
			byte[] imsi = new byte[in.get() & 0xff];
			in.get(imsi);
			r.imsi = new String(imsi, StandardCharsets.ISO_8859_1);
			if (!tag(in, "BSTD"))
				return null;
			r.year = in.getShort() & 0xffff;
			r.month = in.get();
			r.day = in.get();
			r.hour = in.get();
			r.minute = in.get();
			if (r.month < 1 || r.month > 12 || r.day < 1 || r.day > 31 || r.hour < 0 || r.hour > 23
					|| r.minute < 0 || r.minute > 59)
				return null;
			r.type = in.get();
			r.subtype = in.get();
			// subtypes: 1 accident small/big, 2 check drunk/violation, 3 road slow/congested,
			// 4 event repairs/snow and rain/leader; 0 none chosen
			if (r.type < 1 || r.type > 4 || r.subtype < 0 || r.subtype > (r.type == 4 ? 3 : 2))
				return null;
			r.lon = in.getInt();
			r.lat = in.getInt();
			if (Math.abs(r.lon) > 180 * DEGREE || Math.abs(r.lat) > 90 * DEGREE)
				return null;
			r.side = in.getShort();
			int descLength = in.getInt();
			if (descLength < 0 || descLength > in.remaining())
				return null;
			r.desc = utf8(in, descLength);
			r.lane = utf8(in, in.get() & 0xff);
			r.validity = in.getInt();
			if (r.validity < 0)
				return null;
			while (in.remaining() > 4) {
				String block = ascii(in, 4);
				if (!block.equals("EXPD") && !block.equals("EXSD") && !block.equals("EXVD"))
					return null;
				String ext = ascii(in, in.get() & 0xff);
				int length = in.getInt();
				if (length < 0 || length > in.remaining())
					return null;
				in.position(in.position() + length);
				r.attachments.add(block + " ." + ext + " " + length + " bytes");
			}
			if (!tag(in, "DEND") || in.hasRemaining())
				return null;
			return r;
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			return null;
		}
	}

	private static boolean tag(ByteBuffer in, String tag) {
		return ascii(in, 4).equals(tag);
	}

	private static String ascii(ByteBuffer in, int n) {
		byte[] b = new byte[n];
		in.get(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	private static String utf8(ByteBuffer in, int n) {
		byte[] b = new byte[n];
		in.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
