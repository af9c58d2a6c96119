/*
 * Reads numbers and UTF-16 strings from a byte array in sequence, each read moving one cursor.
 * take checks that enough bytes remain and advances, and value assembles the bytes in the order
 * set.
 */
package com.evleria.tools;

import java.nio.BufferUnderflowException;

/**
 * Sequential reader over a byte array.
 * <p>
 * The default order is little-endian, the order of ToolSet and of the records the native engines
 * hand over. Readers of big-endian data (the traffic, welcome and theme replies) call
 * order(ByteOrder.BIG_ENDIAN) first. A read or skip past the end throws
 * BufferUnderflowException and leaves the position where it was.
 */
public class ByteBuffer {
	private byte[] data;
	private int pos;
	private boolean bigEndian;

	private ByteBuffer(byte[] data) {
		this.data = data;
	}

	public static ByteBuffer wrap(byte[] data) {
		return new ByteBuffer(data);
	}

	public ByteBuffer order(ByteOrder order) {
		bigEndian = (order == ByteOrder.BIG_ENDIAN);
		return this;
	}

	private int take(int n) {
		// Comparing n with length minus pos, instead of pos plus n with length, keeps a large n
		// from overflowing the sum.
		if (n > data.length - pos)
			throw new BufferUnderflowException();
		int at = pos;
		pos += n;
		return at;
	}

	/**
	 * Assembles n bytes from at into a value, the first byte highest when big-endian.
	 */
	private long value(int at, int n) {
		long v = 0;
		for (int i = 0; i < n; i++) {
			// Little-endian starts at the last byte: bytes 34 12 give 0x1234, while big-endian
			// gives 0x3412.
			int b = data[bigEndian ? at + i : at + n - 1 - i] & 0xff;
			v = (v << 8) | b;
		}
		return v;
	}

	public byte get() {
		return data[take(1)];
	}

	public short getShort() {
		// The cast keeps the low 16 bits, so FF FF reads as -1; getInt likewise keeps 32 of the
		// assembled bits.
		return (short) value(take(2), 2);
	}

	public int getInt() {
		return (int) value(take(4), 4);
	}

	public long getLong() {
		return value(take(8), 8);
	}

	/**
	 * Reads len UTF-16 units of two bytes each, in the buffer's order. A length of 0 or less reads
	 * nothing and gives "".
	 */
	public String getUNIString(int len) {
		if (len <= 0)
			return "";
		// The string takes two bytes per unit, so getUNIString(3) consumes 6 bytes and throws if
		// fewer remain.
		int at = take(len * 2);
		char[] chars = new char[len];
		for (int i = 0; i < len; i++) {
			chars[i] = (char) value(at + i * 2, 2);
		}
		return new String(chars);
	}

	public void skip(int n) {
		// A negative n moves back, but never past the start of the array.
		if (n > data.length - pos || pos + n < 0)
			throw new BufferUnderflowException();
		pos += n;
	}

	/**
	 * Index in the wrapped array of the next byte to be read.
	 */
	public int offset() {
		return pos;
	}

	public boolean hasRemaining() {
		return pos < data.length;
	}

	/**
	 * Goes back to the start of the wrapped array, so it can be read again after a refill.
	 */
	public void reset() {
		// The byte order is kept as it was set.
		pos = 0;
	}
}
