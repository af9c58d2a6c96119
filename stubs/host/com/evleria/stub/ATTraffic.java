package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the traffic-information server, POST /ATTraffic/ATTraffic, dispatching on the
 * query's cid (3 traffic events, 5 welcome text, above 10000 a channel; one line each in the constructor). Also holds the reply
 * framing the app's readers share (WelcomeInfoThread, TrafEventOverlay): u32 big-endian length L,
 * then L payload bytes; the payload starts with a 21-byte header (int version, long cid,
 * int index, int validity, byte 0), as TIInfoList reads it.
 */
class ATTraffic implements HttpHandler {

	private final Map<String, HttpHandler> byCid = new HashMap<String, HttpHandler>();

	ATTraffic() {
		byCid.put("5", new Welcome());
		byCid.put("3", new TrafficEvents());
		byCid.put("channel", new Channel());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		HttpHandler handler = byCid.get(Channel.serves(Http.query(ex).get("cid")) ? "channel" : Http.query(ex).get("cid"));
		if (handler == null)
			Http.send(ex, 404, "unknown cid".getBytes(StandardCharsets.UTF_8));
		else
			handler.handle(ex);
	}

	/** The 21 header bytes the readers skip (WelcomeInfoThread) or read (TIInfoList). */
	static void header(DataOutputStream out, int version, long cid, int index, int validity)
			throws IOException {
		out.writeInt(version);
		out.writeLong(cid);
		out.writeInt(index);
		out.writeInt(validity);
		out.writeByte(0);
	}

	/** u16 n, then n UTF-16 big-endian units. */
	static void uniString(DataOutputStream out, String text) throws IOException {
		out.writeShort(text.length());
		out.writeChars(text);
	}

	/** u32 big-endian length, then the payload (the uncompressed form the readers accept). */
	static byte[] frame(ByteArrayOutputStream payload) throws IOException {
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(framed);
		out.writeInt(payload.size());
		payload.writeTo(out);
		out.flush();
		return framed.toByteArray();
	}
}
