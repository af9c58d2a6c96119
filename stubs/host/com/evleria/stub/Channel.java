package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a destination channel, /ATTraffic/ATTraffic?x=LON&y=LAT&ex=LON&ey=LAT&cid=C&route=R
 * &version=V (TIService; x, y the position and ex, ey the destination in 1/3,600,000 degree; C the
 * channel, above 10000; R the route chosen, 0 none, 1 standard, 2 recommended). The payload is the
 * one TIInfoList.load and NaviRouteInfo.parseRoute read (big-endian): the 21-byte header, the
 * messages, then the standard route and, while none is chosen, the recommended route.
 *
 * The routes are the two right-angled ways from the position to the destination: standard first
 * east-west then north-south, recommended first north-south then east-west (the chosen one is
 * sent as standard). A leg is a road named after the city nearest the destination (stubs/data/
 * cities.txt) and its line of latitude or longitude, with a point every 300 m; each leg is two
 * traffic segments whose state follows from their position. The messages: a title per route
 * while none is chosen, the slow or jammed segments, an accident on the first jam, a speed camera
 * on the first leg (spoken within 200 m), the destination's weather (at 7:00), the arrival when
 * under 1 km away, and the end (refetch after 60 s).
 */
class Channel implements HttpHandler {

	/** Channels above this are destinations (DestManager.PERSONAL_CHANNEL_BASE). */
	static final int BASE = 10000;
	/** Approximate metres as the app counts them (route.GisToolSet.GetLonLatDist). */
	static final int UNITS_LON = 37, UNITS_LAT = 33;
	static final int STEP_M = 300;
	static final int VALIDATE_MS = 60 * 1000;

	// TIInfoList content types
	static final int EVENT = 1, CAMERA = 6, ANT = 4, END = 7, CLOCK_WEATHER = 11;
	static final int TITLE_STANDARD = 14, TITLE_RECOMMEND = 15, TRAFFIC_STANDARD = 18, TRAFFIC_RECOMMEND = 19;

	/** Traffic states: event code (uicommon.Constant.getColorRG's tables), speed km/h, words. */
	static final int[] CODES = { 137, 124, 2, 131, 101, 129 };
	static final int[] SPEEDS = { 40, 40, 20, 20, 10, 10 };
	static final String[] STATES = { "\u7545\u901a", "\u7545\u901a", // free
			"\u8f66\u591a\u7f13\u6162", "\u8f66\u591a\u7f13\u6162", // slow
			"\u62e5\u5835", "\u62e5\u5835" }; // jammed

	static final String[] WEATHER = { "\u6674", "\u591a\u4e91", "\u9634", "\u5c0f\u96e8" };

	/** True for the cids this handler serves. */
	static boolean serves(String cid) {
		try {
			return Long.parseLong(cid) > BASE;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Http.body(ex);
		Map<String, String> q = Http.query(ex);
		int x = Http.intParam(q, "x", 0), y = Http.intParam(q, "y", 0);
		int destX = Http.intParam(q, "ex", 0), destY = Http.intParam(q, "ey", 0);
		if (x == 0 || y == 0 || destX == 0 || destY == 0) {
			Http.send(ex, 400, new byte[0]);
			return;
		}
		long cid = Long.parseLong(q.get("cid"));
		int chosen = Http.intParam(q, "route", 0);
		Http.send(ex, 200, ATTraffic.frame(payload(Http.intParam(q, "version", 0), cid, x, y, destX, destY, chosen)));
	}

	static ByteArrayOutputStream payload(int version, long cid, int x, int y, int ex, int ey, int chosen)
			throws IOException {
		String city = city(ex, ey);
		Route standard = new Route(x, y, ex, ey, chosen != 2, city);
		Route recommend = chosen == 0 ? new Route(x, y, ex, ey, false, city) : null;

		List<byte[]> msgs = new ArrayList<byte[]>();
		if (recommend != null) {
			msgs.add(message(TITLE_STANDARD, standard.title("\u6807\u51c6"), null, 0, null)); // standard
			msgs.add(message(TITLE_RECOMMEND, recommend.title("\u63a8\u8350"), null, 0, null)); // recommended
		}
		int[] accident = null;
		for (Segment s : standard.segments) {
			if (s.state >= 2)
				msgs.add(message(TRAFFIC_STANDARD, s.road + STATES[s.state], s.middle(), 0, null));
			if (s.state >= 4 && accident == null)
				accident = s.middle();
		}
		if (recommend != null) {
			for (Segment s : recommend.segments) {
				if (s.state >= 2)
					msgs.add(message(TRAFFIC_RECOMMEND, s.road + STATES[s.state], s.middle(), 0, null));
			}
		}
		if (accident != null)
			msgs.add(message(EVENT, "\u524d\u65b9" + standard.roadAt(accident) // ahead ROAD
					+ "\u53d1\u751f\u4ea4\u901a\u4e8b\u6545\uff0c\u8bf7\u6ce8\u610f\u7ed5\u884c", // an accident, take care
					accident, 0, null));
		int[] camera = standard.along(2, 3);
		if (camera != null)
			msgs.add(message(CAMERA, "\u524d\u65b9\u6709\u6d4b\u901f\u6444\u50cf\u5934\uff0c\u9650\u901f60\u516c\u91cc", // speed camera, limit 60
					camera, 200, null));
		msgs.add(message(CLOCK_WEATHER, weather(city, ey), null, 0, "0 0 7 * * ?"));
		if (standard.dist < 1000)
			msgs.add(message(ANT, "\u60a8\u5df2\u5230\u8fbe\u76ee\u7684\u5730", null, 0, null)); // you have arrived
		msgs.add(message(END, "", null, 0, null));

		int jam = 0;
		for (Segment s : standard.segments)
			jam += s.state;
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		ATTraffic.header(out, version, cid, 1 + jam * 4 / Math.max(1, standard.segments.size() * 5),
				VALIDATE_MS);
		out.writeShort(msgs.size());
		for (byte[] m : msgs)
			out.write(m);
		out.writeByte(1);
		standard.write(out, BASE + 1);
		out.writeByte(recommend != null ? 1 : 0);
		if (recommend != null)
			recommend.write(out, BASE + 101);
		out.flush();
		return payload;
	}

	/** One message: type, pauses, text, position, spatial condition (a point), time condition. */
	static byte[] message(int type, String text, int[] at, int dist, String cron) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(type);
		out.writeByte(0);
		out.writeByte(1);
		ATTraffic.uniString(out, text);
		out.writeByte(at != null ? 1 : 0);
		if (at != null) {
			out.writeInt(at[0]);
			out.writeInt(at[1]);
		}
		out.writeByte(dist > 0 ? 1 : 0);
		if (dist > 0) {
			out.writeShort(dist);
			out.writeByte(1);
			out.writeInt(at[0]);
			out.writeInt(at[1]);
		}
		out.writeByte(cron != null ? 1 : 0);
		if (cron != null)
			ATTraffic.uniString(out, cron);
		out.writeShort(0);
		out.flush();
		return b.toByteArray();
	}

