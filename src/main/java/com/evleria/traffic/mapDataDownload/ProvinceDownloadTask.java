/*
 * Walks the meshes of every layer that fall inside a set of boundary polygons and hands them out
 * in batches for preloading. The constructor takes the bounding box and its midpoint from the
 * polygon vertices. Each nextMeshList call resumes from a saved layer index and mesh position,
 * snaps the box to each layer's mesh grid, and keeps the meshes whose centers lie inside a polygon
 * and whose status is 0 or 1. The scan stops when a batch fills or cancelFindMesh sets the shared
 * flag, and the cursor fields carry the position into the next call.
 */
package com.evleria.traffic.mapDataDownload;

import com.evleria.m3d.M3DEngine;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.MapRegion;
import com.evleria.maplet.maper3.DownloadArea;
import com.evleria.maplet.maper3.Maper3Server;
import com.evleria.maplet.maper3.PreLoader;
import com.evleria.tools.MathToolSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市下背区域数据
 */
public class ProvinceDownloadTask implements DownloadArea {

	/**
	 * Cursor state shared across nextMeshList calls: a layer index and the center of the last mesh
	 * visited, where 0 means start at the lower-left mesh.
	 */
	private ArrayList<MapRegion> m_regionList = null;
	private int m_iCurrentLon = 0;
	private int m_iCurrentLat = 0;
	private int m_iCurrentLayer = 0;
	private boolean m_bCancelFind = false;

	private int m_iMinlon;
	private int m_iMaxlon;
	private int m_iMinlat;
	private int m_iMaxlat;
	private int m_iCenterlon;
	private int m_iCenterlat;

	/**
	 * The list must be non-empty and its first region must have a vertex, because the first vertex
	 * seeds the min and max values.
	 */
	public ProvinceDownloadTask(ArrayList<MapRegion> RegionList) {
		m_regionList = RegionList;

		m_iMinlon = RegionList.get(0).m_pLonLatx[0];
		m_iMaxlon = RegionList.get(0).m_pLonLatx[0];
		m_iMinlat = RegionList.get(0).m_pLonLaty[0];
		m_iMaxlat = RegionList.get(0).m_pLonLaty[0];
		for (MapRegion region : RegionList) {
			for (int lon : region.m_pLonLatx) {
				m_iMinlon = Math.min(lon, m_iMinlon);
				m_iMaxlon = Math.max(lon, m_iMaxlon);
			}

			for (int lat : region.m_pLonLaty) {
				m_iMinlat = Math.min(lat, m_iMinlat);
				m_iMaxlat = Math.max(lat, m_iMaxlat);
			}
		}
		// Integer midpoint of the box, used as the reference point for each request's distance.
		m_iCenterlon = (m_iMinlon + m_iMaxlon) / 2;
		m_iCenterlat = (m_iMinlat + m_iMaxlat) / 2;
	}

	@Override
	public long getArea() {
		return 0;
	}

	@Override
	public int getCenterLat() {
		return m_iCenterlat;
	}

	@Override
	public int getCenterLon() {
		return m_iCenterlon;
	}

	@Override
	public List<PreLoader.PreloadRequest> getMeshList(Maper3Server maper3Server) {
		return null;
	}

	@Override
	public boolean isInBoundary(int lon, int lat) {
		return isPointInRegion(m_regionList, lon, lat);
	}

	/**
	 * Moving the center changes only the distances given to later requests, not which meshes are
	 * scanned.
	 */
	@Override
	public void setCenterLat(int centerLat) {
		m_iCenterlat = centerLat;
	}

	@Override
	public void setCenterLon(int centerLon) {
		m_iCenterlon = centerLon;
	}

	@Override
	public long getMeshCnt(Maper3Server mMaper3Server) {
		return 0;
	}

