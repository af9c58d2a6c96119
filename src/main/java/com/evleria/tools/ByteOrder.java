/*
 * Two identity tokens: ByteBuffer.order compares by reference, so any value but BIG_ENDIAN, null
 * included, reads little-endian.
 */
package com.evleria.tools;

/**
 * Byte order of a {@link ByteBuffer}. A buffer reads little-endian until a caller sets
 * BIG_ENDIAN.
 */
public final class ByteOrder {
	public static final ByteOrder BIG_ENDIAN = new ByteOrder();
	public static final ByteOrder LITTLE_ENDIAN = new ByteOrder();

	private ByteOrder() {
	}
}
