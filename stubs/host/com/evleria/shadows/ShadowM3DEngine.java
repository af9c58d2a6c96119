/*
 * A plain stand-in for the native 3D map library libant_lw3d_* (com.evleria.m3d.M3DEngine): it
 * keeps the centre, zoom value, rotation, tilt and mode that the Java sets and projects lon/lat
 * to pixels and back with them (1 px = 4 zoom-value units at the centre, a pinhole camera tilted
 * by the look angle); keeps the lines and models added by id; asks for the meshes around the
 * centre that it lacks, for the layers of <datadir>layerconf.xml, and keeps what putLayerData
 * brings; tells the tile layers which tiles of the view are still to draw. It draws nothing on
 * the GL; picture() gives the device's display a plain picture of what a frame would show.
 */
package com.evleria.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.evleria.m3d.M3DEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = M3DEngine.class, isInAndroidSdk = false)
public class ShadowM3DEngine {

	static final int MAX_LON = 648000000;
	static final int MAX_LAT = 324000000;
	/** Mesh width of a layer whose line in layerconf.xml gives none (0.1 degree). */
	static final int DEFAULT_MESH_WIDTH = 360000;
	/** Meshes and tiles are asked for at most this many rings around the centre one. */
	static final int MAX_RINGS = 2;
	static final int VERSION = 1;

	private static final Pattern LAYER = Pattern.compile("<layer id\\s*=\\s*\"(\\d+)\"[^>]*dlp\\s*=\\s*\"(\\d+)\"");
	private static final Pattern MESH_WIDTH = Pattern.compile("meshwidth\\s*=\\s*\"(\\d+)\"");

	private static class Layer {
		int id, dlp, width;
	}

	private static class Pline {
		int[] lon, lat;
		String name;
		int type, colorm, colorb;
	}

	private static class Model {
		int lon, lat;
		short height, angle;
	}

	private static final Object lock = new Object();

	private static int centerLon, centerLat;
	private static int zoomVal = 1;
	private static int rotation;			// degrees, clockwise turn of the map on the screen
	private static int tilt = 90;			// look angle, 90 = straight down
	private static int mapMode = M3DEngine.MAP_MODE_NORMAL;
	private static int width, height;
	private static boolean loaded;
	private static String dataDir;
	private static int traffic;
	private static final Set<Integer> resSet = new HashSet<Integer>();

	private static final List<Layer> layers = new ArrayList<Layer>();
	private static final Map<String, byte[]> meshes = new HashMap<String, byte[]>();

	private static final Map<Integer, Pline> plines = new LinkedHashMap<Integer, Pline>();
	private static final Map<Integer, Model> models = new HashMap<Integer, Model>();
	private static final Map<Long, Integer> trafStat = new HashMap<Long, Integer>();

	private static final Map<Integer, int[]> tileLayers = new HashMap<Integer, int[]>();
	private static final Set<String> drawnTiles = new HashSet<String>();

	@Resetter
	public static void reset() {
		synchronized (lock) {
			centerLon = 0;
			centerLat = 0;
			zoomVal = 1;
			rotation = 0;
			tilt = 90;
			mapMode = M3DEngine.MAP_MODE_NORMAL;
			width = 0;
			height = 0;
			loaded = false;
			dataDir = null;
			traffic = 0;
			resSet.clear();
			layers.clear();
			meshes.clear();
			plines.clear();
			models.clear();
			trafStat.clear();
			tileLayers.clear();
			drawnTiles.clear();
		}
	}

	/** The static block only loads the native library. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	// ---- view state -------------------------------------------------------------------------

	@Implementation
	protected static void setCenter(int lon, int lat) {
		synchronized (lock) {
			centerLon = lon;
			centerLat = lat;
		}
	}

	@Implementation
	protected static void setzoomval(int zval) {
		synchronized (lock) {
			zoomVal = zval;
		}
	}

	@Implementation
	protected static int getZoomValue() {
		synchronized (lock) {
			return zoomVal;
		}
	}

	/** The Java passes the whole angle each time (minus the rotator's angle), not a step. */
	@Implementation
	protected static void rotate(int angle) {
		synchronized (lock) {
			rotation = angle;
		}
	}

