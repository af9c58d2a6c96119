/*
 * A plain stand-in for the native POI search library libant_i2
 * (com.evleria.maplet.engine.POIEngine): searches the POI table stubs/data/pois.txt by name,
 * pinyin, address and phone, in a city or everywhere.
 */
package com.evleria.shadows;

import com.evleria.maplet.engine.POIEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = POIEngine.class, isInAndroidSdk = false)
public class ShadowPOIEngine {

	/** The static block only loads the native library. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	private interface Match {
		boolean matches(StubTables.Poi p);
	}

	private static boolean kindOk(StubTables.Poi p, int[] kinds) {
		if (kinds == null)
			return true;
		for (int k : kinds) {
			if (k == p.type)
				return true;
		}
		return false;
	}

	/** [int n][n map point records] of the POIs that match, in the city, at most limit. */
	private static byte[] search(int city, int limit, int[] kinds, Match first, Match then) {
		List<StubTables.Poi> res = new ArrayList<StubTables.Poi>();
		for (Match m : new Match[] { first, then }) {
			if (m == null)
				continue;
			for (StubTables.Poi p : StubTables.pois()) {
				if (!res.contains(p) && StubTables.inCity(p, city) && kindOk(p, kinds) && m.matches(p))
					res.add(p);
			}
		}
		while (limit > 0 && res.size() > limit)
			res.remove(res.size() - 1);
		NativeOut out = new NativeOut();
		out.putInt(res.size());
		for (StubTables.Poi p : res)
			StubTables.putPoint(out, p);
		return out.toBytes();
	}

	private static boolean isLetters(String s) {
		if (s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = Character.toUpperCase(s.charAt(i));
			if (c < 'A' || c > 'Z')
				return false;
		}
		return true;
	}

	/** Whole pinyin or initials starting with the letters. */
	private static boolean pinyinStarts(StubTables.Poi p, String upper) {
		return p.pinyin.startsWith(upper) || p.initials.startsWith(upper);
	}

	/** Input suggestions: names starting with the word first, then names holding it or whose pinyin starts with it. */
	@Implementation
	protected static byte[] getInputData(final String word, int city, int limit, int[] kinds) {
		if (word == null || word.length() == 0)
			return null;
		final boolean letters = isLetters(word);
		final String upper = word.toUpperCase();
		return search(city, limit, kinds, new Match() {
			public boolean matches(StubTables.Poi p) {
				return p.name.startsWith(word) || (letters && pinyinStarts(p, upper));
			}
		}, new Match() {
			public boolean matches(StubTables.Poi p) {
				return p.name.contains(word);
			}
		});
	}

	/** Names whose pinyin (whole or initials) starts with the upper-case letters. */
	@Implementation
	protected static byte[] getPOIDataByPY(final String word, int city, int limit) {
		if (word == null || !isLetters(word))
			return null;
		final String upper = word.toUpperCase();
		return search(city, limit, null, new Match() {
			public boolean matches(StubTables.Poi p) {
				return pinyinStarts(p, upper);
			}
		}, null);
	}

	/** Names holding the word, those starting with it first. */
	@Implementation
	protected static byte[] getPOIData(final String word, int city, int limit, int[] kinds) {
		if (word == null || word.length() == 0)
			return null;
		return search(city, limit, kinds, new Match() {
			public boolean matches(StubTables.Poi p) {
				return p.name.startsWith(word);
			}
		}, new Match() {
			public boolean matches(StubTables.Poi p) {
				return p.name.contains(word);
			}
		});
	}

	/** Addresses holding the word. */
	@Implementation
	protected static byte[] getPOIByAddr(final String word, int city, int limit, int[] kinds) {
		if (word == null || word.length() == 0)
			return null;
		return search(city, limit, kinds, new Match() {
			public boolean matches(StubTables.Poi p) {
				return p.address.contains(word);
			}
		}, null);
	}

	/** Phone numbers holding the word's digits (separators ignored). */
	@Implementation
	protected static byte[] getPOIByTele(String word, int city, int limit, int[] kinds) {
		final String digits = word == null ? "" : word.replaceAll("[^0-9]", "");
		if (digits.length() == 0 || digits.length() != word.replaceAll("[-\\s]", "").length())
			return null;
		return search(city, limit, kinds, new Match() {
			public boolean matches(StubTables.Poi p) {
				return p.phone.replaceAll("[^0-9]", "").contains(digits);
			}
		}, null);
	}

	@Implementation
	protected static String getPOIEngineVersion() {
		return "stand-in 1.0";
	}
}
