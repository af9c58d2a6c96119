package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stands in for the update server, /AntUpdate/update.do on port 8083 of Constant.URL_APK_UPDATE
 * (com.evleria.download.service.DownloadService).
 *
 * - POST ?type=check, body text/xml {@code <requestup type="check"><APP>..</APP>..<VER>..</VER>
 *   <PACKAGE>..</PACKAGE></requestup>}: the reply is
 *   {@code <responseup><res type="0"/><status>S</status>[<appinfo><catalog/><url/><filename/>
 *   <size/><ver/></appinfo>]</responseup>}, S computed from the version asked and the update
 *   record (stubs/data/update.txt, or the file the system property stub.update names): 0 when the
 *   record's kind is none or the version asked is not older than the record's, else 1 (optional)
 *   or 2 (forced). The version goes out with '_' for '.', as the app shows it back with dots.
 *   Errors go in res type: 4 a body that is not XML, 5 no APP or VER, 3 an app the record does
 *   not know (DownloadConstants' codes).
 * - ?type=download&file=NAME (POST or GET): the record's file, size bytes made from its name, from
 *   the offset of the Range header asked ("bytes=N", "bytes=N-" or "bytes=N-M"; 206), or whole
 *   (200), at about 200 KB a second. The app appends what it gets to what it has.
 *
 * The record is read at each request, so editing it while the server runs offers a new version.
 */
class AntUpdate implements HttpHandler {

	static final String RECORD = "update.txt";
	/** A served file goes out CHUNK bytes every CHUNK_MS milliseconds. */
	static final int CHUNK = 8192, CHUNK_MS = 40;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] body = Http.body(ex);
		Map<String, String> q = Http.query(ex);
		Map<String, String> record = record();
		if ("download".equals(q.get("type"))) {
			String file = q.get("file");
			if (file == null || !file.equals(record.get("file"))) {
				Http.send(ex, 404, ("no file " + file).getBytes(StandardCharsets.UTF_8));
				return;
			}
			sendRange(ex, file, Long.parseLong(record.get("size").trim()));
			return;
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		String reply = check(body, record, "http://" + host + ex.getRequestURI().getPath());
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		Http.send(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
	}

	/** The reply to an update check; base is the address the file is served from. */
	static String check(byte[] body, Map<String, String> record, String base) {
		String app, ver;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			app = text(doc, "APP");
			ver = text(doc, "VER");
		} catch (Exception e) {
			return reply(4, 0, null);
		}
		if (app == null || ver == null || app.length() == 0 || ver.length() == 0)
			return reply(5, 0, null);
		if (!app.equals(record.get("app")))
			return reply(3, 0, null);
		String kind = record.get("kind");
		int status = 0;
		if (compare(ver, record.get("version")) < 0)
			status = "forced".equals(kind) ? 2 : "optional".equals(kind) ? 1 : 0;
		if (status == 0)
			return reply(0, 0, null);
		String file = record.get("file");
		String info = "<appinfo><catalog>" + escape(record.get("catalog")) + "</catalog>"
				+ "<url>" + escape(base + "?type=download&file=" + file) + "</url>"
				+ "<filename>" + escape(file) + "</filename>"
				+ "<size>" + record.get("size").trim() + "</size>"
				+ "<ver>" + record.get("version").replace('.', '_') + "</ver></appinfo>";
		return reply(0, status, info);
	}

	private static String reply(int res, int status, String appinfo) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><responseup><res type=\"" + res + "\"/>"
				+ "<status>" + status + "</status>" + (appinfo == null ? "" : appinfo) + "</responseup>";
	}

	private static String text(Document doc, String tag) {
		NodeList list = doc.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	/** Compares dotted versions number by number ("1.10.0" is newer than "1.9.9"). */
	static int compare(String a, String b) {
		String[] x = a.trim().split("[._]"), y = b.trim().split("[._]");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int u = i < x.length ? number(x[i]) : 0, v = i < y.length ? number(y[i]) : 0;
			if (u != v)
				return u < v ? -1 : 1;
		}
		return 0;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The record's "key=value" lines. */
	static Map<String, String> record() {
		Map<String, String> record = new HashMap<String, String>();
		File file = new File(System.getProperty("stub.update", Http.dataFile(RECORD).getPath()));
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				if (!line.startsWith("#") && eq > 0)
					record.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (IOException e) {
			System.out.println("stub server: cannot read " + file + ": " + e);
		}
		return record;
	}

	/**
	 * Sends a served file, size bytes made from its name, from the offset of the Range header
	 * asked ("bytes=N", "bytes=N-", "bytes=N-M": 206), else whole (200), at about 200 KB a
	 * second; an offset past the end gets 416.
	 */
	static void sendRange(HttpExchange ex, String name, long size) throws IOException {
		long from = 0, to = size - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.trim().startsWith("bytes=")) {
			String[] ends = range.trim().substring(6).split("-", -1);
			from = Long.parseLong(ends[0].trim());
			if (ends.length > 1 && ends[1].trim().length() > 0)
				to = Math.min(to, Long.parseLong(ends[1].trim()));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				Http.send(ex, 416, new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
		}
		byte[] part = new byte[(int) (to - from + 1)];
		for (int i = 0; i < part.length; i++)
			part[i] = fileByte(name, from + i);
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(range == null ? 200 : 206, part.length == 0 ? -1 : part.length);
		// about 200 KB a second, as over a phone's network, so that a download's progress shows
		OutputStream out = ex.getResponseBody();
		for (int off = 0; off < part.length; off += CHUNK) {
			out.write(part, off, Math.min(CHUNK, part.length - off));
			out.flush();
			try {
				Thread.sleep(CHUNK_MS);
			} catch (InterruptedException e) {
				break;
			}
		}
		out.close();
	}

	/** Byte i of a served file: the same name always gives the same bytes, so a resume fits. */
	static byte fileByte(String name, long i) {
		return (byte) (name.hashCode() + i * 31 + (i >> 8));
	}
}
