/*
 * Checks com.evleria.tools.ByteBuffer, a reader over a wrapped byte array, against data written by
 * ToolSet and by DataOutputStream. Unless told otherwise it reads little-endian, matching
 * ToolSet's records, and order(BIG_ENDIAN) switches it to Java stream order. offset() is the index
 * into the wrapped array, skip moves it forward and reset goes back to the start. A read that
 * needs more bytes than remain throws BufferUnderflowException.
 */
package com.evleria.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.evleria.maplet.mapex.MapPointEx;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;

import org.junit.Test;

public class ByteBufferTest {

	/** One map point record as POIEngine and MapletEngine read it, written with ToolSet. */
	private static void writePoint(DataOutputStream dos, int id, int type, int x, int y, String name)
			throws IOException {
		// The field order must match what MapPointEx's constructor reads: id, type, four ints, a
		// short, then the name.
		ToolSet.writeInt(dos, id);
		ToolSet.writeShort(dos, type);
		ToolSet.writeInt(dos, x);
		ToolSet.writeInt(dos, y);
		ToolSet.writeInt(dos, x + 1);
		ToolSet.writeInt(dos, y + 1);
		ToolSet.writeShort(dos, 7);
		ToolSet.marshalUNIString(dos, name);
	}

	@Test
	public void unmarkedBufferReadsToolSetRecordsLittleEndian() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		writePoint(dos, 70000, 0x0110, -419400000, 143847647, "北三环中路");
		writePoint(dos, 2, 3, 5, 6, "A");
		ByteBuffer buf = ByteBuffer.wrap(bos.toByteArray());

		// Both points come from one buffer, so the second starts where the first stopped; a
		// misread length in the first would shift every field of the second.
		MapPointEx first = new MapPointEx(buf);
		MapPointEx second = new MapPointEx(buf);

		assertEquals(70000, first.m_ID);
		assertEquals(0x0110, first.m_iConfType);
		assertEquals(-419400000, first.m_pLonLatx);
		assertEquals(143847647, first.m_pLonLaty);
		assertEquals("北三环中路", first.m_pName);
		// the name took 2 bytes a character, so the next record starts right after it
		assertEquals(2, second.m_ID);
		assertEquals(5, second.m_pLonLatx);
		assertEquals("A", second.m_pName);
		// No bytes left confirms that the two records used the whole array.
		assertFalse(buf.hasRemaining());
	}

	@Test
	public void bigEndianOrderReadsJavaStreamData() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeShort(3);
		dos.writeChars("路况A");
		dos.writeInt(-5);
		dos.writeLong(0x0102030405060708L);
		dos.writeByte(0x80);
		ByteBuffer buf = ByteBuffer.wrap(bos.toByteArray());
		buf.order(ByteOrder.BIG_ENDIAN);

		// writeShort(3) and three chars take 2 + 3 × 2 = 8 bytes, so after the length and the
		// string are read, the offset is 8.
		assertEquals("路况A", buf.getUNIString(buf.getShort()));
		assertEquals(8, buf.offset());
		assertEquals(-5, buf.getInt());
		assertEquals(0x0102030405060708L, buf.getLong());
		assertEquals((byte) 0x80, buf.get());
		assertFalse(buf.hasRemaining());
	}

	@Test
	public void skipAndOffsetIndexTheWrappedArray() {
		// as Maper3Server hands a tile to the engine: offset() is where its bytes start
		byte[] data = { 2, 0, 0, 0, 9, 9, 3, 0, 0, 0 };
		ByteBuffer buf = ByteBuffer.wrap(data);
		// Worked example: 2,0,0,0 read little-endian is 2, which moves the offset to 4. skip(2)
		// then passes the two 9s, and 3,0,0,0 reads as 3.
		int size = buf.getInt();
		assertEquals(4, buf.offset());
		buf.skip(size);
		assertEquals(3, buf.getInt());
	}

	@Test
	public void resetRereadsARefilledArray() {
		// as AdmEngine reads its file header and trailer through one 4-byte buffer
		byte[] data = { 15, 0, 0, 0 };
		ByteBuffer buf = ByteBuffer.wrap(data);
		assertEquals(15, buf.getInt());
		data[0] = 0;
		data[3] = 0x0F;
		// reset returns to index 0 and reads the array as it now is: 0,0,0,0x0F read little-endian
		// is 0x0F000000.
		buf.reset();
		assertEquals(0x0F000000, buf.getInt());
	}

	@Test
	public void readingPastTheEndThrows() {
		ByteBuffer buf = ByteBuffer.wrap(new byte[] { 1, 0, 0 });
		// With only 3 bytes the int read fails. The getShort below still reads 1 from the first
		// two bytes, so the failed read did not move the position.
		try {
			buf.getInt();
			fail("int from 3 bytes");
		} catch (BufferUnderflowException e) {
		}
		assertEquals(1, buf.getShort());
		// One byte remains, fewer than the two bytes one character needs.
		try {
			buf.getUNIString(1);
			fail("string from 1 byte");
		} catch (BufferUnderflowException e) {
		}
	}
}
