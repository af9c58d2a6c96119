package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the feedback server, POST /feedback/commit (FeedbackMgr).
 * - type=add: the body is the XML FeedbackMgr builds, root feedback with age, sex, point, content and
 *   imsi (the 11-digit line number, else the IMSI) or devid; it is kept under its imsi (devid when
 *   there is none).
 * - type=getmyfb&imsi=I&devid=D: lists what was kept under I (D when I is empty or "null"), oldest first:
 *   reslist of fb with content and time (yyyy-MM-dd HH:mm:ss, when it arrived).
 *
 * Replies are XML with a status, as FeedbackMgr reads it: 0 ok, 2 unknown type, 3 no imsi or
 * devid to list by, 4 no content, 5 a body that is not feedback XML (FeedbackMgr's RESCODE_*).
 * Feedback is kept in memory and in target/stub-state/feedback.txt, so a later run lists it too.
 */
public class Feedback implements HttpHandler {

	static final int OK = 0, TYPE_NOT_DEFINED = 2, PARAM = 3, NO_CONTENT = 4, XML_PARSE = 5;
	private static final String STATE_FILE = "feedback.txt";

	private Map<String, List<String[]>> kept; // imsi (or devid) -> { time, content }

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] body = Http.body(ex);
		Map<String, String> q = Http.query(ex);
		String reply;
		if ("add".equals(q.get("type")))
			reply = "<status>" + add(body) + "</status>";
		else if ("getmyfb".equals(q.get("type")))
			reply = list(key(q.get("imsi"), q.get("devid")));
		else
			reply = "<status>" + TYPE_NOT_DEFINED + "</status>";
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		Http.send(ex, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + reply + "</response>")
				.getBytes(StandardCharsets.UTF_8));
	}

	private int add(byte[] body) {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			root = doc.getDocumentElement();
		} catch (Exception e) {
			return XML_PARSE;
		}
		if (!root.getTagName().equals("feedback"))
			return XML_PARSE;
		String content = text(root, "content");
		if (content == null || content.trim().length() == 0)
			return NO_CONTENT;
		String key = key(text(root, "imsi"), text(root, "devid"));
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		synchronized (this) {
			kept().computeIfAbsent(key, k -> new ArrayList<String[]>()).add(new String[] { time, content });
			save(key, time, content);
		}
		System.out.println("stub server: feedback received from \"" + key + "\": age " + text(root, "age")
				+ " sex " + text(root, "sex") + " rating " + text(root, "point") + " \"" + content + "\"");
		return OK;
	}

	private synchronized String list(String key) {
		if (key.length() == 0)
			return "<status>" + PARAM + "</status>";
		StringBuilder xml = new StringBuilder("<status>0</status><reslist>");
		List<String[]> list = kept().get(key);
		if (list != null) {
			for (String[] fb : list)
				xml.append("<fb><content>").append(escape(fb[1])).append("</content><time>").append(fb[0])
						.append("</time></fb>");
		}
		return xml.append("</reslist>").toString();
	}

	/**
	 * The IMSI (or 11-digit number) when there is one, else the device id; "" when neither. A phone
	 * without a SIM asks for its history with imsi=null (a null joined into the URL): no IMSI.
	 */
	private static String key(String imsi, String devid) {
		if (imsi != null && imsi.trim().length() > 0 && !imsi.equals("null"))
			return imsi.trim();
		if (devid != null && devid.trim().length() > 0 && !devid.equals("null"))
			return devid.trim();
		return "";
	}

	private static String text(Element root, String name) {
		NodeList nodes = root.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Map<String, List<String[]>> kept() {
		if (kept == null) {
			kept = new LinkedHashMap<String, List<String[]>>();
			File file = new File(Http.stateDir(), STATE_FILE);
			if (file.exists()) {
				try {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						String[] f = line.split("\t", -1);
						if (f.length == 3)
							kept.computeIfAbsent(Http.decode(f[0]), k -> new ArrayList<String[]>())
									.add(new String[] { Http.decode(f[1]), Http.decode(f[2]) });
					}
				} catch (IOException e) {
					System.out.println("stub server: cannot read " + file + ": " + e);
				}
			}
		}
		return kept;
	}

	private static void save(String key, String time, String content) {
		File dir = Http.stateDir();
		String line = enc(key) + "\t" + enc(time) + "\t" + enc(content) + "\n";
		try {
			dir.mkdirs();
			Files.write(new File(dir, STATE_FILE).toPath(), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.out.println("stub server: cannot save feedback in " + dir + ": " + e);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
