package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the registration server, POST /UserRegister/CardRegister (RegisterThread, called
 * from Main, MapActivity and SettingActivity). The query carries type, imsi, nickname, email;
 * nickname and email come URL-encoded twice (type 2), so they are decoded twice.
 *
 * Replies, as the callers read them:
 * - type 3 (verify): "2" unknown IMSI (Main then sends type 1); "1|nick" known (Main sets
 *   isRegisted, so MapActivity does not offer the profile dialog again).
 * - type 1 (register): "0|nick|email"; an IMSI already known is not registered twice and gets
 *   its stored record. Refusals as for type 2.
 * - type 2 (change nickname/e-mail): "0|nick|email" stored; "1" nickname taken by another IMSI;
 *   "110|1" nickname has a sensitive word, "110|2" the e-mail has one (stubs/data/sensitive_words.txt);
 *   "2" IMSI not registered (the app shows "update failed").
 * - an empty IMSI is unknown to every type; another type is answered with status 400.
 *
 * Body: one byte n, then n UTF-16 units in REPLY_ORDER. Registrations are kept in memory and in
 * target/stub-state/registrations.txt, so a later run sees the same IMSI as known.
 */
class Registration implements HttpHandler {

	/**
	 * The order of com.evleria.tools.ByteBuffer when none is set (RegisterThread sets none); the
	 * other callers of that class set BIG_ENDIAN explicitly whenever they need it.
	 */
	static final ByteOrder REPLY_ORDER = ByteOrder.LITTLE_ENDIAN;

	private static final String STATE_FILE = "registrations.txt";

	private Map<String, String[]> users; // imsi -> { nickname, email }
	private List<String> sensitiveWords;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Http.body(ex);
		Map<String, String> q = Http.query(ex);
		String reply = answer(q.get("type"), q.get("imsi"), twice(q.get("nickname")),
				twice(q.get("email")));
		if (reply == null)
			Http.send(ex, 400, "unknown type".getBytes(StandardCharsets.UTF_8));
		else
			Http.send(ex, 200, encode(reply));
	}

	synchronized String answer(String type, String imsi, String nickname, String email) {
		if (!"1".equals(type) && !"2".equals(type) && !"3".equals(type))
			return null;
		if (imsi == null || imsi.length() == 0)
			return "2";
		String[] user = users().get(imsi);
		if (type.equals("3"))
			return user == null ? "2" : "1|" + user[0];
		if (type.equals("1") && user != null)
			return ok(user);
		if (type.equals("2") && user == null)
			return "2";
		nickname = nickname == null ? "" : nickname;
		email = email == null ? "@" : email;
		if (sensitive(nickname))
			return "110|1";
		if (sensitive(email))
			return "110|2";
		for (Map.Entry<String, String[]> e : users.entrySet()) {
			if (!e.getKey().equals(imsi) && e.getValue()[0].equals(nickname))
				return "1";
		}
		user = new String[] { nickname, email };
		users.put(imsi, user);
		save();
		return ok(user);
	}

	private static String ok(String[] user) {
		return "0|" + user[0] + "|" + user[1];
	}

	private static String twice(String once) {
		return once == null ? null : Http.decode(once);
	}

	static byte[] encode(String reply) {
		ByteBuffer buf = ByteBuffer.allocate(1 + 2 * reply.length()).order(REPLY_ORDER);
		buf.put((byte) reply.length());
		for (int i = 0; i < reply.length(); i++)
			buf.putChar(reply.charAt(i));
		return buf.array();
	}

	private boolean sensitive(String text) {
		if (sensitiveWords == null)
			sensitiveWords = Http.dataLines("sensitive_words.txt");
		String lower = text.toLowerCase();
		for (String word : sensitiveWords) {
			if (lower.contains(word.trim().toLowerCase()))
				return true;
		}
		return false;
	}

	private Map<String, String[]> users() {
		if (users == null) {
			users = new LinkedHashMap<String, String[]>();
			File file = new File(Http.stateDir(), STATE_FILE);
			if (file.exists()) {
				try {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						String[] f = line.split("\t", -1);
						if (f.length == 3)
							users.put(Http.decode(f[0]), new String[] { Http.decode(f[1]), Http.decode(f[2]) });
					}
				} catch (IOException e) {
					System.out.println("stub server: cannot read " + file + ": " + e);
				}
			}
		}
		return users;
	}

	private void save() {
		File dir = Http.stateDir();
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : users.entrySet()) {
			lines.add(enc(e.getKey()) + "\t" + enc(e.getValue()[0]) + "\t" + enc(e.getValue()[1]));
		}
		try {
			dir.mkdirs();
			File tmp = new File(dir, STATE_FILE + ".tmp");
			Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
			Files.move(tmp.toPath(), new File(dir, STATE_FILE).toPath(),
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			System.out.println("stub server: cannot save registrations in " + dir + ": " + e);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
