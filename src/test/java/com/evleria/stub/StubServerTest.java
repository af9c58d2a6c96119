package com.evleria.stub;

import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleria.tools.ByteBuffer;
import com.evleria.tools.ByteOrder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StubServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestDevice.startStubServer();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Test
	public void registrationKnowsARegisteredImsiAndRefusesATakenName() throws Exception {
		String a = imsi(), b = imsi();
		String nickA = a.substring(10), nickB = b.substring(10);
		assertEquals("2", register("type=3&imsi=" + a));
		// Main's auto-registration after "2"
		assertEquals("0|" + nickA + "|@", register("type=1&imsi=" + a + "&nickname=" + nickA + "&email=@"));
		assertEquals("1|" + nickA, register("type=3&imsi=" + a));
		// a later run of the server reads it back from its state file
		assertEquals("1|" + nickA, new Registration().answer("3", a, null, null));

		register("type=1&imsi=" + b + "&nickname=" + nickB + "&email=@");
		assertEquals("1", register("type=2&nickname=" + twice(nickA) + "&email=" + twice("b@x.cn") + "&imsi=" + b));
		String name = "\u5f20\u4e09";
		assertEquals("0|" + name + "|b@x.cn",
				register("type=2&nickname=" + twice(name) + "&email=" + twice("b@x.cn") + "&imsi=" + b));
	}

	@Test
	public void welcomeNamesTheNearestCityInTheFramingTheAppReads() throws Exception {
		byte[] buf = post("/ATTraffic/ATTraffic?x=" + (int) (121.48 * 3600000) + "&y="
				+ (int) (31.22 * 3600000) + "&cid=5&version=5");
		// as WelcomeInfoThread reads it: u32 BE length of the rest, 21 header bytes, u16 count,
		// u16 n + n UTF-16BE units
		int testSize = (buf[3] & 0xFF) + ((buf[2] & 0xFF) << 8) + ((buf[1] & 0xFF) << 16) + ((buf[0] & 0xFF) << 24);
		assertEquals(buf.length - 4, testSize);
		ByteBuffer myBuffer = ByteBuffer.wrap(Arrays.copyOfRange(buf, 4, buf.length));
		myBuffer.order(ByteOrder.BIG_ENDIAN);
		myBuffer.skip(20);
		myBuffer.get();
		assertEquals(1, myBuffer.getShort());
		String text = myBuffer.getUNIString(myBuffer.getShort());
		assertTrue(text, text.contains("\u4e0a\u6d77"));
	}

	/** The reply as RegisterThread decodes it: a length byte, then UTF-16 units. */
	private static String register(String query) throws Exception {
		ByteBuffer myBuffer = ByteBuffer.wrap(post("/UserRegister/CardRegister?" + query));
		int len = myBuffer.get();
		return myBuffer.getUNIString(len);
	}

	private static byte[] post(String pathAndQuery) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8082" + pathAndQuery).openConnection();
		conn.setRequestMethod("POST");
		assertEquals(200, conn.getResponseCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(out);
		}
		return out.toByteArray();
	}

	private static String twice(String s) throws Exception {
		return URLEncoder.encode(URLEncoder.encode(s, "UTF-8"), "UTF-8");
	}

	private static String imsi() {
		return "46000" + String.format("%010d", (long) (new Random().nextDouble() * 1e10));
	}
}
