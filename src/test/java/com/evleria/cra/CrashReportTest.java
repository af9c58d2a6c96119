/*
 * Drives one uncaught exception from a worker thread through the crash-reporting handler to a
 * local HTTP server, then checks both the posted form and the handover of the exception. setUp
 * saves the JVM-wide default handler and starts a server that stores each request as its method
 * and URI, a newline, then its body. tearDown restores that handler and stops the server, so the
 * next test starts with neither. The test sets its recording default handler before ACRA.init
 * runs, so that recorder is the handler the exception is passed on to.
 */
package com.evleria.cra;

import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evleria.cra.sender.EvleriaSender;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An uncaught exception goes through the handler ACRA.init installs to EvleriaSender, which posts
 * it to the server named by @CrashConfig; then the handler that was there before gets the crash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashReportTest.CrashApp.class)
public class CrashReportTest {

	/**
	 * CrashApp's serverAddr is built from this constant, and setUp binds the same port, so the two
	 * always agree; if the port is busy, HttpServer.create throws and setUp fails.
	 */
	private static final int PORT = 38083;

	/**
	 * maxNumberOfRequestRetries = 0 matters because the test asserts exactly one request reached
	 * the server.
	 */
	@CrashConfig(serverAddr = "http://127.0.0.1:" + PORT, appid = "crashtest",
			connectionTimeout = 2000, socketTimeout = 2000, maxNumberOfRequestRetries = 0)
	public static class CrashApp extends Application {
	}

	private Thread.UncaughtExceptionHandler savedHandler;
	private HttpServer server;
	/**
	 * Synchronized because the server's handler thread adds to the list while the test thread
	 * reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		// Saved so tearDown can put back the JVM-wide handler that both the test and ACRA.init
		// replace.
		savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
					+ body.toString("UTF-8"));
			// A length of -1 sends the 200 with no body, and close ends the exchange so the
			// client's request completes.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
		server.stop(0);
	}

	@Test
	public void uncaughtExceptionIsPostedThenPassedOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestDevice.grant();
		final Throwable[] passedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);

		ACRA.init(app);
		ACRA.setReportSender(new EvleriaSender(app));

		final IllegalStateException crash = new IllegalStateException("crash-marker-4711");
		// Throwing on a separate thread sends the exception to the default uncaught handler
		// instead of failing the test method.
		Thread worker = new Thread(() -> {
			throw crash;
		});
		worker.start();
		// The uncaught handler runs on the dying worker, so once join returns the post and the
		// handover are finished; the 20 s bound keeps a hang from blocking the run.
		worker.join(20000);

		assertEquals(1, requests.size());
		// The split stops at the first newline, giving the request line and then the whole form
		// body.
		String[] request = requests.get(0).split("\n", 2);
		assertEquals("POST /feedback/bugreport?type=add", request[0]);
		Map<String, String> form = new HashMap<String, String>();
		// Parses a form-encoded body: pairs split on &, each pair split at its first =, and both
		// sides URL-decoded.
		for (String pair : request[1].split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		assertEquals("Crash", form.get("reptype"));
		assertEquals("crashtest", form.get("appid"));
		assertTrue(form.get("STACK_TRACE").contains("crash-marker-4711"));
		// assertSame proves the same exception object was passed on, not a wrapper or a copy.
		assertSame(crash, passedOn[0]);
	}
}