	@Implementation
	protected static void closeRotate() {
		synchronized (lock) {
			rotation = 0;
		}
	}

	@Implementation
	protected static void setLookAngle(int angle) {
		synchronized (lock) {
			tilt = Math.max(1, Math.min(90, angle));
		}
	}

	@Implementation
	protected static void setMapMode(int mode) {
		synchronized (lock) {
			mapMode = mode;
		}
	}

	@Implementation
	protected static int getMapMode() {
		synchronized (lock) {
			return mapMode;
		}
	}

	@Implementation
	protected static void resize(int w, int h, int heightScale, float near, float far) {
		synchronized (lock) {
			width = w;
			height = h;
		}
	}

	@Implementation
	protected static void setTraffic(int colorIndex) {
		synchronized (lock) {
			traffic = colorIndex;
		}
	}

	@Implementation
	protected static int isTrafficOn() {
		synchronized (lock) {
			return traffic != 0 ? 1 : 0;
		}
	}

	@Implementation
	protected static void setRes(int resid, Bitmap bitmap) {
		synchronized (lock) {
			if (bitmap != null)
				resSet.add(resid);
		}
	}

	@Implementation
	protected static int getResStat(int resid) {
		synchronized (lock) {
			return resSet.contains(resid) ? 1 : 0;
		}
	}

	@Implementation
	protected static int getVersion() {
		return VERSION;
	}

	// ---- projection -------------------------------------------------------------------------

