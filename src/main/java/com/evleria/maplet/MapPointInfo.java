/*
 * Describes a location. The map surface's point list is fetched once in the constructor, while the
 * district, city and province names are looked up through MapletEngine.getAreaCode at levels 1, 2
 * and 3 on first request and then cached.
 */
package com.evleria.maplet;

import com.evleria.m3d.M3DSurface;
import com.evleria.maplet.AdmEngine.MapCityData;
import com.evleria.maplet.mapex.MapPointEx;

import java.util.ArrayList;

public class MapPointInfo {
	public ArrayList<MapPointEx> m_PointList;
	private int		m_LonLatx;
	private int		m_LonLaty;
	private String	m_District;
	private String	m_City;
	private String	m_Provience;
	private boolean	m_bGotDist;
	private boolean	m_bGotCity;
	private boolean	m_bGotProv;

	public MapPointInfo(M3DSurface hMap, int lon, int lat) {
		m_LonLatx = lon;
		m_LonLaty = lat;
		m_PointList = hMap.getPointList(lon, lat);
	}

	public int getLonLatx() {
		return m_LonLatx;
	}

	public int getLonLaty() {
		return m_LonLaty;
	}

	public String getDistrict() {
		// The flag is set before the lookup, so a null result is cached too and is never queried
		// again.
		if(!m_bGotDist) {
		    m_bGotDist = true;
 		    MapCityData mc = MapletEngine.getAreaCode(m_LonLatx, m_LonLaty, 1);
		    m_District = (mc==null?null:mc.m_pName);
		}
		return m_District;
	}

	public String getCity() {
		if (!m_bGotCity) {
			m_bGotCity = true;
			MapCityData mc = MapletEngine
					.getAreaCode(m_LonLatx, m_LonLaty, 2);
			if (mc != null) {
				int provcode = mc.m_iAreaCode / 10000;
				// For these four leading values of the area code (the code divided by 10000), the
				// level-3 record's name is used as the city instead.
				if (50 == provcode || 12 == provcode || 31 == provcode || 11 == provcode) {
					mc = MapletEngine.getAreaCode(m_LonLatx, m_LonLaty, 3);
				}
			}
			m_City = (mc == null ? null : mc.m_pName);
		}
		return m_City;
	}

	public String getProvience() {
		if (!m_bGotProv) {
			m_bGotProv = true;
			MapCityData mc = MapletEngine
					.getAreaCode(m_LonLatx, m_LonLaty, 3);
			m_Provience = (mc == null ? null : mc.m_pName);
		}
		return m_Provience;
	}

	/**
	 * Returns a constant that does not depend on the coordinates.
	 */
	public String getCountry() {
		return "中国";
	}
	
	public ArrayList<MapPointEx> getPointList() {
		return m_PointList;
	}
}
