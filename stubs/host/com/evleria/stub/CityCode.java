package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stands in for the city-code service, GET /cgi-bin/cityadm.cgi?lon=X&lat=Y&level=2&datacode=1002
 * (TrafInfoMgr4; x, y in 1/3,600,000 degree): the area code, as decimal text, of the city of
 * stubs/data/cities.txt whose circle holds the point (its radius column, else 60 km; the nearest
 * centre when circles overlap; codes not ending in 00 are districts and not cities), or 0 when
 * none does.
 */
class CityCode implements HttpHandler {

	static final double DEFAULT_RADIUS_KM = 60;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = Http.query(ex);
		double lon = Http.intParam(q, "lon", 0) / 3600000.0;
		double lat = Http.intParam(q, "lat", 0) / 3600000.0;
		Http.send(ex, 200, String.valueOf(cityAt(lon, lat)).getBytes(StandardCharsets.UTF_8));
	}

	static int cityAt(double lon, double lat) {
		int code = 0;
		double best = Double.MAX_VALUE;
		for (String line : Http.dataLines("cities.txt")) {
			String[] f = line.split("\t");
			int c = Integer.parseInt(f[0].trim());
			if (c % 100 != 0)
				continue;
			double km = Welcome.distanceKm(lon, lat, Double.parseDouble(f[2]), Double.parseDouble(f[3]));
			double radius = f.length > 6 ? Double.parseDouble(f[6]) : DEFAULT_RADIUS_KM;
			if (km <= radius && km < best) {
				best = km;
				code = c;
			}
		}
		return code;
	}
}