	private static int pack(double x, double y) {
		int ix = (int)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(x)));
		int iy = (int)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y)));
		return (ix << 16) | (iy & 0xffff);
	}

	private static double camera() {
		return Math.max(height, 1);
	}

	/** Ground point (u right, v ahead, in centre pixels) to the screen; packed. */
	private static int groundToPixel(double u, double v) {
		double t = Math.toRadians(tilt);
		double d = camera();
		double depth = v * Math.cos(t) + d;
		if (depth <= 1e-6)
			return pack(width / 2.0, Short.MIN_VALUE);
		return pack(width / 2.0 + d * u / depth, height / 2.0 - d * v * Math.sin(t) / depth);
	}

	private static int lonDelta(int lon) {
		long dl = (long)lon - centerLon;
		if (dl > MAX_LON)
			dl -= 2L * MAX_LON;
		else if (dl < -MAX_LON)
			dl += 2L * MAX_LON;
		return (int)dl;
	}

	private static int lonlatToPixelLocked(int lon, int lat) {
		double unit = 4.0 * Math.max(zoomVal, 1);
		double e = lonDelta(lon) / unit;
		double n = ((long)lat - centerLat) / unit;
		double r = Math.toRadians(rotation);
		double u = e * Math.cos(r) + n * Math.sin(r);
		double v = -e * Math.sin(r) + n * Math.cos(r);
		return groundToPixel(u, v);
	}

	/** (x << 16) | (y & 0xffff); the height is not used (the ground is flat). */
	@Implementation
	protected static int lonlatToPixel(int lon, int lat, int z) {
		synchronized (lock) {
			return lonlatToPixelLocked(lon, lat);
		}
	}

	/** GL x, y are ground offsets from the centre, in centre pixels, y ahead. */
	@Implementation
	protected static int glToPixel(int x, int y, int z) {
		synchronized (lock) {
			return groundToPixel(x, y);
		}
	}

	/** Nonzero with lonLat filled, 0 for a pixel at or above the horizon. */
	@Implementation
	protected static int pixelToLonLat(float x, float y, int[] lonLat) {
		synchronized (lock) {
			double t = Math.toRadians(tilt);
			double d = camera();
			double a = (height / 2.0 - y) / d;
			double denom = Math.sin(t) - a * Math.cos(t);
			if (denom <= 1e-6)
				return 0;
			double v = a * d / denom;
			double u = (x - width / 2.0) * (v * Math.cos(t) + d) / d;
			double r = Math.toRadians(rotation);
			double e = u * Math.cos(r) - v * Math.sin(r);
			double n = u * Math.sin(r) + v * Math.cos(r);
			double unit = 4.0 * Math.max(zoomVal, 1);
			long lon = Math.round(centerLon + e * unit);
			long lat = Math.round(centerLat + n * unit);
			if (lon > MAX_LON)
				lon -= 2L * MAX_LON;
			else if (lon < -MAX_LON)
				lon += 2L * MAX_LON;
			lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
			lonLat[0] = (int)lon;
			lonLat[1] = (int)lat;
			return 1;
		}
	}

	// ---- data: layers and meshes ------------------------------------------------------------

	private static void readLayerConf() {
		layers.clear();
		if (dataDir == null)
			return;
		try {
			BufferedReader r = new BufferedReader(new FileReader(dataDir + "layerconf.xml"));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					Matcher m = LAYER.matcher(line);
					if (!m.find())
						continue;
					Layer l = new Layer();
					l.id = Integer.parseInt(m.group(1));
					l.dlp = Integer.parseInt(m.group(2));
					if (l.id == 0)
						continue;
					Matcher w = MESH_WIDTH.matcher(line);
					l.width = w.find() ? Integer.parseInt(w.group(1)) : DEFAULT_MESH_WIDTH;
					if (l.width > 0)
						layers.add(l);
				}
			} finally {
				r.close();
			}
		} catch (Exception e) {
			layers.clear();
		}
	}

	@Implementation
	protected static boolean load(String dir) {
		synchronized (lock) {
			dataDir = dir;
			readLayerConf();
			loaded = true;
			return true;
		}
	}

	@Implementation
	protected static int getLoadStat() {
		synchronized (lock) {
			return loaded ? 1 : 0;
		}
	}

	@Implementation
	protected static void reloadLayerConf() {
		synchronized (lock) {
			readLayerConf();
		}
	}

	private static Layer layer(int id) {
		for (Layer l : layers) {
			if (l.id == id)
				return l;
		}
		return null;
	}

	/** Mesh index of a coordinate: meshes start at -180/-90 degrees, w wide. */
	private static int index(int v, int max, int w) {
		return (int)Math.floorDiv((long)v + max, (long)w);
	}

	private static int meshCenter(int idx, int max, int w) {
		return (int)((long)idx * w + w / 2 - max);
	}

	private static String meshKey(int layer, int ix, int iy) {
		return layer + ":" + ix + ":" + iy;
	}

	@Implementation
	protected static int getMeshWidth(int layerId) {
		synchronized (lock) {
			Layer l = layer(layerId);
			return l == null ? 0 : l.width;
		}
	}

	/** 0 for no such layer or a point off the world, 1 for a mesh not held yet, 2 for a held one. */
	@Implementation
	protected static int getMeshStat(int layerId, int lon, int lat) {
		synchronized (lock) {
			Layer l = layer(layerId);
			if (l == null || lon < -MAX_LON || lon >= MAX_LON || lat < -MAX_LAT || lat >= MAX_LAT)
				return 0;
			return meshes.containsKey(meshKey(l.id, index(lon, MAX_LON, l.width), index(lat, MAX_LAT, l.width))) ? 2 : 1;
		}
	}

	/** Called (layer, centre lon, centre lat, delta lon, delta lat, data, offset, size); no data = an empty mesh. */
	@Implementation
	protected static void putLayerData(int layerId, int centerlon, int centerlat, int deltalon, int deltalat,
			byte[] data, int offset, int size) {
		synchronized (lock) {
			Layer l = layer(layerId);
			int w = l != null ? l.width : Math.max(1, deltalon);
			byte[] copy = new byte[data == null ? 0 : Math.max(0, size)];
			if (copy.length > 0)
				System.arraycopy(data, offset, copy, 0, copy.length);
			meshes.put(meshKey(layerId, index(centerlon, MAX_LON, w), index(centerlat, MAX_LAT, w)), copy);
		}
	}

	/** Rings of meshes or tiles span wide that cover half the window, 1 to MAX_RINGS. */
	private static int rings(long span) {
		double half = Math.max(width, height) / 2.0 * 4 * Math.max(zoomVal, 1);
		int r = (int)Math.ceil(half / span);
		return Math.max(1, Math.min(MAX_RINGS, r));
	}

	/** N x 24 bytes, 6 ints each: [layer][dlp][centre lon][centre lat][width][width]; null when none is lacking. */
	@Implementation
	protected static byte[] getRequestData() {
		synchronized (lock) {
			if (!loaded || layers.isEmpty())
				return null;
			NativeOut out = new NativeOut();
			for (Layer l : layers) {
				int cx = index(centerLon, MAX_LON, l.width);
				int cy = index(centerLat, MAX_LAT, l.width);
				int rg = rings(l.width);
				for (int dy = -rg; dy <= rg; dy++) {
					for (int dx = -rg; dx <= rg; dx++) {
						int lon = meshCenter(cx + dx, MAX_LON, l.width);
						int lat = meshCenter(cy + dy, MAX_LAT, l.width);
						if (lon < -MAX_LON || lon >= MAX_LON || lat < -MAX_LAT || lat >= MAX_LAT)
							continue;
						if (meshes.containsKey(meshKey(l.id, cx + dx, cy + dy)))
							continue;
						out.putInt(l.id).putInt(l.dlp).putInt(lon).putInt(lat).putInt(l.width).putInt(l.width);
					}
				}
			}
			return out.size() == 0 ? null : out.toBytes();
		}
	}

	// ---- tile layers ------------------------------------------------------------------------

	/** The Java passes (layer, bitmap, tile width, tile height). */
	@Implementation
	protected static void setTilesLayerMap(int id, Bitmap bitmap, int tileW, int tileH) {
		synchronized (lock) {
			tileLayers.put(id, new int[] { Math.max(1, tileW), Math.max(1, tileH) });
		}
	}

	private static String tileKey(int layer, int zoom, int lon, int lat) {
		return layer + ":" + zoom + ":" + lon + ":" + lat;
	}

	/** Centres of the tiles of the view not drawn yet, nearest first, as {lon, lat}. */
	private static List<int[]> pendingTiles(int id) {
		List<int[]> res = new ArrayList<int[]>();
		int[] size = tileLayers.get(id);
		if (size == null)
			return res;
		int z = Math.max(zoomVal, 1);
		int spanx = size[0] * 4 * z;
		int spany = size[1] * 4 * z;
		int cx = index(centerLon, MAX_LON, spanx);
		int cy = index(centerLat, MAX_LAT, spany);
		int rg = rings(Math.min(spanx, spany));
		for (int ring = 0; ring <= rg; ring++) {
			for (int dy = -ring; dy <= ring; dy++) {
				for (int dx = -ring; dx <= ring; dx++) {
					if (Math.max(Math.abs(dx), Math.abs(dy)) != ring)
						continue;
					int lon = meshCenter(cx + dx, MAX_LON, spanx);
					int lat = meshCenter(cy + dy, MAX_LAT, spany);
					if (lon == 0 || lat == 0 || lon < -MAX_LON || lon >= MAX_LON || lat < -MAX_LAT || lat >= MAX_LAT)
						continue;
					if (!drawnTiles.contains(tileKey(id, z, lon, lat)))
						res.add(new int[] { lon, lat });
				}
			}
		}
		return res;
	}

	/** Fills {lon, lat, zoom} of the next tile to draw and returns how many are pending; zeros and 0 when none. */
	@Implementation
	protected static int getToDrawTile(int id, int[] sink) {
		synchronized (lock) {
			List<int[]> pending = pendingTiles(id);
			if (pending.isEmpty()) {
				sink[0] = 0;
				sink[1] = 0;
				sink[2] = 0;
				return 0;
			}
			sink[0] = pending.get(0)[0];
			sink[1] = pending.get(0)[1];
			sink[2] = Math.max(zoomVal, 1);
			return pending.size();
		}
	}

	/** The Java passes (layer, tile lon, tile lat, zoom, 0) once the tile is drawn. */
	@Implementation
	protected static void updateTilesLayerMap(int id, int lon, int lat, int zoom, int unused) {
		synchronized (lock) {
			drawnTiles.add(tileKey(id, zoom, lon, lat));
		}
	}

	private static void clearTiles(int id) {
		String prefix = id + ":";
		drawnTiles.removeIf(k -> k.startsWith(prefix));
	}

	@Implementation
	protected static void invalidateTilesLayer(int id) {
		synchronized (lock) {
			clearTiles(id);
		}
	}

	@Implementation
	protected static void resetTilesLayer(int id) {
		synchronized (lock) {
			clearTiles(id);
		}
	}

	/** Nonzero while tiles of the view are still to be drawn, so the Java asks for another frame. */
	@Implementation
	protected static int render(int showRoute, float ex, float ey, float ez, float lx, float ly, float lz) {
		synchronized (lock) {
			for (Integer id : tileLayers.keySet()) {
				if (!pendingTiles(id).isEmpty())
					return 1;
			}
			return 0;
		}
	}

	// ---- objects ----------------------------------------------------------------------------

	/**
	 * Called (lons, lats, heights, name, type or state, id, solid, main colour, main width,
	 * border colour, border width, mapid, linkid); kept by id.
	 */
	@Implementation
	protected static int addPline(int[] lon, int[] lat, short[] hite, String name, int type, int id, int solid,
			int colorm, int mw, int colorb, int bw, int mapid, int linkid) {
		synchronized (lock) {
			if (lon == null || lat == null)
				return 0;
			Pline p = new Pline();
			int n = Math.min(lon.length, lat.length);
			p.lon = Arrays.copyOf(lon, n);
			p.lat = Arrays.copyOf(lat, n);
			p.name = name;
			p.type = type;
			p.colorm = colorm;
			p.colorb = colorb;
			plines.put(id, p);
			return id;
		}
	}

	/** 0 when there is no model data, else the id as the handle. */
	@Implementation
	protected static int addModel(int lon, int lat, short height, short angle, int r, int id, byte[] data, int len) {
		synchronized (lock) {
			if (data == null || len <= 0 || id == 0)
				return 0;
			Model m = new Model();
			m.lon = lon;
			m.lat = lat;
			m.height = height;
			m.angle = angle;
			models.put(id, m);
			return id;
		}
	}

	@Implementation
	protected static void updateModelXY(int id, int lon, int lat, short height, short angle) {
		synchronized (lock) {
			Model m = models.get(id);
			if (m != null) {
				m.lon = lon;
				m.lat = lat;
				m.height = height;
				m.angle = angle;
			}
		}
	}

	@Implementation
	protected static void removeObj(int id) {
		synchronized (lock) {
			plines.remove(id);
			models.remove(id);
		}
	}

	@Implementation
	protected static void removeAllObjs() {
		synchronized (lock) {
			plines.clear();
			models.clear();
		}
	}

	/** Called (layer = city * 2 + direction, location code, direction, level 1-3, speed). */
	@Implementation
	protected static void setTrafIDStat(int layerId, int id, int state, int level, int speed) {
		synchronized (lock) {
			trafStat.put(((long)layerId << 32) | (id & 0xffffffffL), level);
		}
	}

	/** The level set for the pair, 0 for none. */
	@Implementation
	protected static int getTrafIDStat(int layerId, int id) {
		synchronized (lock) {
			Integer v = trafStat.get(((long)layerId << 32) | (id & 0xffffffffL));
			return v == null ? 0 : v;
		}
	}

	// ---- labels and map data ----------------------------------------------------------------

	private static boolean onScreen(Pline p) {
		if (width <= 0 || height <= 0)
			return true;
		for (int i = 0; i < p.lon.length; i++) {
			int xy = lonlatToPixelLocked(p.lon[i], p.lat[i]);
			int x = (short)(xy >> 16);
			int y = (short)(xy & 0xffff);
			if (x >= 0 && x <= width && y >= 0 && y <= height)
				return true;
		}
		return false;
	}

	/**
	 * Little-endian line label records of the named lines held that show on the screen: [byte 0]
	 * [byte n][n UTF-16 units][byte font][text r g b][halo r g b][short level][int points]
	 * [points x (int lon, int lat)]. Empty when none.
	 */
	private static byte[] lineLabels() {
		NativeOut out = new NativeOut(ByteOrder.LITTLE_ENDIAN);
		for (Pline p : plines.values()) {
			if (p.name == null || p.name.length() == 0 || p.lon.length == 0 || !onScreen(p))
				continue;
			out.putByte(0);
			out.putByteName(p.name);
			out.putByte(16);
			out.putByte(p.colorm >> 16).putByte(p.colorm >> 8).putByte(p.colorm);
			out.putByte(p.colorb >> 16).putByte(p.colorb >> 8).putByte(p.colorb);
			out.putShort(p.type);
			out.putInt(p.lon.length);
			for (int i = 0; i < p.lon.length; i++) {
				out.putInt(p.lon[i]);
				out.putInt(p.lat[i]);
			}
		}
		return out.toBytes();
	}

	@Implementation
	protected static byte[] getLabelContext(int types) {
		synchronized (lock) {
			return lineLabels();
		}
	}

	@Implementation
	protected static byte[] getDriveLabelContext(int types) {
		synchronized (lock) {
			return lineLabels();
		}
	}

	/**
	 * Road lines of the map in the box: [int 0][int n][lines]. The meshes held are opaque to
	 * this stand-in, so it has none to give.
	 */
	@Implementation
	protected static byte[] getDataFull(int startx, int starty, int endx, int endy, int zoom, int types) {
		NativeOut out = new NativeOut();
		out.putInt(0);
		out.putInt(0);
		return out.toBytes();
	}

	// ---- the picture ------------------------------------------------------------------------

	/** The ground, and the traffic of levels 1 (free), 2 (slow), 3 (jammed). */
	private static final int GROUND = 0xffeae6dc;
	private static final int[] LEVELS = { 0xff20a040, 0xffe8b000, 0xffd02020 };
	/** A traffic line's width, and how far off its road's course a direction's line lies, in pixels. */
	private static final float LINE = 5, SIDE = 3;

	/**
	 * What a frame shows, plainly: the ground and, with traffic on, the stretches held
	 * (setTrafIDStat) as lines coloured by level along the courses of traffic.txt (StubTables),
	 * each road's cells evenly along its course in order, direction 0 right of it, 1 left.
	 */
	public static void picture(Canvas c) {
		c.drawColor(GROUND);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(LINE);
		synchronized (lock) {
			if (traffic == 0)
				return;
			for (StubTables.Road r : StubTables.roads()) {
				for (int i = 0; i < r.codes.length; i++) {
					long key = ((long)(r.city * 2 + r.dirs[i]) << 32) | (r.codes[i] & 0xffffffffL);
					Integer level = trafStat.get(key);
					if (level == null || level < 1 || level > LEVELS.length)
						continue;
					p.setColor(LEVELS[level - 1]);
					stretch(c, p, r, (double)i / r.codes.length, (i + 1.0) / r.codes.length,
							r.dirs[i] == 0 ? SIDE : -SIDE);
				}
			}
		}
	}

	/** Draws the part of r's course from fraction a to b of its length, side pixels right of it. */
	private static void stretch(Canvas c, Paint p, StubTables.Road r, double a, double b, float side) {
		int n = r.lon.length;
		double[] at = new double[n];
		for (int i = 1; i < n; i++)
			at[i] = at[i - 1] + Math.hypot(r.lon[i] - r.lon[i - 1], r.lat[i] - r.lat[i - 1]);
		double from = a * at[n - 1], to = b * at[n - 1];
		for (int i = 1; i < n; i++) {
			if (at[i] <= from || at[i - 1] >= to)
				continue;
			int p0 = along(r, i, Math.max(from, at[i - 1]), at), p1 = along(r, i, Math.min(to, at[i]), at);
			float x0 = (short)(p0 >> 16), y0 = (short)p0, x1 = (short)(p1 >> 16), y1 = (short)p1;
			double len = Math.hypot(x1 - x0, y1 - y0);
			// A point behind the horizon has no place on the screen.
			if (y0 == Short.MIN_VALUE || y1 == Short.MIN_VALUE || len < 0.5)
				continue;
			float dx = (float)(-(y1 - y0) / len * side), dy = (float)((x1 - x0) / len * side);
			c.drawLine(x0 + dx, y0 + dy, x1 + dx, y1 + dy, p);
		}
	}

	/** The pixel (packed) of the point at length d of r's course, on its segment i - 1 to i. */
	private static int along(StubTables.Road r, int i, double d, double[] at) {
		double f = at[i] > at[i - 1] ? (d - at[i - 1]) / (at[i] - at[i - 1]) : 0;
		return lonlatToPixelLocked((int)Math.round(r.lon[i - 1] + f * (r.lon[i] - r.lon[i - 1])),
				(int)Math.round(r.lat[i - 1] + f * (r.lat[i] - r.lat[i - 1])));
	}
}