	@Override
	public synchronized List<PreLoader.PreloadRequest> nextMeshList(Maper3Server mMaper3Server) {
		// Clearing the flag here means a cancel takes effect only while a scan is running, not for
		// the next call.
		m_bCancelFind = false;
		List<Integer> layeridList = mMaper3Server.getLayerIDList();//得到图层信息
		if (layeridList != null) {
			List<PreLoader.PreloadRequest> reqList = new ArrayList<PreLoader.PreloadRequest>();//生成准备下载的数据列表

			int startlon = m_iMinlon;
			int startlat = m_iMinlat;
			int endlon = m_iMaxlon;
			int endlat = m_iMaxlat;
			boolean isListFull = false;
			int currentlayer = m_iCurrentLayer;
			int i = 0;
			// The layer list is read as pairs, a layer id followed by its dlp value, so the index
			// steps by two.
			for (i = currentlayer; i < layeridList.size() && m_bCancelFind == false; i += 2) {
				m_iCurrentLayer = i;
				int layerid = layeridList.get(i);
				int dlp = layeridList.get(i + 1);
				int meshWidth = M3DEngine.getMeshWidth(layerid);//得到图层大小
				if (meshWidth != 0) {
					// The offsets shift coordinates so they are non-negative before the floor
					// division, and the result is the center of the containing mesh; e.g. width
					// 1000 and startlon 123456 give 648123456/1000*1000 = 648123000, then +500
					// -648000000 = 123500.
					int leftBottomMeshLon = ((648000000 + startlon) / meshWidth) * meshWidth + meshWidth / 2 - 648000000;
					int leftBottomLat = ((324000000 + startlat) / meshWidth) * meshWidth + meshWidth / 2 - 324000000;
					int rightTopMeshLon = ((648000000 + endlon) / meshWidth) * meshWidth + meshWidth / 2 - 648000000;
					int rightTopMeshLat = ((324000000 + endlat) / meshWidth) * meshWidth + meshWidth / 2 - 324000000;

					m_iCurrentLon = (m_iCurrentLon == 0 ? leftBottomMeshLon : m_iCurrentLon);
					m_iCurrentLat = (m_iCurrentLat == 0 ? leftBottomLat : m_iCurrentLat);
					int lblon = m_iCurrentLon;
					int lblat = m_iCurrentLat;
					for (int slon = lblon; slon <= rightTopMeshLon; slon += meshWidth) {
						for (int slat = lblat; slat <= rightTopMeshLat && m_bCancelFind == false; slat += meshWidth) {
							m_iCurrentLon = slon;
							m_iCurrentLat = slat;
							// The first column resumes at the saved latitude, and this reset makes
							// every later column start again at the bottom row.
							lblat = leftBottomLat;
							PreLoader.PreloadRequest req = new PreLoader.PreloadRequest();
							req.dlp = dlp;
							req.layerid = layerid;
							req.centerlon = slon;
							req.centerlat = slat;
							req.deltalon = meshWidth;
							req.deltalat = meshWidth;
							if (isInBoundary(req.centerlon,req.centerlat)) {
								int meshStat = M3DEngine.getMeshStat(req.layerid, req.centerlon, req.centerlat);//判断该数据是否已经下载
								if (1 == meshStat || meshStat == 0) {
									// The integer difference is divided by 100 before the float
									// conversion, and the result serves as a rough distance from
									// the center.
									float dlon = (req.centerlon - getCenterLon()) / 100;
									float dlat = (req.centerlat - getCenterLat()) / 100;

									req.dist = (float) Math.sqrt(dlon * dlon + dlat * dlat);

									reqList.add(req);
									if (reqList.size() >= MAXMESHBUFFERSIZE) {
										isListFull = true;
										break;
									}
								}
							}

						}
						if (isListFull || m_bCancelFind) {
							break;
						}
					}
					if (isListFull) {
						break;
					} else {
						// The layer is finished, so the next layer starts from its own lower-left
						// mesh.
						m_iCurrentLat = 0;
						m_iCurrentLon = 0;
					}
				}

			}
			// An empty batch is returned as null rather than as an empty list.
			if (reqList != null && reqList.size() <= 0) {
				return null;
			}
			// A batch that is not full means the scan ran out, so the layer cursor is moved on by
			// 10.
			if (MAXMESHBUFFERSIZE > reqList.size()) {//判断下载列表是否为满
				m_iCurrentLayer = m_iCurrentLayer + 10;
			}
			return reqList;//返回要下载的列表
		}
		return null;
	}

	/**
	 * 判断是否在指定区域内
	 *
	 * @param regionList 指定区域列表
	 * @param lon        经度
	 * @param lat        纬度
	 */
	private boolean isPointInRegion(ArrayList<MapRegion> regionList, int lon, int lat) {
		// A null or empty list gives false, and a point counts as inside if any one region
		// contains it.
		boolean bInBoundary = false;
		MapCoordinate p = new MapCoordinate();
		if (regionList != null && regionList.size() > 0) {
			p.x = lon;
			p.y = lat;

			for (int i = 0; i < regionList.size(); i++) {
				MapRegion reg = regionList.get(i);
				if (MapRegionIncPoint(reg, p)) {
					return true;
				}
			}

		}
		return bInBoundary;
	}

	/**
	 * 判断点是否包含在某一个多边形中
	 */
	private boolean MapRegionIncPoint(MapRegion reg, MapCoordinate p) {
		if (reg != null) {
			int px = p.x, py = p.y;
			int[] xarray = reg.m_pLonLatx;
			int[] yarray = reg.m_pLonLaty;

			int length = reg.m_pLonLatx.length;
			// Even-odd ray test: each edge that straddles the point's horizontal line adds a
			// crossing when the quotient below is positive, and an odd total means inside.
			int crossings = 0;

			int p1x, p1y, p2x, p2y;

			p2x = xarray[0];
			p2y = yarray[0];
			// Only edges between stored neighbours are tested, and no edge joins the last vertex
			// back to the first.
			for (int i = 1; i < length; i++) {
				p1x = xarray[i];
				p1y = yarray[i];
				// Check if the edge straddles the horizontal line through the point
				if ((p1y > py && p2y <= py) || (p2y > py && p1y <= py)) {
					float x1 = p1x - px;
					float y1 = p1y - py;
					float x2 = p2x - px;
					float y2 = p2y - py;
					double x = MathToolSet.SignOfDet2x2(x1, y1, x2, y2) / (y2 - y1);
					if (x > 0.0) {
						crossings = crossings + 1;
					}
				}
				p2x = p1x;
				p2y = p1y;
			}
			boolean yes = ((crossings % 2) == 1);
			return yes;
		}
		return false;
	}

	@Override
	public void cancelFindMesh() {
		// The scan loops poll this flag, so a running nextMeshList stops after its current mesh
		// and keeps its cursor.
		m_bCancelFind = true;
	}
}
