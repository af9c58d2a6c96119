/*
 * A plain stand-in for the native route planning library libant_path7
 * (com.evleria.maplet.path.PathEngine): a route is a chain of straight links from the start to
 * the end, kept with its nodes so that getLink, getNode and getLinkData answer for them.
 */
package com.evleria.shadows;

import com.evleria.maplet.path.PathEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = PathEngine.class, isInAndroidSdk = false)
public class ShadowPathEngine {

	/** A link is cut into pieces of at most this length (about 1 km), and a route has two at least. */
	static final int PIECE = 36000;
	static final int MAX_PIECES = 64;

	private static class NodeRec {
		int mapid, id;
		int x, y;
		List<Integer> outLinks = new ArrayList<Integer>();
	}

	private static class LinkRec {
		int mapid, id;
		NodeRec snode, enode;
	}

	private static final Object lock = new Object();
	private static final Map<Long, LinkRec> links = new HashMap<Long, LinkRec>();
	private static final Map<Long, NodeRec> nodes = new HashMap<Long, NodeRec>();
	private static int curMap = 1;
	private static int nextLink = 1;
	private static int nextNode = 1;
	private static int srcx, srcy;
	private static boolean hasSrc;
	private static volatile boolean stopped;

	@Resetter
	public static void reset() {
		synchronized (lock) {
			links.clear();
			nodes.clear();
			curMap = 1;
			nextLink = 1;
			nextNode = 1;
			hasSrc = false;
			stopped = false;
		}
	}

	/** The static block only loads the native library. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	private static long key(int mapid, int id) {
		return ((long)mapid << 16) | (id & 0xffff);
	}

	/** Ids are 16 bits wide (the Java keeps them in a char); a full map moves on to the next. */
	private static void nextIds() {
		if (nextLink > 0xffff || nextNode > 0xffff) {
			curMap++;
			nextLink = 1;
			nextNode = 1;
		}
	}

	private static NodeRec newNode(int x, int y) {
		nextIds();
		NodeRec n = new NodeRec();
		n.mapid = curMap;
		n.id = nextNode++;
		n.x = x;
		n.y = y;
		nodes.put(key(n.mapid, n.id), n);
		return n;
	}

	private static LinkRec newLink(NodeRec s, NodeRec e) {
		nextIds();
		LinkRec l = new LinkRec();
		l.mapid = s.mapid;
		l.id = nextLink++;
		l.snode = s;
		l.enode = e;
		links.put(key(l.mapid, l.id), l);
		s.outLinks.add(l.id);
		return l;
	}

	private static byte[] result(int status, int exec, List<LinkRec> route) {
		NativeOut out = new NativeOut();
		out.putInt(status);
		out.putInt(exec);
		out.putInt(route.size());
		for (LinkRec l : route) {
			out.putInt(l.mapid);
			out.putShort(l.id);
		}
		return out.toBytes();
	}

	/**
	 * [int status][int exec][int n][n x (int mapid, short linkid)]: straight links from the
	 * first start point to the end point. A start link joins the new route at its end node when
	 * that node lies on the start point. Status 1 when there is no start point; exec 1000 when
	 * stopFinding stopped it.
	 */
	@Implementation
	protected static byte[] findPath(int[] sx, int[] sy, int startMapId, int startLinkId, int[] avoidMap,
			int[] avoidLink, int ex, int ey, int opt) {
		stopped = false;
		List<LinkRec> route = new ArrayList<LinkRec>();
		if (sx == null || sy == null || sx.length == 0 || sy.length == 0)
			return result(1, 0, route);
		synchronized (lock) {
			int x0 = sx[0];
			int y0 = sy[0];
			srcx = x0;
			srcy = y0;
			hasSrc = true;
			double len = Math.sqrt((double)(ex - x0) * (ex - x0) + (double)(ey - y0) * (ey - y0));
			int pieces = (int)Math.min(MAX_PIECES, Math.max(2, Math.ceil(len / PIECE)));

			NodeRec from = null;
			LinkRec startLink = links.get(key(startMapId, startLinkId));
			if (startLink != null && startLink.enode.x == x0 && startLink.enode.y == y0)
				from = startLink.enode;
			if (from == null)
				from = newNode(x0, y0);
			for (int i = 1; i <= pieces; i++) {
				if (stopped)
					return result(0, 1000, new ArrayList<LinkRec>());
				int x = (int)(x0 + (long)(ex - x0) * i / pieces);
				int y = (int)(y0 + (long)(ey - y0) * i / pieces);
				NodeRec to = newNode(x, y);
				route.add(newLink(from, to));
				from = to;
			}
		}
		return result(0, 0, route);
	}

	@Implementation
	protected static void stopFinding() {
		stopped = true;
	}

	@Implementation
	protected static String getPathEngineVersion() {
		return "stand-in 1.0";
	}

	/** [short id][short start node][short end node]. */
	@Implementation
	protected static byte[] getLink(int mapid, int objid) {
		synchronized (lock) {
			LinkRec l = links.get(key(mapid, objid));
			if (l == null)
				return null;
			NativeOut out = new NativeOut();
			out.putShort(l.id);
			out.putShort(l.snode.id);
			out.putShort(l.enode.id);
			return out.toBytes();
		}
	}

	/**
	 * [short id][int x][int y][byte n][n x short out link][int adjacent map 0][int main map 0]
	 * [byte light 0].
	 */
	@Implementation
	protected static byte[] getNode(int mapid, int objid) {
		synchronized (lock) {
			NodeRec n = nodes.get(key(mapid, objid));
			if (n == null)
				return null;
			NativeOut out = new NativeOut();
			out.putShort(n.id);
			out.putInt(n.x);
			out.putInt(n.y);
			out.putByte(n.outLinks.size());
			for (int id : n.outLinks)
				out.putShort(id);
			out.putInt(0);
			out.putInt(0);
			out.putByte(0);
			return out.toBytes();
		}
	}

	/**
	 * [short 2][start x, y][end x, y][byte kind 1][byte property 0][byte name length 0][byte
	 * level 0 x 3]: the straight piece between the link's nodes, on the ground.
	 */
	@Implementation
	protected static byte[] getLinkData(int mapid, int objid) {
		synchronized (lock) {
			LinkRec l = links.get(key(mapid, objid));
			if (l == null)
				return null;
			NativeOut out = new NativeOut();
			out.putShort(2);
			out.putInt(l.snode.x);
			out.putInt(l.snode.y);
			out.putInt(l.enode.x);
			out.putInt(l.enode.y);
			out.putByte(1);
			out.putByte(0);
			out.putByte(0);
			out.putByte(0);
			out.putByte(0);
			out.putByte(0);
			return out.toBytes();
		}
	}

	/** Metres between two points. */
	@Implementation
	protected static int getLonLatDist(int srcx, int srcy, int destx, int desty) {
		return (int)Math.round(StubTables.km(srcx, srcy, destx, desty) * 1000);
	}

	/** Metres from the start point of the last search to the point; -1 before any search. */
	@Implementation
	protected static int getBandDist(int destx, int desty) {
		synchronized (lock) {
			if (!hasSrc)
				return -1;
			return getLonLatDist(srcx, srcy, destx, desty);
		}
	}
}