	static int dist(int x1, int y1, int x2, int y2) {
		int dlon = Math.abs(x1 - x2) / UNITS_LON;
		int dlat = Math.abs(y1 - y2) / UNITS_LAT;
		return dlon > dlat ? (dlon + dlat / 2) : (dlat + dlon / 2);
	}

	static String city(int x, int y) {
		String city = "";
		double best = Double.MAX_VALUE;
		for (String line : Http.dataLines("cities.txt")) {
			String[] f = line.split("\t");
			double km = Welcome.distanceKm(x / 3600000.0, y / 3600000.0, Double.parseDouble(f[2]),
					Double.parseDouble(f[3]));
			if (km < best) {
				best = km;
				city = f[1];
			}
		}
		return city;
	}

	/** The destination's weather of today: sky and temperatures from the day and the latitude. */
	static String weather(String city, int lat) {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_YEAR);
		int low = 30 - lat / 3600000 / 2 - Math.abs(day - 200) / 8;
		return city + "\u4eca\u5929" + WEATHER[(day + city.length()) % WEATHER.length] + "\uff0c" // today SKY,
				+ low + "\u5230" + (low + 8) + "\u5ea6"; // LOW to HIGH degrees
	}

	/** A stretch of a leg with one traffic state. */
	static class Segment {
		String road;
		int from, to; // point indices
		int state;
		Route route;

		int[] middle() {
			int m = (from + to) / 2;
			return new int[] { route.xs.get(m), route.ys.get(m) };
		}
	}

	/** A right-angled route: its points, legs (roads), turns and traffic segments. */
	static class Route {
		final List<Integer> xs = new ArrayList<Integer>(), ys = new ArrayList<Integer>();
		final List<String> roads = new ArrayList<String>();
		final List<Integer> legEnd = new ArrayList<Integer>();
		final List<Segment> segments = new ArrayList<Segment>();
		int dist, time;

		Route(int x, int y, int ex, int ey, boolean lonFirst, String city) {
			xs.add(x);
			ys.add(y);
			int cx = lonFirst ? ex : x, cy = lonFirst ? y : ey;
			leg(cx, cy, city);
			leg(ex, ey, city);
			for (int l = 0; l < legEnd.size(); l++) {
				int from = l == 0 ? 0 : legEnd.get(l - 1), to = legEnd.get(l);
				int mid = (from + to) / 2;
				if (to - from >= 2) {
					segment(l, from, mid);
					segment(l, mid, to);
				} else {
					segment(l, from, to);
				}
			}
			for (Segment s : segments) {
				for (int i = s.from; i < s.to; i++) {
					int d = dist(xs.get(i), ys.get(i), xs.get(i + 1), ys.get(i + 1));
					dist += d;
					time += d * 36 / (SPEEDS[s.state] * 10);
				}
			}
		}

		/** A straight leg to (tx, ty), points every STEP_M; none when already there. */
		private void leg(int tx, int ty, String city) {
			int x = xs.get(xs.size() - 1), y = ys.get(ys.size() - 1);
			int d = dist(x, y, tx, ty);
			if (d == 0)
				return;
			int n = Math.max(1, Math.min(100, d / STEP_M));
			for (int i = 1; i <= n; i++) {
				xs.add(x + (int) ((long) (tx - x) * i / n));
				ys.add(y + (int) ((long) (ty - y) * i / n));
			}
			// a road along a line of latitude (east-west) or longitude (north-south), numbered by it
			boolean eastWest = ty == y;
			int number = Math.abs((eastWest ? y : x) / 36000) % 9 + 1;
			roads.add(city + (eastWest ? "\u6a2a" : "\u7eb5") + number + "\u8def");
			legEnd.add(xs.size() - 1);
		}

		private void segment(int leg, int from, int to) {
			Segment s = new Segment();
			s.road = roads.get(leg);
			s.from = from;
			s.to = to;
			s.route = this;
			int h = xs.get((from + to) / 2) / 3600 * 31 + ys.get((from + to) / 2) / 3600 * 17;
			s.state = Math.abs(h) % CODES.length;
			segments.add(s);
		}

		String via() {
			StringBuilder sb = new StringBuilder();
			for (String r : roads) {
				if (sb.length() > 0)
					sb.append("\u3001");
				sb.append(r);
			}
			return sb.toString();
		}

		/** "KIND路线途经VIA，全程N公里，约M分钟" */
		String title(String kind) {
			return kind + "\u8def\u7ebf\u9014\u7ecf" + via() + "\uff0c\u5168\u7a0b"
					+ String.format("%.1f", dist / 1000.0) + "\u516c\u91cc\uff0c\u7ea6" + Math.max(1, time / 60)
					+ "\u5206\u949f";
		}

		String roadAt(int[] p) {
			for (Segment s : segments) {
				int[] m = s.middle();
				if (m[0] == p[0] && m[1] == p[1])
					return s.road;
			}
			return "";
		}

		/** The point num/den along the first leg, or null without one. */
		int[] along(int num, int den) {
			if (legEnd.isEmpty() || legEnd.get(0) < 2)
				return null;
			int i = legEnd.get(0) * num / den;
			return new int[] { xs.get(i), ys.get(i) };
		}

		/**
		 * The block NaviRouteInfo.parseRoute reads. Road names are keyed from keyBase (one name
		 * table holds both routes' names, so their keys differ).
		 */
		void write(DataOutputStream out, int keyBase) throws IOException {
			out.writeInt(dist);
			out.writeInt(time);
			ATTraffic.uniString(out, via());
			out.writeByte(1);
			// turns: each leg ends in a turn onto the next road, the last in the arrival
			out.writeShort(legEnd.size());
			for (int l = 0; l < legEnd.size(); l++) {
				int from = l == 0 ? 0 : legEnd.get(l - 1), to = legEnd.get(l);
				out.writeShort(from);
				out.writeShort(to);
				if (l == legEnd.size() - 1) {
					out.writeByte(22); // destination icon
					out.writeByte(1);
					out.writeInt(14); // 到达目的地
				} else {
					boolean left = turnsLeft(from, to, legEnd.get(l + 1));
					out.writeByte(left ? 2 : 3); // left / right icon
					out.writeByte(3);
					out.writeInt(left ? 45 : 46); // 向左转 / 向右转
					out.writeInt(77); // 进入
					out.writeInt(keyBase + l + 1); // the next road's name
				}
			}
			out.writeShort(roads.size());
			for (int l = 0; l < roads.size(); l++) {
				out.writeInt(keyBase + l);
				out.writeByte(roads.get(l).length());
				out.writeChars(roads.get(l));
			}
			out.writeShort(xs.size());
			for (int i = 0; i < xs.size(); i++) {
				out.writeInt(xs.get(i));
				out.writeInt(ys.get(i));
			}
			// traffic segments: the code and the point where the next one starts (the last ends
			// the route)
			out.writeByte(1);
			out.writeShort(segments.size());
			for (int i = 0; i < segments.size(); i++) {
				out.writeByte(CODES[segments.get(i).state]);
				out.writeShort(i < segments.size() - 1 ? segments.get(i + 1).from : xs.size() - 1);
			}
			// extension: traffic lights, then one link (map mesh, link id) per segment
			out.writeShort(2);
			out.writeByte(Math.max(0, legEnd.size() - 1));
			out.writeByte(1);
			out.writeShort(segments.size());
			for (Segment s : segments) {
				int[] m = s.middle();
				out.writeInt(m[0] / 450000 * 1000 + m[1] / 300000);
				out.writeShort((m[0] / 36 + m[1] / 36) & 0xFFFF);
			}
		}

		private boolean turnsLeft(int from, int corner, int to) {
			long dx1 = xs.get(corner) - xs.get(from), dy1 = ys.get(corner) - ys.get(from);
			long dx2 = xs.get(to) - xs.get(corner), dy2 = ys.get(to) - ys.get(corner);
			return dx1 * dy2 - dy1 * dx2 > 0;
		}
	}
}
