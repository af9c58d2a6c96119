package com.evleria.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evleria.stub.StubServer;
import com.evleria.traffic.act.Disclaimer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (Main): the splash registers the phone, exports the sounds and opens the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	/** Without a SIM the user is anonymous at 2 s; Main's 15 s registration timeout must not follow. */
	@Test
	public void withoutASimTheStartGoesOnAnonymouslyWithNoTimeout() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("");
		TestDevice.grant();
		TestDevice.startStubServer();
		try {
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
			assertNull(ShadowToast.getTextOfLatestToast());
			TestDevice.waitFor("the disclaimer", () -> shadowOf(main).peekNextStartedActivity() != null);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(Disclaimer.class.getName(), next.getComponent().getClassName());
		} finally {
			StubServer.stop();
		}
	}
}
