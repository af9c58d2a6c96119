/*
 * Wraps a native POI library that is loaded when the class is initialised. Each native search
 * returns a byte array holding an int count followed by that many serialized points, which are
 * parsed in order with MapPoint or MapPointEx. Keyword search merges pinyin hits, then normal
 * hits, and then address and telephone hits while the merged list holds at most 50 entries. Area
 * search widens a square envelope around a centre until enough points appear, filters them by kind
 * and characters, sorts them by distance and trims them to the limit.
 */
package com.evleria.maplet.engine;

import com.evleria.maplet.MapEnvelope;
import com.evleria.maplet.MapPoint;
import com.evleria.maplet.MapletEngine;
import com.evleria.maplet.mapex.MapPointEx;
import com.evleria.tools.ByteBuffer;
import com.evleria.tools.Comparor;

import java.util.ArrayList;
import java.util.List;

public class POIEngine {
	static {
		// Runs once, on first use of the class; every native method below depends on the library
		// loaded here.
		try {
			System.loadLibrary("ant_i2");			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static native void setupDataPath(String path);
	public static synchronized native String getPOIEngineVersion();
	public static synchronized native String getPOIAddress(int lon, int lat, int cur_city);
	public static synchronized native String getPOITelephone(int lon, int lat, int cur_city);
	public static synchronized native byte[] getPOIExtraData(int lon, int lat, int cur_city);
	/**
	 * All native calls except setupDataPath are static synchronized, so they are serialized on the
	 * class lock.
	 */
	private static synchronized native byte[] getInputData(String inputWord, int cur_city, int city_limit, int[] kindfilter);
	private static synchronized native byte[] getPOIDataByPY(String inputWord, int cur_city, int city_limit);
	private static synchronized native byte[] getPOIData(String inputWord, int cur_city, int city_limit, int[] kindfilter);
	private static synchronized native byte[] getPOIByAddr(String inputWord, int cur_city, int city_limit, int[] kindfilter);
	private static synchronized native byte[] getPOIByTele(String inputWord, int cur_city, int city_limit, int[] kindfilter);
	public static synchronized native void clean();
	
	/**
	 * 输入提示检索
	 * @param inputWord 输入的字符串
	 * @param citycode 当前定位城市，-1为全国
	 * @param reslimit 结果数量最大值
	 * @param kindfilter 类别过滤器，为null时表示不进行类别过滤
	 * @return List of String
	 */
	public static List<String> searchInputWord(String inputWord, int citycode, int reslimit, int[] kindfilter) {
		List<String> resstr = null;		
		byte[] mres = getInputData(inputWord, citycode, reslimit, kindfilter);
		
		// A null buffer from the native call yields a null list rather than an empty one, and
		// points without a name are skipped.
		if (mres != null) {
			resstr = new ArrayList<String>();
			ByteBuffer myBuffer = ByteBuffer.wrap(mres);
			int poicnt = myBuffer.getInt();
			for (int k=0; k<poicnt; k++) {
				MapPoint poi = new MapPoint(myBuffer);
				if (poi.m_pName != null)
					resstr.add(poi.m_pName);
			}
		}
		
		return resstr;
	}
	
	/**
	 * 关键字搜索
	 * @param inputWord 输入的中文，或拼音
	 * @param citycode 当前定位城市，-1为全国
	 * @param reslimit 结果数量最大值
	 * @param kindfilter 类别过滤器，为null时表示不进行类别过滤
	 * @return MapPoint list of com.evleria.tools.ArrayList
	 */
	public static com.evleria.tools.ArrayList searchPOI(String inputWord, int citycode, int reslimit, int[] kindfilter) {
		byte[] pyres = null;
		// Input made only of characters up to 256 is also tried as pinyin, uppercased before the
		// lookup.
		if (isAlphabet(inputWord))
			pyres = getPOIDataByPY(inputWord.toUpperCase(), citycode, reslimit);
		byte[] norres = getPOIData(inputWord, citycode, reslimit, kindfilter);
		
		com.evleria.tools.ArrayList resdata = new com.evleria.tools.ArrayList(10);
		com.evleria.tools.ArrayList pyresdata = new com.evleria.tools.ArrayList(10);		
		com.evleria.tools.ArrayList norresdata = new com.evleria.tools.ArrayList(10);
		
		if (pyres != null) {
			ByteBuffer myBuffer = ByteBuffer.wrap(pyres);
			int poicnt = myBuffer.getInt();
			for (int k=0; k<poicnt; k++) {
				MapPoint poi = new MapPoint(myBuffer);
				// A pinyin hit is kept only when its name is no longer than the input; for
				// example, input "BJ" keeps a name of at most two characters.
				if (poi.m_pName != null && poi.m_pName.length() <= inputWord.length())
					pyresdata.append(poi);
			}
		}
		if (norres != null) {
			ByteBuffer myBuffer = ByteBuffer.wrap(norres);
			int poicnt = myBuffer.getInt();
			for (int k=0; k<poicnt; k++) {
				MapPoint poi = new MapPoint(myBuffer);
				norresdata.append(poi);
			}
		}
		// 先加关键词的拼音搜索结果
		for (int i=0; i<pyresdata.size(); i++) {
			MapPoint poi = (MapPoint)pyresdata.get(i);
			resdata.append(poi);
		}
		// 再加关键词的正常搜索结果
		for (int i=0; i<norresdata.size(); i++) {
			MapPoint poi = (MapPoint)norresdata.get(i);
			resdata.append(poi);
		}
		
		// The address and telephone lookups run only while the merged list has at most 50 entries,
		// and their hits are appended after the keyword hits with no duplicate removal.
		if (resdata.size() <= 50) {
			byte[] addrres = getPOIByAddr(inputWord, citycode, reslimit, kindfilter);
			if (addrres != null) {
				ByteBuffer myBuffer = ByteBuffer.wrap(addrres);
				int poicnt = myBuffer.getInt();
				for (int j=0; j<poicnt; j++) {
					MapPoint poi = new MapPoint(myBuffer);
					resdata.append(poi);
				}
			}
			if (resdata.size() <= 50) {
				byte[] teleres = getPOIByTele(inputWord, citycode, reslimit, kindfilter);
				if (teleres != null) {
					ByteBuffer myBuffer = ByteBuffer.wrap(teleres);
					int poicnt = myBuffer.getInt();
					for (int j=0; j<poicnt; j++) {
						MapPoint poi = new MapPoint(myBuffer);
						resdata.append(poi);
					}
				}
			}
		}
		
		return resdata;
	}
	
	/**
	 * Returns true for an empty string, and a character equal to 256 still counts, because the
	 * test is strictly greater than 256.
	 */
	private static boolean isAlphabet(String str) {
		boolean isAlphabet = true;
		for (int i=0; i<str.length(); i++) {
			if (str.charAt(i) > 256) {
				isAlphabet = false;
				break;
			}
		}
		
		return isAlphabet;
	}

	
	/**
	 * 范围兴趣点搜索
	 * @param cenlon		中心经度
	 * @param cenlat		中心纬度
	 * @param radius		半径
	 * @param textfilter	关键词
	 * @param kindfilter	类别过滤器，null表示不进行过滤
	 * @param searchrescnt	搜索结果上溜限制
	 * @return MapPointEx list
	 */
	public static com.evleria.tools.ArrayList searchPOI(final int cenlon, final int cenlat, int radius, String textfilter, int[] kindfilter,
			int searchrescnt) {
		// intRadius is in the same unit as radius, and each pass covers a half-width of
		// intRadius*40 before intRadius doubles. With radius 200, the passes use half-widths 1600,
		// 3200 and 6400, and the loop stops once intRadius reaches 320.
		int intRadius = 40;
		int objcntlimit = 128;
		
		if (searchrescnt > 0)
			objcntlimit = searchrescnt;
		
		char[] m_pTextFilter = null;
		if (textfilter != null) {
			m_pTextFilter = new char[textfilter.length()];
			textfilter.getChars(0, textfilter.length(), m_pTextFilter, 0);
		}

		MapEnvelope env = new MapEnvelope();
		com.evleria.tools.ArrayList res = new com.evleria.tools.ArrayList(searchrescnt);
		// When radius is 40 or less the loop never runs and an empty list is returned; res is
		// cleared on every pass, so only the last envelope's points survive.
		while (intRadius < radius) {
			res.clear();
			env.m_iStartLon = cenlon - intRadius * 40;
			env.m_iStartLat = cenlat - intRadius * 40;
			env.m_iEndLon = cenlon + intRadius * 40;
			env.m_iEndLat = cenlat + intRadius * 40;
			intRadius *= 2;

			byte[] mapdata = MapletEngine.getMapData(env.m_iStartLon, env.m_iStartLat, env.m_iEndLon, env.m_iEndLat, -1.0F, 15);
			// Missing map data for any pass aborts the whole search with null.
			if (mapdata == null)
				return null;
			ByteBuffer myBuffer = ByteBuffer.wrap(mapdata);
			
			int poicnt = myBuffer.getInt();
			// Parsing is skipped while a pass finds fewer points than the limit and a larger
			// envelope remains; the final pass is always parsed.
			if (poicnt < objcntlimit && intRadius < radius)
				continue;

			// Reading stops at 256 matches per pass, so a limit above 256 can never be reached.
			for (int j = 0; j < poicnt && res.size()<256; j++) {
				MapPointEx poi = new MapPointEx(myBuffer);
				if (POIFiltePOIByKind(poi.m_iConfType, kindfilter)
						&& POIFilteDataByName(poi.m_pName, m_pTextFilter)) {
					res.append(poi);
				}
			}
			
			if (res.size() >= objcntlimit) 
				break;
		}

		// 排序
		res.sort(new Comparor() {
			@Override
			public int compare(Object obj1, Object obj2) {
				MapPointEx poi1 = (MapPointEx)obj1;
				MapPointEx poi2 = (MapPointEx)obj2;
				
				// Orders points nearest first by squared offset from the centre; for example,
				// offsets (3,4) and (6,0) give 25 against 36.
				int dx1 = poi1.m_pLonLatx - cenlon;
				int dy1 = poi1.m_pLonLaty - cenlat;
				int dx2 = poi2.m_pLonLatx - cenlon;
				int dy2 = poi2.m_pLonLaty - cenlat;
				
				return dx1*dx1 + dy1*dy1 - dx2*dx2 - dy2*dy2;
			}
		});
		
		// 删除查询数超过查询限制的对象
		while (res.size() > objcntlimit)
			res.remove(res.size()-1);

		return res;
	}

	/**
	 * Every character of the filter must occur somewhere in the name, in any order, so filter "ab"
	 * matches "bca". A null filter passes everything, and a null name fails whenever a filter is
	 * given.
	 */
	private static boolean POIFilteDataByName(String pMapPoiName, char[] pTextFilter) {
		boolean bFilte = true;
		if (pTextFilter != null) {
			bFilte = false;
			if (pMapPoiName != null) {
				bFilte = true;
				for (int i = 0; i < pTextFilter.length; i++) {
					if (pMapPoiName.indexOf(pTextFilter[i]) == -1) {
						bFilte = false;
						break;
					}
				}
			}
		}
		return bFilte;
	}
	
	/**
	 * A null filter accepts every kind, an empty array rejects every kind, and otherwise the type
	 * must equal one of the entries.
	 */
	private static boolean POIFiltePOIByKind(int type, int[] m_pKindFilter) {
		boolean bFilte = true;

		if (m_pKindFilter != null) {
			bFilte = false;
			for (int i = 0; i < m_pKindFilter.length; i++) {
				if (type == m_pKindFilter[i]) {
					bFilte = true;
					break;
				}
			}
		}

		return bFilte;
	}
}
