package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers the stub endpoints share: the request's query and body, the reply, and the data files
 * in stubs/data/ and the state directory target/stub-state/ (system property stub.state).
 */
final class Http {

	private Http() {
	}

	/** Query parameters, each decoded once (UTF-8); the first of a repeated name wins. */
	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!map.containsKey(name))
				map.put(name, value);
		}
		return map;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static int intParam(Map<String, String> q, String name, int def) {
		try {
			return Integer.parseInt(q.get(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1)
			out.write(chunk, 0, n);
		return out.toByteArray();
	}

	/** Sends the status and body with its Content-Length. */
	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	static File dataFile(String name) {
		return new File("stubs/data", name);
	}

	/** The lines of a data file, without blank lines and lines starting with '#'. */
	static List<String> dataLines(String name) {
		List<String> lines = new ArrayList<String>();
		try {
			for (String line : Files.readAllLines(dataFile(name).toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0 && !line.startsWith("#"))
					lines.add(line);
			}
		} catch (IOException e) {
			System.out.println("stub server: cannot read " + dataFile(name) + ": " + e);
		}
		return lines;
	}

	static File stateDir() {
		return new File(System.getProperty("stub.state", "target/stub-state"));
	}
}
