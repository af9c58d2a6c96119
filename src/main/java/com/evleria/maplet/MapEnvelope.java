package com.evleria.maplet;

/**
 * Lon/lat bounding box, edges included. Start is the west/south edge and End the east/north
 * edge.
 * <p>
 * new MapEnvelope() is empty: its start lies above its end, it includes nothing, and the first
 * ext2inc makes it the box of that point.
 */
public class MapEnvelope {
	public int m_iStartLon;
	public int m_iStartLat;
	public int m_iEndLon;
	public int m_iEndLat;

	public MapEnvelope() {
		m_iStartLon = Integer.MAX_VALUE;
		m_iStartLat = Integer.MAX_VALUE;
		m_iEndLon = Integer.MIN_VALUE;
		m_iEndLat = Integer.MIN_VALUE;
	}

	/**
	 * The box of a single point.
	 */
	public MapEnvelope(int lon, int lat) {
		m_iStartLon = m_iEndLon = lon;
		m_iStartLat = m_iEndLat = lat;
	}

	public MapEnvelope(MapEnvelope env) {
		m_iStartLon = env.m_iStartLon;
		m_iStartLat = env.m_iStartLat;
		m_iEndLon = env.m_iEndLon;
		m_iEndLat = env.m_iEndLat;
	}

	public boolean include(int lon, int lat) {
		return lon >= m_iStartLon && lon <= m_iEndLon && lat >= m_iStartLat && lat <= m_iEndLat;
	}

	/**
	 * Grows the box just enough to hold the point.
	 */
	public void ext2inc(int lon, int lat) {
		if (lon < m_iStartLon)
			m_iStartLon = lon;
		if (lon > m_iEndLon)
			m_iEndLon = lon;
		if (lat < m_iStartLat)
			m_iStartLat = lat;
		if (lat > m_iEndLat)
			m_iEndLat = lat;
	}

	public void ext2inc(MapCoordinate coor) {
		ext2inc(coor.x, coor.y);
	}

	/**
	 * Grows the box to hold env as well. An empty env changes nothing.
	 */
	public void ext2inc(MapEnvelope env) {
		if (env.m_iStartLon < m_iStartLon)
			m_iStartLon = env.m_iStartLon;
		if (env.m_iEndLon > m_iEndLon)
			m_iEndLon = env.m_iEndLon;
		if (env.m_iStartLat < m_iStartLat)
			m_iStartLat = env.m_iStartLat;
		if (env.m_iEndLat > m_iEndLat)
			m_iEndLat = env.m_iEndLat;
	}

	/**
	 * Width times height in map units, as a long, since a box of about 1.5 km each way already
	 * passes an int. An empty box gives 0.
	 */
	public long area() {
		if (m_iEndLon < m_iStartLon || m_iEndLat < m_iStartLat)
			return 0;
		return (long) (m_iEndLon - m_iStartLon) * (m_iEndLat - m_iStartLat);
	}
}
