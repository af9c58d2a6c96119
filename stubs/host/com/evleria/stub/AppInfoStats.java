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
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Stands in for the usage-statistics server, POST /AppInfoStat/AppInfoStats?app=NAME
 * (com.evleria.statinfo.AppInfo), body application/octet-stream: the app's appstat.dat, one record
 * a line, "yyyyMMdd HH:mm:ss:SSS" TAB imsi TAB kind [TAB fields], kind one of appstart, activity,
 * searchlist, error, widget, widgeterror, appexit.
 *
 * 200 when every line is such a record (AppInfo then deletes its file), 400 otherwise, so a
 * damaged file stays on the phone. Records are kept in memory (received()), appended to
 * target/stub-state/appstat.txt with the app name in front, and counted by kind on the console.
 */
public class AppInfoStats implements HttpHandler {

	private static final String STATE_FILE = "appstat.txt";
	private static final Pattern RECORD = Pattern.compile(
			"\\d{8} \\d{2}:\\d{2}:\\d{2}:\\d{3}\t[^\t]*\t(appstart|activity|searchlist|error|widget|widgeterror|appexit)(\t.*)?");

	private static final List<String> received = new ArrayList<String>();

	/** The records received so far, oldest first, each "app TAB record". */
	public static synchronized List<String> received() {
		return Collections.unmodifiableList(new ArrayList<String>(received));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String app = Http.query(ex).get("app");
		String body = new String(Http.body(ex), StandardCharsets.UTF_8);
		List<String> records = new ArrayList<String>();
		for (String line : body.split("\n")) {
			if (line.length() == 0)
				continue;
			if (!RECORD.matcher(line).matches()) {
				Http.send(ex, 400, ("not a record: " + line).getBytes(StandardCharsets.UTF_8));
				return;
			}
			records.add((app == null ? "" : app) + "\t" + line);
		}
		keep(records);
		Http.send(ex, 200, new byte[0]);
	}

	private static synchronized void keep(List<String> records) {
		received.addAll(records);
		Map<String, Integer> kinds = new TreeMap<String, Integer>();
		StringBuilder lines = new StringBuilder();
		for (String record : records) {
			kinds.merge(record.split("\t")[3], 1, Integer::sum);
			lines.append(record).append('\n');
		}
		System.out.println("stub server: statistics received: " + records.size() + " records " + kinds);
		File dir = Http.stateDir();
		try {
			dir.mkdirs();
			Files.write(new File(dir, STATE_FILE).toPath(), lines.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.out.println("stub server: cannot save statistics in " + dir + ": " + e);
		}
	}
}
