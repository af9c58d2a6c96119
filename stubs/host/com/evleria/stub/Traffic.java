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
 * Stands in for the live-traffic service, POST
 * /trafficplat/trafficservice?version=2&citynum=C&batchtime=T[&comp=1] (CityConnector): the road
 * stretches of city C in stubs/data/traffic.txt, each one group, every time in full. Payload,
 * big-endian: [byte 0][byte 0][short batch time = hour<<11 | minute<<5 | second/2 of this
 * machine's clock][short minutes to wait, WAIT_MINUTES][byte groups], per group [short event code]
 * [short cells][short first location code][byte mode = encoding<<1 | first direction] and the
 * other cells in the smallest encoding that holds every (delta<<1 | direction): 1 one byte each
 * (up to 255), 2 two 12-bit values in three little-endian bytes, the first in the high bits, one
 * left over in the low bits (up to 4095), 3 an unsigned short each (up to 65535), else 4
 * [unsigned short delta][byte direction] each. Framed [u32 BE length][payload] with comp=1, else
 * the payload alone.
 */
class Traffic implements HttpHandler {

	static final int WAIT_MINUTES = 5;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Http.body(ex);
		Map<String, String> q = Http.query(ex);
		Calendar now = Calendar.getInstance();
		int batch = now.get(Calendar.HOUR_OF_DAY) << 11 | now.get(Calendar.MINUTE) << 5
				| now.get(Calendar.SECOND) / 2;
		ByteArrayOutputStream payload = payload(Http.intParam(q, "citynum", 0), batch);
		if ("1".equals(q.get("comp")))
			Http.send(ex, 200, ATTraffic.frame(payload));
		else
			Http.send(ex, 200, payload.toByteArray());
	}

	static ByteArrayOutputStream payload(int city, int batch) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Http.dataLines("traffic.txt")) {
			String[] f = line.split("\t");
			if (Integer.parseInt(f[0].trim()) == city)
				rows.add(f);
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(batch);
		out.writeShort(WAIT_MINUTES);
		out.writeByte(rows.size());
		for (String[] f : rows) {
			String[] cells = f[3].trim().split(",");
			int[] loc = new int[cells.length];
			int[] dir = new int[cells.length];
			for (int i = 0; i < cells.length; i++) {
				String[] c = cells[i].split(":");
				loc[i] = Integer.parseInt(c[0].trim());
				dir[i] = Integer.parseInt(c[1].trim());
			}
			group(out, Integer.parseInt(f[2].trim()), loc, dir);
		}
		out.flush();
		return payload;
	}

	static void group(DataOutputStream out, int evt, int[] loc, int[] dir) throws IOException {
		int n = loc.length;
		int max = 0;
		for (int i = 1; i < n; i++)
			max = Math.max(max, (loc[i] - loc[i - 1]) << 1 | dir[i]);
		int mode = max <= 255 ? 1 : max <= 4095 ? 2 : max <= 65535 ? 3 : 4;
		out.writeShort(evt);
		out.writeShort(n);
		out.writeShort(loc[0]);
		out.writeByte(mode << 1 | dir[0]);
		for (int i = 1; i < n; i++) {
			int delta = loc[i] - loc[i - 1];
			int v = delta << 1 | dir[i];
			if (mode == 1) {
				out.writeByte(v);
			} else if (mode == 2) {
				// a pair: the first cell in the high 12 bits; a last single one in the low bits
				int packed = i + 1 < n ? v << 12 | ((loc[i + 1] - loc[i]) << 1 | dir[i + 1]) : v;
				out.writeByte(packed);
				out.writeByte(packed >> 8);
				out.writeByte(packed >> 16);
				i++;
			} else if (mode == 3) {
				out.writeShort(v);
			} else {
				out.writeShort(delta);
				out.writeByte(dir[i]);
			}
		}
	}
}
