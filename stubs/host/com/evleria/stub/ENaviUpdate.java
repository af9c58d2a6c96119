package com.evleria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the voice-data server, /eNaviUpdate/Update on port 8082 of tts-update.example
 * (com.evleria.ttsdownload: the list adapter and TTSDownloadManager). The voices are the lines of
 * stubs/data/voices.txt: folder id, title, file size. Replies are plain text with no trailing
 * newline (the app parses the last value as a number):
 *
 * - ?APP=tts&TTSLISTVERSION=N: "RES=0;LISTNUM=n;LISTDATA=id:title&id:title..."; "RES=1" when
 *   there is no voice.
 * - ?...&TTSNAME=ID: "RES=0;FILENAME=<address of the file>;FILESIZE=size;KEY=Resource;TYPE=irf",
 *   which the app saves as ID/Resource.irf; "RES=1;REASON=text" for an unknown voice.
 * - ?TTSFILE=ID: the voice's file, size bytes made from its id, from the offset of the Range
 *   header asked (the app asks "bytes=N" to resume) or whole, at about 200 KB a second.
 */
class ENaviUpdate implements HttpHandler {

	static final String VOICES = "voices.txt";

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Http.body(ex);
		Map<String, String> q = Http.query(ex);
		List<String> voices = Http.dataLines(VOICES);
		String file = q.get("TTSFILE");
		if (file != null) {
			String[] voice = find(voices, file);
			if (voice == null)
				Http.send(ex, 404, ("no voice " + file).getBytes(StandardCharsets.UTF_8));
			else
				AntUpdate.sendRange(ex, voice[0], Long.parseLong(voice[2].trim()));
			return;
		}
		String reply;
		if (q.get("TTSNAME") != null) {
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
			reply = packageInfo(voices, q.get("TTSNAME"), base);
		} else if (q.get("TTSLISTVERSION") != null) {
			reply = list(voices);
		} else {
			Http.send(ex, 400, "neither a list, a voice nor a file asked".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// the titles are Chinese: without a charset the app's HttpClient would read them as Latin-1
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		Http.send(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
	}

	static String list(List<String> voices) {
		if (voices.isEmpty())
			return "RES=1";
		StringBuilder data = new StringBuilder();
		for (String line : voices) {
			String[] voice = line.split("\t");
			data.append(data.length() == 0 ? "" : "&").append(voice[0]).append(':').append(voice[1]);
		}
		return "RES=0;LISTNUM=" + voices.size() + ";LISTDATA=" + data;
	}

	static String packageInfo(List<String> voices, String id, String base) {
		String[] voice = find(voices, id);
		if (voice == null)
			return "RES=1;REASON=没有语音" + id;
		return "RES=0;FILENAME=" + base + "?TTSFILE=" + voice[0] + ";FILESIZE=" + voice[2].trim()
				+ ";KEY=Resource;TYPE=irf";
	}

	private static String[] find(List<String> voices, String id) {
		for (String line : voices) {
			String[] voice = line.split("\t");
			if (voice[0].equals(id))
				return voice;
		}
		return null;
	}
}
