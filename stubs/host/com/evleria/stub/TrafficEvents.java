package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the traffic events, /ATTraffic/ATTraffic?imsi=I&x=LON&y=LAT&cid=3&app=ant&version=V
 * [&comp=0] (TrafEventOverlay; x, y in 1/3,600,000 degree): the events of stubs/data/events.txt
 * within RADIUS_KM of the point. Payload, big-endian: the 21-byte header, [short n], n x ([int
 * type][u16 n + n UTF-16 text][byte 1][int lon][int lat]), [short 0]; framed [u32 BE
 * length][payload], or the payload alone with comp=0.
 */
class TrafficEvents implements HttpHandler {

	static final double RADIUS_KM = 50;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Http.body(ex);
		Map<String, String> q = Http.query(ex);
		ByteArrayOutputStream payload = payload(Http.intParam(q, "x", 0), Http.intParam(q, "y", 0),
				Http.intParam(q, "version", 0));
		if ("0".equals(q.get("comp")))
			Http.send(ex, 200, payload.toByteArray());
		else
			Http.send(ex, 200, ATTraffic.frame(payload));
	}

	static ByteArrayOutputStream payload(int x, int y, int version) throws IOException {
		List<String[]> near = new ArrayList<String[]>();
		for (String line : Http.dataLines("events.txt")) {
			String[] f = line.split("\t");
			if (Welcome.distanceKm(x / 3600000.0, y / 3600000.0, Double.parseDouble(f[1]),
					Double.parseDouble(f[2])) <= RADIUS_KM)
				near.add(f);
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		ATTraffic.header(out, version, 3, 0, 0);
		out.writeShort(near.size());
		for (String[] f : near) {
			out.writeInt(Integer.parseInt(f[0].trim()));
			ATTraffic.uniString(out, f[3].trim());
			out.writeByte(1);
			out.writeInt((int)Math.round(Double.parseDouble(f[1]) * 3600000));
			out.writeInt((int)Math.round(Double.parseDouble(f[2]) * 3600000));
		}
		out.writeShort(0);
		out.flush();
		return payload;
	}
}
