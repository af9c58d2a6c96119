/*
 * Part of the plain stand-ins for the native engines: a growable byte buffer that writes the
 * records the native libraries hand to the Java, in the byte order the app's
 * com.evleria.tools.ByteBuffer reads by default.
 */
package com.evleria.shadows;

import java.nio.ByteOrder;

class NativeOut {
	/** The byte order of com.evleria.tools.ByteBuffer when its caller sets none. */
	static final ByteOrder ORDER = ByteOrder.LITTLE_ENDIAN;

	private final ByteOrder order;
	private byte[] buf = new byte[64];
	private int len = 0;

	NativeOut() {
		this(ORDER);
	}

	/** For records whose reader sets its own order. */
	NativeOut(ByteOrder order) {
		this.order = order;
	}

	private void room(int n) {
		if (len + n > buf.length) {
			byte[] b = new byte[Math.max(buf.length * 2, len + n)];
			System.arraycopy(buf, 0, b, 0, len);
			buf = b;
		}
	}

	NativeOut putByte(int v) {
		room(1);
		buf[len++] = (byte)v;
		return this;
	}

	NativeOut putShort(int v) {
		room(2);
		if (order == ByteOrder.LITTLE_ENDIAN) {
			buf[len++] = (byte)v;
			buf[len++] = (byte)(v >> 8);
		} else {
			buf[len++] = (byte)(v >> 8);
			buf[len++] = (byte)v;
		}
		return this;
	}

	NativeOut putInt(int v) {
		room(4);
		if (order == ByteOrder.LITTLE_ENDIAN) {
			for (int i = 0; i < 4; i++)
				buf[len++] = (byte)(v >> (8 * i));
		} else {
			for (int i = 3; i >= 0; i--)
				buf[len++] = (byte)(v >> (8 * i));
		}
		return this;
	}

	/** UTF-16 units of s, no count. */
	NativeOut putChars(String s) {
		for (int i = 0; i < s.length(); i++)
			putShort(s.charAt(i));
		return this;
	}

	/** [byte units][units] as the engines write names; null gives a zero count. */
	NativeOut putByteName(String s) {
		if (s == null) {
			return putByte(0);
		}
		if (s.length() > 127)
			s = s.substring(0, 127);
		putByte(s.length());
		return putChars(s);
	}

	int size() {
		return len;
	}

	byte[] toBytes() {
		byte[] b = new byte[len];
		System.arraycopy(buf, 0, b, 0, len);
		return b;
	}
}
