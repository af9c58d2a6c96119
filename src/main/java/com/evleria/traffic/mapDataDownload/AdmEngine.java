/*
 * Finds which administrative area contains a longitude/latitude point, using a binary area file
 * whose tree of areas is read lazily. setupDataPath or the String constructor opens the file and
 * reads the top-level areas from an index at its end. MapCityDataMgrGetByXY then walks from a
 * matching root down through child areas until it reaches the requested level, reading each node's
 * children from the file only the first time that node is descended. Containment is tested with a
 * ray-casting point-in-polygon check over each area's regions. The open file, the loaded tree and
 * the last returned node are shared by all lookups, so the file must stay open while lookups still
 * need to load children.
 */
package com.evleria.traffic.mapDataDownload;

import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.MapRegion;
import com.evleria.tools.ByteBuffer;
import com.evleria.tools.MathToolSet;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class AdmEngine {
	private static AdmEngine m_hinst = null;
	private RandomAccessFile     m_hDataFile;

	/**
	 * Returns the shared instance, creating it on the first call with the no-argument constructor;
	 * that instance has no data file or root list until setupDataPath runs, and lookups on it
	 * return null until then.
	 */
	public static AdmEngine GetInstance() {
		AdmEngine hinst = null;
		if (null != AdmEngine.m_hinst) {
			hinst = AdmEngine.m_hinst;
		} else {
			AdmEngine.m_hinst = new AdmEngine();
			hinst = AdmEngine.m_hinst;
		}

		return hinst;
	}

	/**
	 * Levels are compared numerically: a lookup descends from a node while its level is greater
	 * than the requested one and climbs to parents while it is smaller, so a parent area carries a
	 * larger value than its children.
	 */
	public static final int ACT_DISTRIC = 1;
	public static final int ACT_CITY    = 2;
	public static final int ACT_PROV    = 3;
	public static final int ACT_COUNTRY = 4;

	/**
	 * Public result of a lookup: the matched area's code, name and level.
	 */
	public static class MapCityData {
		public int m_iAreaCode;

		public String   m_pName;
		public int m_iCityType;
	}

	/**
	 * Tree node that also holds the area's boundary regions and the file offsets and sizes of its
	 * children; m_pSubCityList stays null until the node is first descended, then caches the
	 * children built from those offsets.
	 */
	private static class MapCityDataNode extends MapCityData {
		int m_iSubCityCnt;
		int[] m_pSubCityPos;
		int[] m_pSubCitySize;

		MapCityDataNode m_pParNode;
		ArrayList<MapRegion> m_pRegList;
		ArrayList<MapCityDataNode> m_pSubCityList;
	}

	private ArrayList<MapCityDataNode> m_pRootList;
	/**
	 * Node returned or reached by the latest lookup; it is tried first on the next call so that
	 * repeated queries near the same place avoid a scan from the roots.
	 */
	private MapCityDataNode m_pLastNode;

	/**
	 * Opens the file read-only and loads the roots; any failure is swallowed, leaving the root
	 * list empty or partly filled, and lookups then return null or search only what was loaded.
	 */
	public AdmEngine(String filePath) {
		this.m_pRootList = new ArrayList<MapCityDataNode>(10);
		try {
			this.m_hDataFile = new RandomAccessFile(filePath, "r");
			this.MapCityDataMgrInit();
		} catch(Exception e) {

		}
	}

	public AdmEngine() {

	}
	/**
	 * Same loading as the String constructor; each call starts a new, empty root list and replaces
	 * the open file handle.
	 */
	public void setupDataPath(String filePath){
		this.m_pRootList = new ArrayList<MapCityDataNode>(10);
		try {
			this.m_hDataFile = new RandomAccessFile(filePath, "r");
			this.MapCityDataMgrInit();
		} catch(Exception e) {

		}
	}
	/**
	 * After closing, lookups can only use children that were already loaded, since reading new
	 * ones needs the file handle.
	 */
	public void close() {
		try {
			if (this.m_hDataFile != null) {
				this.m_hDataFile.close();
			}

			this.m_hDataFile = null;
		} catch(Exception e) {

		}
	}

	/**
	 * The first int must be at most 15 and the last int must equal 0x0F000000, otherwise nothing
	 * is loaded and false is returned.
	 */
	private boolean MapCityDataMgrInit() throws IOException {
		boolean loaded = false;

		if (this.m_hDataFile != null) {
			byte[] buffer = new byte[4];
			ByteBuffer myBuffer = ByteBuffer.wrap(buffer);

			int value = 0;
			int filesize = (int)this.m_hDataFile.length();
			this.m_hDataFile.seek(0);
			this.m_hDataFile.readFully(buffer);
			value = myBuffer.getInt();

			if (15 >= value) {
				this.m_hDataFile.seek(filesize - 4);
				this.m_hDataFile.readFully(buffer);
				myBuffer.reset();
				value = myBuffer.getInt();

				if (0x0F000000 == value) {
					this.m_hDataFile.seek(filesize - 8);
					this.m_hDataFile.readFully(buffer);
					myBuffer.reset();
					value = myBuffer.getInt();

					// The int before the trailer is the count of root entries; each entry is an
					// 8-byte offset/size pair, and the table sits just before those last 8 bytes.
					// For 3 entries, buffersize is 24 and the table starts at filesize - 32.
					if (value > 0) {
						int buffersize = value * 8;
						buffer = new byte[buffersize];
						myBuffer = ByteBuffer.wrap(buffer);

						this.m_hDataFile.seek(filesize - buffersize - 8);
						this.m_hDataFile.readFully(buffer);

						int pos = 0;
						int size = 0;
						for (int i = 0; i < value; ++i) {
							pos = myBuffer.getInt();
							size = myBuffer.getInt();

							// Entries with a zero or negative offset or size are skipped, so the
							// root list can hold fewer nodes than the count.
							if (pos > 0 && size > 0) {
								byte[] subbuffer = new byte[size];
								ByteBuffer mySubBuffer = ByteBuffer.wrap(subbuffer);

								this.m_hDataFile.seek(pos);
								this.m_hDataFile.readFully(subbuffer);

								// Each root record is read whole into its own buffer and parsed;
								// its children stay unread until a lookup descends into it.
								MapCityDataNode citynode = MapCityDataMgrMakeCity(mySubBuffer);
								this.m_pRootList.add(citynode);
							}
						}

						loaded = true;
					}
				}
			}
		}

		return loaded;
	}

	/**
	 * Returns the area of the given level containing the point, or null. The cached last node is
	 * tried first: an equal level returns it, a lower level climbs parents until the level
	 * matches, a higher level descends from it. If that fails, the roots are scanned and only the
	 * first root containing the point is descended.
	 */
	public synchronized MapCityData MapCityDataMgrGetByXY(int lon, int lat, int type) throws IOException {
		MapCityDataNode res = null;

		if (this.m_pRootList != null) {
			if (this.m_pLastNode != null && this.MapCityDataMgrNodeIncPoint(this.m_pLastNode, lon, lat)) {
				if (this.m_pLastNode.m_iCityType == type) {
					res = this.m_pLastNode;
					return res;
				} else if (this.m_pLastNode.m_iCityType < type) {
					do {
						if (this.m_pLastNode.m_pParNode != null) {
							this.m_pLastNode = this.m_pLastNode.m_pParNode;
							if (this.m_pLastNode.m_iCityType == type) {
								res = this.m_pLastNode;
								return res;
							} else {
								continue;
							}
						} else {
							break;
						}
					} while (true);
				} else {
					res = MapCityDataMgrGetSubNode(this.m_pLastNode, lon, lat, type);
					if (res != null) {
						this.m_pLastNode = res;
						return res;
					}
				}
			}

			// If the first root containing the point has no matching descendant, the result is
			// null; later roots are not tried.
			for (int i = 0; i < this.m_pRootList.size(); ++i) {
				MapCityDataNode node = this.m_pRootList.get(i);
				if (this.MapCityDataMgrNodeIncPoint(node, lon, lat)) {
					res = MapCityDataMgrGetSubNode(node, lon, lat, type);
					break;
				}
			}

			notify();
		} else {
			notify();
		}

		return res;
	}

	/**
	 * Returns the node when its level equals type, otherwise recurses into the first child
	 * containing the point. Returns null when type is not positive, the node's level is already
	 * below type, or no child contains the point. For type 2 from a level-4 root: root, then a
	 * level-3 child, then a level-2 grandchild, which is returned and cached in m_pLastNode.
	 */
	private MapCityDataNode MapCityDataMgrGetSubNode(MapCityDataNode node, int lon, int lat, int type) throws IOException {
		if (node != null && type > 0 && node.m_iCityType >= type) {
			if (node.m_iCityType == type) {
				this.m_pLastNode = node;
			} else {
				// The first descent reads every child record from the file; later descents reuse
				// the cached list.
				if (node.m_pSubCityList == null) {
					node.m_pSubCityList = new ArrayList<MapCityDataNode>(10);
					for (int i = 0; i < node.m_iSubCityCnt; ++i) {
						byte[] buffer = new byte[node.m_pSubCitySize[i]];
						ByteBuffer myBuffer = ByteBuffer.wrap(buffer);

						this.m_hDataFile.seek(node.m_pSubCityPos[i]);
						this.m_hDataFile.readFully(buffer);

						MapCityDataNode citynode = MapCityDataMgrMakeCity(myBuffer);
						if (citynode != null) {
							citynode.m_pParNode = node;
							node.m_pSubCityList.add(citynode);
						}
					}
				}

				if (node.m_pSubCityList != null) {
					for (int i = 0; i < node.m_pSubCityList.size(); ++i) {
						MapCityDataNode subnode = node.m_pSubCityList.get(i);
						if (MapCityDataMgrNodeIncPoint(subnode, lon, lat)) {
							return MapCityDataMgrGetSubNode(subnode, lon, lat, type);
						}
					}
				}

				return null;
			}
		} else {
			return null;
		}

		return node;
	}

	/**
	 * Parses one record in order: int area code, short level, 2 skipped bytes, one-byte name
	 * length and name, int region count, then per region an int point count and that many x/y int
	 * pairs, then an int child count and that many offset/size int pairs.
	 */
	private MapCityDataNode MapCityDataMgrMakeCity(ByteBuffer mySubBuffer) {
		MapCityDataNode citynode = new MapCityDataNode();

		citynode.m_pParNode = null;
		citynode.m_pSubCityList = null;
		citynode.m_pName = null;

		citynode.m_iAreaCode = mySubBuffer.getInt();
		citynode.m_iCityType = mySubBuffer.getShort();
		mySubBuffer.skip(2);
		int namelength = mySubBuffer.get();
		if (namelength > 0) {
			citynode.m_pName = mySubBuffer.getUNIString(namelength);
		}

		int regcnt = mySubBuffer.getInt();
		int pointcnt = 0;
		int pointindex = 0;
		MapRegion reg = null;

		// With no regions the list stays null, so the node never contains any point and lookups
		// never select it.
		if (regcnt > 0) {
			citynode.m_pRegList = new ArrayList<MapRegion>(10);
		}

		for (int regindex = 0; regindex < regcnt; ++regindex) {
			pointcnt = mySubBuffer.getInt();
			// Regions with no points are dropped.
			if (pointcnt > 0) {
				reg = new MapRegion();

				reg.m_pName = null;
				reg.m_pLonLatx = new int[pointcnt];
				reg.m_pLonLaty = new int[pointcnt];

				for (pointindex = 0; pointindex < pointcnt; ++pointindex) {
					reg.m_pLonLatx[pointindex] = mySubBuffer.getInt();
					reg.m_pLonLaty[pointindex] = mySubBuffer.getInt();
				}

				citynode.m_pRegList.add(reg);
			}
		}

		citynode.m_iSubCityCnt = mySubBuffer.getInt();

		if (citynode.m_iSubCityCnt > 0) {
			citynode.m_pSubCityPos = new int[citynode.m_iSubCityCnt];
			citynode.m_pSubCitySize = new int[citynode.m_iSubCityCnt];

			if (citynode.m_pSubCityPos != null
					&& citynode.m_pSubCitySize != null) {
				for (int subcityindex = 0; subcityindex < citynode.m_iSubCityCnt; ++subcityindex) {
					citynode.m_pSubCityPos[subcityindex] = mySubBuffer.getInt();
					citynode.m_pSubCitySize[subcityindex] = mySubBuffer.getInt();
				}
			} else {
				citynode = null;
			}
		}

		return citynode;
	}

	/**
	 * True when any of the node's regions contains the point; false for a null node or one without
	 * regions.
	 */
	private boolean MapCityDataMgrNodeIncPoint(MapCityDataNode node, int lon, int lat) {
		boolean found = false;
		MapCoordinate p = new MapCoordinate();
		int regindex = 0;
		MapRegion reg = null;

		if (node != null && node.m_pRegList != null) {
			p.x = lon;
			p.y = lat;
			for (regindex = 0; regindex < node.m_pRegList.size(); ++regindex) {
				reg = node.m_pRegList.get(regindex);
				if (this.MapRegionIncPoint(reg, p)) {
					found = true;
					break;
				}
			}
		}

		return found;
	}
	/**
	 * Same test over a caller-supplied list; a null or empty list gives false.
	 */
	public boolean isPointInRegion(ArrayList<MapRegion> regionList,int lon,int lat){
		boolean found = false;
		MapCoordinate p = new MapCoordinate();
		int regindex = 0;
		MapRegion reg = null;

		if (regionList != null && regionList.size()>0) {
			p.x = lon;
			p.y = lat;
			for (regindex = 0; regindex < regionList.size(); ++regindex) {
				reg = regionList.get(regindex);
				if (this.MapRegionIncPoint(reg, p)) {
					found = true;
					break;
				}
			}
		}

		return found;

	}
	/** Ray-casting test: counts edge crossings to the right of the point; odd means inside. */
	private boolean MapRegionIncPoint(MapRegion reg, MapCoordinate p) {
	    if(null != reg)
	    {
	    	int   px = p.x;
	        int   py = p.y;
	        int[] xarray = reg.m_pLonLatx;
	        int[] yarray = reg.m_pLonLaty;
	        int length = reg.m_pLonLatx.length;

	        int crossings=0;
	        // Edges run between consecutive stored points, from point 0 to the last one; p2 holds
	        // the previous point.
	        int p2x = xarray[0];
	        int p2y = yarray[0];

	        for(int i=1 ; i<length ; i++) {
			    int p1x = xarray[i];
			    int p1y = yarray[i];

				// Half-open test: one end strictly above py and the other at or below it, so a
				// vertex on the scan line counts for only one of its two edges, and y2 - y1 is
				// never zero below. With py 4, p1y 5 and p2y 3 the edge counts; with p1y 4 and p2y
				// 3 it does not.
				if(((p1y > py) && (p2y <= py)) || ((p2y > py) && (p1y <= py)))
				{
			        float x1 = p1x-px;
			        float y1 = p1y-py;
			        float x2 = p2x-px;
			        float y2 = p2y-py;
			        // Only a positive quotient of the MathToolSet sign and the edge's vertical
			        // extent counts as a crossing.
			        double xparity = MathToolSet.SignOfDet2x2(x1, y1, x2, y2) / (y2-y1);

			        if(xparity > 0.0)
			        {
			            crossings++;
			        }
			    }

			    p2x = p1x;
			    p2y = p1y;
			}

	        // One crossing gives true, two give false.
	        return ((crossings % 2) == 1);
	    }

	    return false;
	}
	
	/**
	 * Sample run: looks up the level-2 area for fixed coordinates.
	 */
	public static void main(String[] args){
		try {
			AdmEngine admEngine = new AdmEngine("trafinfodata/evleria.adm");
			
			int usrlon = 418743801;
			int usrlat = 143847647;

			int citynum = 0;
			MapCityData city = null;
			 try {
				city = admEngine.MapCityDataMgrGetByXY(usrlon, usrlat, AdmEngine.ACT_CITY);
			} catch (Exception e) {
			}
			if(city != null){
				citynum = city.m_iAreaCode;
			}
			// Replaces the code with its first two digits followed by four zeros, e.g. 110105
			// becomes 110000.
			if (
				((citynum / 10000) == 11)
				|| ((citynum / 10000) == 12)
				|| ((citynum / 10000) == 31)
				|| ((citynum / 10000) == 50)
				) {// 直辖市
				int prov = citynum / 10000;
				citynum = prov * 10000;
			}
			
		} catch (Exception e) {
		}		
	}

}
