/*
 * Speaks one string through TTSPlayer with the application context, then checks the duration its
 * callback reports and that the wav file was written. The duration lands in a one-slot array,
 * where -1 means the callback has not run yet.
 */
package com.evleria.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evleria.traffic.service.TTSPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TTSPlayer speaks through TTSEngine (the native library's stand-in writes silence, 0.2 s a
 * character) into /data/data/<package>/65535.wav and plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class TTSEngineTest {

	@Test
	public void playStringSpeaksTheTextIntoAWavOfItsLength() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		final long[] played = { -1 };
		TTSPlayer player = new TTSPlayer(ctx, new TTSPlayer.Callback() {
			public void onTTSStarted(String text, long duration) {
				played[0] = duration;
			}
		});
		try {
			File wav = new File("/data/data/" + ctx.getPackageName() + "/65535.wav");
			// Deleted first, so exists() afterwards proves this run wrote the file.
			wav.delete();
			player.reInitTTS(null);
			player.playString("G4拥堵", 0, 0);
			// Polls up to 200 times 20 ms, about 4 s, idling the main looper each time so a
			// callback posted there runs.
			for (int i = 0; i < 200 && played[0] < 0; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// "G4拥堵" is spoken as "g四拥堵。": 5 characters, 1 s.
			assertEquals(1000, played[0]);
			assertTrue(wav.exists());
		} finally {
			// Closed even when an assertion fails.
			player.close();
		}
	}
}
