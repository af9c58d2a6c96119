package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

/**
 * Stands in for the welcome text, /ATTraffic/ATTraffic?x=LON&y=LAT&cid=5&version=V
 * (WelcomeInfoThread; x, y in 1/3,600,000 degree). The text greets by the time of day of this
 * machine and names the city of stubs/data/cities.txt nearest the point: "welcome to CITY" within
 * 50 km, else the distance to it. One string in the cid=5 payload (u16 count, u16 n + n UTF-16BE).
 */
class Welcome implements HttpHandler {

	private static final String[] GREETINGS = { "\u665a\u4e0a\u597d", // night
			"\u65e9\u4e0a\u597d", // 5-9 h morning
			"\u4e0a\u5348\u597d", // 9-12 h
			"\u4e2d\u5348\u597d", // 12-14 h
			"\u4e0b\u5348\u597d", // 14-18 h
			"\u665a\u4e0a\u597d" }; // from 18 h
	private static final int[] FROM_HOUR = { 0, 5, 9, 12, 14, 18 };

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Http.body(ex);
		Map<String, String> q = Http.query(ex);
		double lon = Http.intParam(q, "x", 0) / 3600000.0;
		double lat = Http.intParam(q, "y", 0) / 3600000.0;

		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		ATTraffic.header(out, Http.intParam(q, "version", 0), 5, 0, 0);
		out.writeShort(1);
		ATTraffic.uniString(out, text(lon, lat, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
		out.flush();
		Http.send(ex, 200, ATTraffic.frame(payload));
	}

	static String text(double lon, double lat, int hour) {
		String greeting = GREETINGS[0];
		for (int i = 0; i < FROM_HOUR.length; i++) {
			if (hour >= FROM_HOUR[i])
				greeting = GREETINGS[i];
		}
		String city = null;
		double best = Double.MAX_VALUE;
		for (String line : Http.dataLines("cities.txt")) {
			String[] f = line.split("\t");
			double km = distanceKm(lon, lat, Double.parseDouble(f[2]), Double.parseDouble(f[3]));
			if (km < best) {
				best = km;
				city = f[1];
			}
		}
		if (city == null)
			return greeting + "\uff0c\u795d\u60a8\u4e00\u8def\u7545\u901a\uff01";
		if (best <= 50)
			return greeting + "\uff0c\u6b22\u8fce\u6765\u5230" + city // ", welcome to CITY"
					+ "\uff0c\u795d\u60a8\u4e00\u8def\u7545\u901a\uff01"; // ", have a good trip!"
		return greeting + "\uff0c\u60a8\u8ddd" + city + "\u7ea6" + Math.round(best) + "\u516c\u91cc" // ", you are about N km from CITY"
				+ "\uff0c\u795d\u60a8\u4e00\u8def\u7545\u901a\uff01";
	}

	/** Great-circle distance in km. */
	static double distanceKm(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
