/*
 * Static helpers that write integers in little-endian order; OutputStream.write keeps only the low
 * eight bits of each argument.
 */
package com.evleria.tools;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers to a stream low byte first, the same order as ToolSet and as ByteBuffer's
 * default.
 */
public class IOToolSet {
	public static void writeByte(OutputStream os, int arg) throws IOException {
		os.write(arg);
	}

	public static void writeShort(OutputStream os, int arg) throws IOException {
		// writeShort(0x1234) writes 34 and then 12; bits above 16 are dropped.
		os.write(arg);
		os.write(arg >> 8);
	}

	public static void writeInt(OutputStream os, int arg) throws IOException {
		os.write(arg);
		os.write(arg >> 8);
		os.write(arg >> 16);
		os.write(arg >> 24);
	}
}
