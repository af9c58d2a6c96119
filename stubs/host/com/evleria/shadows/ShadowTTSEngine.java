/*
 * A plain stand-in for the native speech library libant_tts2 (com.evleria.tts.TTSEngine): gen
 * writes <desdir>/<id>.wav at once, a valid WAV of silence lasting 0.2 s a character of the
 * text, and records the text so the device can print what was spoken (spoken()), with the voice
 * folder that setsrcdir last gave (voices()). Robolectric's MediaPlayer decodes nothing, so the
 * file is also registered with it as lasting that long.
 */
package com.evleria.shadows;

import com.evleria.tts.TTSEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@Implements(value = TTSEngine.class, isInAndroidSdk = false)
public class ShadowTTSEngine {

	static final int SAMPLE_RATE = 16000;
	/** 0.2 s of 16-bit mono samples a character. */
	static final int BYTES_PER_CHAR = SAMPLE_RATE / 5 * 2;

	private static final List<String> spoken = new ArrayList<String>();
	private static final List<String> voices = new ArrayList<String>();
	private static String desDir;
	private static String srcDir;

	@Resetter
	public static void reset() {
		synchronized (spoken) {
			spoken.clear();
			voices.clear();
			desDir = null;
			srcDir = null;
		}
	}

	/** The texts generated so far, oldest first. */
	public static List<String> spoken() {
		synchronized (spoken) {
			return new ArrayList<String>(spoken);
		}
	}

	/** The voice folder of each text of spoken(), null where none was set. */
	public static List<String> voices() {
		synchronized (spoken) {
			return new ArrayList<String>(voices);
		}
	}

	@Implementation
	protected static void setsrcdir(String dir) {
		synchronized (spoken) {
			srcDir = dir;
		}
	}

	@Implementation
	protected static void setdesdir(String dir) {
		synchronized (spoken) {
			desDir = dir;
		}
	}

	/** Nonzero once <desdir>/<id>.wav is written; 0 without an output dir or when writing fails. */
	@Implementation
	protected static int gen(String text, int id) {
		String dir;
		synchronized (spoken) {
			dir = desDir;
		}
		if (dir == null || text == null)
			return 0;
		int data = text.length() * BYTES_PER_CHAR;
		byte[] wav = new byte[44 + data];
		byte[] head = new NativeOut(ByteOrder.LITTLE_ENDIAN)
				.putByte('R').putByte('I').putByte('F').putByte('F').putInt(36 + data)
				.putByte('W').putByte('A').putByte('V').putByte('E')
				.putByte('f').putByte('m').putByte('t').putByte(' ').putInt(16)
				.putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
				.putByte('d').putByte('a').putByte('t').putByte('a').putInt(data)
				.toBytes();
		System.arraycopy(head, 0, wav, 0, head.length);
		File f = new File(dir, id + ".wav");
		try {
			FileOutputStream os = new FileOutputStream(f);
			try {
				os.write(wav);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			return 0;
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
				new ShadowMediaPlayer.MediaInfo(text.length() * 200, 0));
		synchronized (spoken) {
			spoken.add(text);
			voices.add(srcDir);
		}
		return 1;
	}
}
