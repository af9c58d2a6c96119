package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the POI server, POST /AntPoi/AntPoi, over the POI table stubs/data/pois.txt
 * (name, pinyin, address, phone, lon, lat, type; degrees). Points in the query are in
 * 1/3,600,000 degree; KW comes URL-encoded twice, so it is decoded twice.
 * - type=1 (POINetSearchThread) KW, lon, lat, limit: the POIs that match KW, nearest the point
 *   first, at most limit. Reply: byte 1, int n, n x {int lon, int lat, byte len + name,
 *   byte len + address, byte len + phone}. No match: byte 1, int 0 (the app says "未找到…").
 * - type=2 (POIInputSearchThread) KW, lon, lat: the names of the matching POIs, nearest first,
 *   at most SUGGESTIONS. Reply: byte 2, int n, n x {byte len + name}.
 * - type=3 (PanelBubble) centerlon, centerlat, radius (m): the name of the POI nearest the point
 *   within radius. Reply: byte 3, byte len + name; none there: byte 3, byte 0 (the app then names
 *   the point "地图点选地点").
 * A POI matches KW when its name, address or phone holds KW, or its pinyin holds KW's letters
 * (case and spaces ignored). Strings are UTF-16 units after a one-byte count, at most 127.
 * Integers and units are little-endian: the readers (com.evleria.tools.ByteBuffer) set no order.
 * Another type is answered with status 400.
 */
class AntPoi implements HttpHandler {

	static final int SUGGESTIONS = 10;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Http.body(ex);
		Map<String, String> q = Http.query(ex);
		String type = q.get("type");
		LittleEndianOut out = new LittleEndianOut();
		if ("1".equals(type)) {
			List<Poi> found = search(keyword(q), Http.intParam(q, "lon", 0), Http.intParam(q, "lat", 0),
					Http.intParam(q, "limit", 50));
			out.write(1);
			out.writeInt(found.size());
			for (Poi p : found) {
				out.writeInt(p.lon);
				out.writeInt(p.lat);
				out.string(p.name);
				out.string(p.address);
				out.string(p.phone);
			}
		} else if ("2".equals(type)) {
			List<Poi> found = search(keyword(q), Http.intParam(q, "lon", 0), Http.intParam(q, "lat", 0),
					SUGGESTIONS);
			out.write(2);
			out.writeInt(found.size());
			for (Poi p : found)
				out.string(p.name);
		} else if ("3".equals(type)) {
			Poi p = nameAt(Http.intParam(q, "centerlon", 0), Http.intParam(q, "centerlat", 0),
					Http.intParam(q, "radius", 0));
			out.write(3);
			out.string(p == null ? "" : p.name);
		} else {
			Http.send(ex, 400, ("unknown type " + type).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Http.send(ex, 200, out.toByteArray());
	}

	/** KW decoded the second time; "" when absent. */
	private static String keyword(Map<String, String> q) {
		String kw = q.get("KW");
		return kw == null ? "" : Http.decode(kw).trim();
	}

	static List<Poi> search(String key, final int lon, final int lat, int limit) {
		List<Poi> found = new ArrayList<Poi>();
		if (key.length() == 0)
			return found;
		for (Poi p : pois()) {
			if (p.matches(key))
				found.add(p);
		}
		Collections.sort(found, new Comparator<Poi>() {
			@Override
			public int compare(Poi a, Poi b) {
				return Double.compare(a.metresTo(lon, lat), b.metresTo(lon, lat));
			}
		});
		return found.size() > limit ? found.subList(0, Math.max(limit, 0)) : found;
	}

	static Poi nameAt(int lon, int lat, int radius) {
		Poi best = null;
		double bestM = Double.MAX_VALUE;
		for (Poi p : pois()) {
			double m = p.metresTo(lon, lat);
			if (m <= radius && m < bestM) {
				best = p;
				bestM = m;
			}
		}
		return best;
	}

	static List<Poi> pois() {
		List<Poi> list = new ArrayList<Poi>();
		for (String line : Http.dataLines("pois.txt")) {
			String[] f = line.split("\t");
			list.add(new Poi(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5])));
		}
		return list;
	}

	static class Poi {
		final String name, pinyin, address, phone;
		final int lon, lat;

		Poi(String name, String pinyin, String address, String phone, double lon, double lat) {
			this.name = name;
			this.pinyin = pinyin.replace(" ", "").toLowerCase(Locale.ROOT);
			this.address = address;
			this.phone = phone;
			this.lon = (int) Math.round(lon * 3600000);
			this.lat = (int) Math.round(lat * 3600000);
		}

		boolean matches(String key) {
			String letters = key.replace(" ", "").toLowerCase(Locale.ROOT);
			return name.contains(key) || address.contains(key) || phone.contains(key)
					|| (letters.length() > 0 && pinyin.contains(letters));
		}

		double metresTo(int x, int y) {
			return Welcome.distanceKm(lon / 3600000.0, lat / 3600000.0, x / 3600000.0, y / 3600000.0) * 1000;
		}
	}

	/** Little-endian writer. */
	private static class LittleEndianOut extends ByteArrayOutputStream {
		void writeInt(int v) {
			for (int i = 0; i < 4; i++)
				write(v >>> (8 * i));
		}

		void string(String s) {
			if (s.length() > 127)
				s = s.substring(0, 127);
			write(s.length());
			for (int i = 0; i < s.length(); i++) {
				write(s.charAt(i));
				write(s.charAt(i) >>> 8);
			}
		}
	}
}
