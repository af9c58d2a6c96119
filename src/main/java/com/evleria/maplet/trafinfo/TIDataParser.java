/*
 * Decodes a traffic payload into TIDataCell entries grouped by event code. Each location after the
 * first in a group is stored as a delta from the previous one, in one of four layouts. The
 * header's batch time and wait interval are kept in static fields that the getters return until
 * the next parse.
 */
package com.evleria.maplet.trafinfo;

import com.evleria.tools.ByteBuffer;
import com.evleria.tools.ByteOrder;

import java.util.ArrayList;
import java.util.List;

public class TIDataParser
{
	/**
	 * Shared static state overwritten by each parse; callers read the getters right after parse().
	 */
	static int batchtime = 0;
	static int time2wait = 0;
	
	public static int getbatchtime()
	{
		return TIDataParser.batchtime;
	}
	
	public static int gettime2wait()
	{
		return TIDataParser.time2wait;
	}
	
	public static List<TIDataCell> parse(byte[] databuffer)
	{
		
		List<TIDataCell> res = new ArrayList<TIDataCell>();
		ByteBuffer data = ByteBuffer.wrap(databuffer);
		data.order(ByteOrder.BIG_ENDIAN);
		// Header: two skipped bytes, signed short batchtime, signed short time2wait, then an
		// unsigned group count.
		data.get();
		data.get(); // not use
		batchtime = data.getShort();
		time2wait = data.getShort();
		
		// Read as an unsigned byte, so up to 255 groups are processed.
		int evtcodecnt = data.get() & 0xff;

		for (int i = 0; i < evtcodecnt; i++) {

			int evtcode = data.getShort();
			int loccnt = data.getShort();

			int loccode = data.getShort();
			int j;
			// The low bit gives the first cell's direction; the value halved selects the layout of
			// the remaining loccnt-1 entries, and any other result adds no more cells.
			int dirbitcnt = (int) data.get();
			int[] buffer = new int[3];
			int dir, dir1, dir2;
			TIDataCell cell = new TIDataCell();
			cell.dir = (byte) (dirbitcnt % 2);
			cell.loccode = loccode;
			cell.range = 1;
			cell.evtcode = evtcode;
			res.add(cell);
			dirbitcnt /= 2;
			if (dirbitcnt == 1) {
				for (j = 1; j < loccnt; j++) {
					TIDataCell cell1 = new TIDataCell();
					// One byte per entry: the low bit is the direction and the rest is the delta,
					// so a signed -3 becomes 253, giving dir 1 and delta 126.
					dir = (int) data.get();
					if (dir < 0)
						dir += 256;
					cell1.dir = (byte) (dir % 2);
					loccode += dir / 2;
					cell1.loccode = loccode;
					cell1.range = 1;
					cell1.evtcode = evtcode;
					res.add(cell1);
				}
			} else if (dirbitcnt == 2) {
				for (j = 1; j < loccnt; j = j + 2) {
					buffer[0] = data.get();
					buffer[1] = data.get();
					buffer[2] = data.get();
					// Three little-endian bytes pack two 12-bit entries, the upper one first:
					// 0x05,0x20,0x01 gives 73733, so dir1 is 18 (dir 0, delta 9) and dir2 is 5
					// (dir 1, delta 2).
					dir = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8)
							| ((buffer[2] & 0xff) << 16);
					if (dir < 0)
						dir += 16777216;
					dir1 = dir / 4096;
					dir2 = dir % 4096;
					// With an even loccnt the final triple holds only one entry: loccnt 4 gives
					// cells from j=1 (two) and j=3 (one).
					if (j < loccnt - 1) {
						TIDataCell cell1 = new TIDataCell();
						cell1.dir = (byte) (dir1 % 2);
						loccode += dir1 / 2;
						cell1.loccode = loccode;
						cell1.range = 1;
						cell1.evtcode = evtcode;
						res.add(cell1);
					}
					TIDataCell cell1 = new TIDataCell();
					cell1.dir = (byte) (dir2 % 2);
					loccode += dir2 / 2;
					cell1.loccode = loccode;
					cell1.range = 1;
					cell1.evtcode = evtcode;
					res.add(cell1);
				}
			} else if (dirbitcnt == 3) {
				for (j = 1; j < loccnt; j++) {
					TIDataCell cell1 = new TIDataCell();
					dir = (int) data.getShort();
					if (dir < 0)
						dir += 65536;
					cell1.dir = (byte) (dir % 2);
					loccode += dir / 2;
					cell1.loccode = loccode;
					cell1.range = 1;
					cell1.evtcode = evtcode;
					res.add(cell1);
				}
			} else if (dirbitcnt == 4) {
				for (j = 1; j < loccnt; j++) {
					TIDataCell cell1 = new TIDataCell();
					dir = (int) data.getShort();
					if (dir < 0)
						dir += 65536;
					// An unsigned short delta followed by a separate direction byte.
					cell1.dir = data.get();
					loccode += dir;
					cell1.loccode = loccode;
					cell1.range = 1;
					cell1.evtcode = evtcode;					
					res.add(cell1);
				}
			}
		}
		return res;
	}
}
