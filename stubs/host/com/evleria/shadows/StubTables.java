/*
 * Part of the plain stand-ins for the native map and POI libraries (libant_m4, libant_i2,
 * libant_lw3d): the small city, POI and road tables they answer from, stubs/data/cities.txt (the
 * stub servers' table), stubs/data/pois.txt and the courses of stubs/data/traffic.txt
 * (tab-separated, # comments; the files' first lines name the columns).
 */
package com.evleria.shadows;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class StubTables {
	/** Coordinates are ints in 1/3,600,000 degree, as everywhere in the app. */
	static final double UNITS = 3600000.0;
	/** How far from its centre a place of cities.txt reaches when the table gives no radius. */
	static final double DEFAULT_RADIUS_KM = 60;

	static class City {
		String name;
		int code;
		String provName;
		int provCode;
		int lon, lat;
		double radiusKm;

		boolean isDistrict() {
			return code % 100 != 0;
		}
	}

	static class Poi {
		int id;
		String name;
		String pinyin;		// syllables in upper case without spaces
		String initials;	// first letters of the syllables, upper case
		String address;
		String phone;
		int lon, lat;
		int type;
		int cityCode;		// 0 when no city of the table holds it
		int provCode;
	}

	/** A road of traffic.txt: its city number, cells (location code, direction) and course. */
	static class Road {
		int city;
		int[] codes, dirs;
		int[] lon, lat;
	}

	private static List<City> cities;
	private static List<Poi> pois;
	private static List<Road> roads;

	static File dataDir() {
		return new File("stubs/data");
	}

	private static List<String[]> readRows(String name, int columns) {
		List<String[]> rows = new ArrayList<String[]>();
		File f = new File(dataDir(), name);
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					if (line.trim().length() == 0 || line.startsWith("#"))
						continue;
					String[] cols = line.split("\t");
					if (cols.length >= columns) {
						for (int i = 0; i < cols.length; i++)
							cols[i] = cols[i].trim();
						rows.add(cols);
					}
				}
			} finally {
				r.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + f.getAbsolutePath(), e);
		}
		return rows;
	}

	static int toUnits(String degrees) {
		return (int)Math.round(Double.parseDouble(degrees) * UNITS);
	}

	/**
	 * cities.txt (shared with the stub servers): area code, name, lon, lat (degrees), and
	 * optionally province name, province code, radius km. Without them the province code is the
	 * city code's first two digits followed by 0000, the province name the city's own for the
	 * four municipalities (11, 12, 31, 50) and none for the others, and the radius
	 * DEFAULT_RADIUS_KM. A code not ending in 00 is a district.
	 */
	static synchronized List<City> cities() {
		if (cities == null) {
			List<City> list = new ArrayList<City>();
			for (String[] c : readRows("cities.txt", 4)) {
				City city = new City();
				city.code = Integer.parseInt(c[0]);
				city.name = c[1];
				city.lon = toUnits(c[2]);
				city.lat = toUnits(c[3]);
				int prov = city.code / 10000;
				city.provCode = c.length > 5 ? Integer.parseInt(c[5]) : prov * 10000;
				if (c.length > 4)
					city.provName = c[4];
				else if (prov == 11 || prov == 12 || prov == 31 || prov == 50)
					city.provName = city.name;
				city.radiusKm = c.length > 6 ? Double.parseDouble(c[6]) : DEFAULT_RADIUS_KM;
				list.add(city);
			}
			cities = Collections.unmodifiableList(list);
		}
		return cities;
	}

	static synchronized List<Poi> pois() {
		if (pois == null) {
			List<Poi> list = new ArrayList<Poi>();
			for (String[] c : readRows("pois.txt", 7)) {
				Poi p = new Poi();
				p.id = list.size() + 1;
				p.name = c[0];
				StringBuilder full = new StringBuilder();
				StringBuilder initials = new StringBuilder();
				for (String syl : c[1].trim().split("\\s+")) {
					if (syl.length() == 0)
						continue;
					full.append(syl.toUpperCase());
					initials.append(Character.toUpperCase(syl.charAt(0)));
				}
				p.pinyin = full.toString();
				p.initials = initials.toString();
				p.address = c[2];
				p.phone = c[3];
				p.lon = toUnits(c[4]);
				p.lat = toUnits(c[5]);
				p.type = Integer.parseInt(c[6]);
				City city = placeAt(p.lon, p.lat, false);
				if (city != null) {
					p.cityCode = city.code;
					p.provCode = city.provCode;
				}
				list.add(p);
			}
			pois = Collections.unmodifiableList(list);
		}
		return pois;
	}

	/** The roads of traffic.txt that give a course: "lon lat" points in degrees, comma-separated. */
	static synchronized List<Road> roads() {
		if (roads == null) {
			List<Road> list = new ArrayList<Road>();
			for (String[] c : readRows("traffic.txt", 5)) {
				Road r = new Road();
				r.city = Integer.parseInt(c[0]);
				String[] cells = c[3].split(","), points = c[4].split(",");
				r.codes = new int[cells.length];
				r.dirs = new int[cells.length];
				for (int i = 0; i < cells.length; i++) {
					r.codes[i] = Integer.parseInt(cells[i].split(":")[0].trim());
					r.dirs[i] = Integer.parseInt(cells[i].split(":")[1].trim());
				}
				r.lon = new int[points.length];
				r.lat = new int[points.length];
				for (int i = 0; i < points.length; i++) {
					String[] xy = points[i].trim().split("\\s+");
					r.lon[i] = toUnits(xy[0]);
					r.lat[i] = toUnits(xy[1]);
				}
				list.add(r);
			}
			roads = Collections.unmodifiableList(list);
		}
		return roads;
	}

	/** Distance in km between two points given in 1/3,600,000 degree. */
	static double km(int lon1, int lat1, int lon2, int lat2) {
		double meanLat = Math.toRadians((lat1 + (double)lat2) / 2 / UNITS);
		double dx = (lon2 - (double)lon1) / UNITS * 111.32 * Math.cos(meanLat);
		double dy = (lat2 - (double)lat1) / UNITS * 110.57;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The district (districts true) or city (false) whose circle holds the point, the one with
	 * the nearest centre when circles overlap; null when none does.
	 */
	static City placeAt(int lon, int lat, boolean districts) {
		City best = null;
		double bestKm = 0;
		for (City c : cities()) {
			if (c.isDistrict() != districts)
				continue;
			double d = km(lon, lat, c.lon, c.lat);
			if (d <= c.radiusKm && (best == null || d < bestKm)) {
				best = c;
				bestKm = d;
			}
		}
		return best;
	}

	/** A city code of -1 (or any code ≤ 0) means everywhere; a province code takes its cities. */
	static boolean inCity(Poi p, int cityCode) {
		return cityCode <= 0 || p.cityCode == cityCode || p.provCode == cityCode;
	}

	/** The map point record the Java's MapPoint(ByteBuffer) reads. */
	static void putPoint(NativeOut out, Poi p) {
		out.putInt(p.id);
		out.putShort(p.type);
		out.putInt(p.lon);
		out.putInt(p.lat);
		out.putInt(p.lon);
		out.putInt(p.lat);
		out.putShort(0);
		out.putByteName(p.name);
	}
}
