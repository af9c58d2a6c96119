package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the map tile server, POST /Maper3/Maper3 (Maper3Server; the offline download
 * uses it too), answering from stubs/data/maper3.txt:
 * - type=3: the layer config (layerconf.xml) with the table's layers and versioninfo;
 * - type=5: the zoom config (zoomconf.xml) with the table's zoom values and map grades;
 * - type=9&of=N: the theme package, bytes N on of its gzip form (the client appends them to what
 *   it holds): gzip of [u32 BE length][payload], payload big-endian [int version], no files;
 * - no type: meshes. The body (little-endian, as IOToolSet writes it) is [int n] then n x (layer,
 *   centre lon, centre lat, delta lon, delta lat); the reply (little-endian, the client's default
 *   order) is [int layer config version][int zoom config version][int theme version] then per
 *   mesh asked, in order, [int size][size bytes]: for a layer of the table a 20-byte mesh, the
 *   five ints of its request, else size 0 (no data).
 * Replies other than the theme are framed [u32 BE length][payload], or the payload alone when the
 * request carries comp=0 (the client has dropped the framing).
 */
class Maper3 implements HttpHandler {

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] body = Http.body(ex);
		Map<String, String> q = Http.query(ex);
		String type = q.get("type");
		byte[] payload;
		if ("3".equals(type)) {
			payload = layerConf().getBytes("UTF-8");
		} else if ("5".equals(type)) {
			payload = zoomConf().getBytes("UTF-8");
		} else if ("9".equals(type)) {
			byte[] theme = theme();
			int of = Math.max(0, Math.min(theme.length, Http.intParam(q, "of", 0)));
			Http.send(ex, 200, Arrays.copyOfRange(theme, of, theme.length));
			return;
		} else if (type == null) {
			payload = meshes(body);
		} else {
			Http.send(ex, 404, ("unknown type " + type).getBytes("UTF-8"));
			return;
		}
		if ("0".equals(q.get("comp"))) {
			Http.send(ex, 200, payload);
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(payload);
			Http.send(ex, 200, ATTraffic.frame(out));
		}
	}

	/** The columns after the key of the first row of the table whose first columns are key. */
	static String[] row(String... key) {
		for (String line : Http.dataLines("maper3.txt")) {
			String[] f = line.split("\t");
			if (f.length > key.length && Arrays.equals(Arrays.copyOf(f, key.length), key))
				return Arrays.copyOfRange(f, key.length, f.length);
		}
		return null;
	}

	static int version(String what) {
		String[] v = row("version", what);
		return v == null ? 0 : Integer.parseInt(v[0].trim());
	}

	private static String info(String name) {
		String[] v = row("info", name);
		return v == null ? "" : v[0];
	}

	static String layerConf() {
		StringBuilder s = new StringBuilder();
		s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		s.append("<layer-config version=\"").append(version("layerconf")).append("\">\n");
		s.append("<versioninfo dataversion=\"").append(info("dataversion")).append("\" isbn=\"")
				.append(info("isbn")).append("\" censor=\"").append(info("censor")).append("\"/>\n");
		for (String line : Http.dataLines("maper3.txt")) {
			String[] f = line.split("\t");
			if (!f[0].equals("layer") || f.length < 4)
				continue;
			s.append("<layer id=\"").append(f[1].trim()).append("\" name=\"")
					.append(f.length > 4 ? f[4].trim() : "").append("\" dlp=\"").append(f[2].trim())
					.append("\" meshwidth=\"").append(f[3].trim()).append("\"/>\n");
		}
		s.append("</layer-config>\n");
		return s.toString();
	}

	static String zoomConf() {
		String[] z = row("zoom");
		int value = Integer.parseInt(z[0].trim());
		double factor = Double.parseDouble(z[1].trim());
		int count = Integer.parseInt(z[2].trim());
		StringBuilder s = new StringBuilder();
		s.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		s.append("<zoom-config version=\"").append(version("zoomconf")).append("\">\n");
		for (int i = 0; i < count; i++) {
			s.append("<zoom index=\"").append(i).append("\" value=\"").append(value).append("\"/>\n");
			value = (int)(value * factor);
		}
		String[] g = row("grade");
		s.append("<map-grade-zoom-index country=\"").append(g[0].trim()).append("\" province=\"")
				.append(g[1].trim()).append("\" city=\"").append(g[2].trim()).append("\" street=\"")
				.append(g[3].trim()).append("\"/>\n");
		s.append("</zoom-config>\n");
		return s.toString();
	}

	static byte[] theme() throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(payload);
		p.writeInt(version("theme"));
		p.flush();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(new GZIPOutputStream(zipped));
		out.writeInt(payload.size());
		payload.writeTo(out);
		out.close();
		return zipped.toByteArray();
	}

	static byte[] meshes(byte[] body) {
		ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
		int n = body.length >= 4 ? in.getInt() : 0;
		List<String> lines = Http.dataLines("maper3.txt");
		ByteBuffer out = ByteBuffer.allocate(12 + n * 24).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(version("layerconf")).putInt(version("zoomconf")).putInt(version("theme"));
		for (int i = 0; i < n && in.remaining() >= 20; i++) {
			int[] req = new int[5];
			for (int j = 0; j < 5; j++)
				req[j] = in.getInt();
			if (hasLayer(lines, req[0])) {
				out.putInt(20);
				for (int v : req)
					out.putInt(v);
			} else {
				out.putInt(0);
			}
		}
		return Arrays.copyOf(out.array(), out.position());
	}

	private static boolean hasLayer(List<String> lines, int id) {
		for (String line : lines) {
			String[] f = line.split("\t");
			if (f[0].equals("layer") && f.length > 1 && Integer.parseInt(f[1].trim()) == id)
				return true;
		}
		return false;
	}
}
