/*
 * Builds channel buffers for tests through DataOutputStream, so every field is big-endian. msg
 * gathers messages into their own stream and counts them. bytes then writes a header carrying that
 * count, followed by the messages and up to two copies of a fixed L-shaped route. point gives that
 * route's coordinates, so tests can place fixes relative to it.
 */
package com.evleria.traffic.service;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a channel buffer in the layout TIInfoList.load and NaviRouteInfo.parseRoute read, for the
 * rule tests. Coordinates in 1/3,600,000 degree.
 */
public class ChannelBuffer {

	/** Test route: from (X0, Y0) 2 km east, then 1 km north; a point every 200 m (app metres). */
	public static final int X0 = 116 * 3600000, Y0 = 40 * 3600000;
	/**
	 * Units per metre east and north; one 200 m step east is 200 × 37 = 7400 units.
	 */
	public static final int EAST_M = 37, NORTH_M = 33;
	/**
	 * CORNER is the index of the turn point and LAST of the final point: point 10 is 2000 m east
	 * of the start, and point 15 is 1000 m north of it.
	 */
	public static final int CORNER = 10, LAST = 15;

	private final ByteArrayOutputStream msgBytes = new ByteArrayOutputStream();
	private final DataOutputStream msgs = new DataOutputStream(msgBytes);
	private int msgCount = 0;
	private final long cid;
	private final int validateMs;

	public ChannelBuffer(long cid, int validateMs) {
		this.cid = cid;
		this.validateMs = validateMs;
	}

	public static int[] point(int i) {
		// For example, point(15) = (X0 + 10 × 7400, Y0 + 5 × 6600) = (X0 + 74000, Y0 + 33000).
		return i <= CORNER ? new int[] { X0 + i * 200 * EAST_M, Y0 }
				: new int[] { X0 + CORNER * 200 * EAST_M, Y0 + (i - CORNER) * 200 * NORTH_M };
	}

	/** A message; at/dist give a position and a point condition, cron a time condition. */
	public ChannelBuffer msg(int type, String text, int[] at, int dist, String cron) throws IOException {
		msgs.writeShort(type);
		msgs.writeByte(0);
		msgs.writeByte(0);
		// Lengths count chars; writeChars then puts 2 bytes per char, high byte first.
		msgs.writeShort(text.length());
		msgs.writeChars(text);
		msgs.writeByte(at != null ? 1 : 0);
		if (at != null) {
			msgs.writeInt(at[0]);
			msgs.writeInt(at[1]);
		}
		msgs.writeByte(dist > 0 ? 1 : 0);
		// dist > 0 needs at to be non-null, because its coordinates are written again here.
		if (dist > 0) {
			msgs.writeShort(dist);
			msgs.writeByte(1);
			msgs.writeInt(at[0]);
			msgs.writeInt(at[1]);
		}
		msgs.writeByte(cron != null ? 1 : 0);
		if (cron != null) {
			msgs.writeShort(cron.length());
			msgs.writeChars(cron);
		}
		msgs.writeShort(0);
		// The count goes into the header that bytes writes, so every msg call has to come before
		// bytes.
		msgCount++;
		return this;
	}

	public ChannelBuffer msg(int type, String text) throws IOException {
		return msg(type, text, null, 0, null);
	}

	/** The buffer with the test route as standard route and, if asked, as recommended route too. */
	public byte[] bytes(boolean withRoute, boolean withRecommend) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(5);
		out.writeLong(cid);
		out.writeInt(3);
		out.writeInt(validateMs);
		out.writeByte(0);
		out.writeShort(msgCount);
		// writeTo copies msgBytes without emptying it, so bytes can be called again and gives the
		// same messages.
		msgBytes.writeTo(out);
		out.writeByte(withRoute ? 1 : 0);
		if (withRoute)
			route(out);
		out.writeByte(withRecommend ? 1 : 0);
		// The recommended route is the same route written a second time.
		if (withRecommend)
			route(out);
		return b.toByteArray();
	}

	/**
	 * 3000 m, 600 s, two roads; a left turn into road 10002 at the corner, then the arrival;
	 * traffic segments: code 129 up to the corner, none (-1) after; links (7, 40000) and (7, 5).
	 */
	private static void route(DataOutputStream out) throws IOException {
		out.writeInt(3000);
		out.writeInt(600);
		out.writeShort(5);
		out.writeChars("\u4e1c\u8def\u3001\u5317\u8def"); // 东路、北路
		out.writeByte(1);
		out.writeShort(2);
		out.writeShort(0);
		out.writeShort(CORNER);
		out.writeByte(2);
		out.writeByte(3);
		out.writeInt(45); // 向左转
		out.writeInt(77); // 进入
		out.writeInt(10002);
		out.writeShort(CORNER);
		out.writeShort(LAST);
		out.writeByte(22);
		out.writeByte(1);
		out.writeInt(14); // 到达目的地
		out.writeShort(2);
		out.writeInt(10001);
		out.writeByte(2);
		out.writeChars("\u4e1c\u8def");
		out.writeInt(10002);
		out.writeByte(2);
		out.writeChars("\u5317\u8def");
		// The points are written by the same point() the tests use, so the tests' fixes match them
		// exactly.
		out.writeShort(LAST + 1);
		for (int i = 0; i <= LAST; i++) {
			out.writeInt(point(i)[0]);
			out.writeInt(point(i)[1]);
		}
		out.writeByte(1);
		out.writeShort(2);
		// writeByte keeps only the low 8 bits, so 129 goes out as 0x81 and -1 as 0xFF; the tests
		// expect them back as 129 and -1.
		out.writeByte(129);
		out.writeShort(CORNER);
		out.writeByte(-1);
		out.writeShort(LAST);
		out.writeShort(2);
		out.writeByte(1);
		out.writeByte(1);
		out.writeShort(2);
		out.writeInt(7);
		// writeShort(40000) stores 0x9C40, which a signed read would give as -25536; the tests
		// expect 40000.
		out.writeShort(40000);
		out.writeInt(7);
		out.writeShort(5);
	}
}
