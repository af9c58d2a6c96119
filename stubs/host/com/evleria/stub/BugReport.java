package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the crash-report server, POST /feedback/bugreport?type=add (com.evleria.cra's
 * EvleriaSender through HttpRequest): an application/x-www-form-urlencoded body with the report
 * fields (STACK_TRACE, USER_CRASH_DATE, PHONE_MODEL, BRAND, ANDROID_VERSION) and imsi, devid,
 * reptype, platform, appid, appver.
 *
 * Every report is kept, whatever it holds, and answered 200: in memory (received()), appended to
 * target/stub-state/bugreports.txt (one form body a line) and named on the console.
 */
public class BugReport implements HttpHandler {

	private static final String STATE_FILE = "bugreports.txt";

	private static final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

	/** The reports received so far, oldest first, each its form fields. */
	public static synchronized List<Map<String, String>> received() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(received));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String body = new String(Http.body(ex), StandardCharsets.UTF_8).trim();
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			form.put(Http.decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : Http.decode(pair.substring(eq + 1)));
		}
		keep(form, body);
		Http.send(ex, 200, new byte[0]);
	}

	private static synchronized void keep(Map<String, String> form, String body) {
		received.add(form);
		String trace = form.get("STACK_TRACE");
		System.out.println("stub server: crash report received: appid " + form.get("appid") + " appver "
				+ form.get("appver") + " imsi " + form.get("imsi") + ": "
				+ (trace == null ? "(no stack trace)" : trace.split("\n")[0].trim()));
		File dir = Http.stateDir();
		try {
			dir.mkdirs();
			Files.write(new File(dir, STATE_FILE).toPath(), (body + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.out.println("stub server: cannot save the crash report in " + dir + ": " + e);
		}
	}
}
