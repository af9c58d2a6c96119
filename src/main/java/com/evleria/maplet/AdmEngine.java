/*
 * Resolves a longitude/latitude point to the administrative region node (district, city, province
 * or country) that contains it by walking a tree rooted at a catch-all world node. Child lists are
 * loaded lazily from per-area files in the data directory. When local data stops short of the
 * requested level, the caller's Message is queued for a background thread that fetches the missing
 * nodes from a remote service, grafts them into the tree and replies. The tree and the last-hit
 * cache are guarded by this object's monitor, and the request queue by its own. Every answer,
 * found or not, goes back by sending the caller's Message, with the node or null in obj.
 */
package com.evleria.maplet;

import android.os.Message;

import com.evleria.tools.ByteBuffer;
import com.evleria.tools.MathToolSet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class AdmEngine {
	/**
	 * One pending remote lookup: the point, the level already resolved locally (curLevel), the
	 * level wanted (reqLevel), the count of failed attempts, and the caller's Message that is sent
	 * when the request finishes.
	 */
	private static class CityRequest{
		int lon, lat;
		int curLevel, reqLevel;
		int errorcnt;
		Message msg;
	};
	
    private boolean running = true;
    /**
     * Cleared once a response arrives as a plain length-prefixed body; after that, gzip-headed
     * responses are no longer inflated.
     */
    private boolean compressData = true;
    /**
     * Cleared when a response matches neither gzip nor the length-prefix framing; later responses
     * are then parsed as raw city records.
     */
    private boolean useCompressProtocal = true;
    private Thread dataThread = null;
    /**
     * FIFO of pending requests shared with the worker: producers append and notify under its
     * monitor, the worker removes from the front, and failed requests are appended again for
     * retry.
     */
    private List<CityRequest> reqList = new ArrayList<CityRequest>(); 
	
	public static class MapCityData{
		public String  m_pName;
		public int     m_iAreaCode;
		public int     m_iCityType;
	};
	/**
	 * m_iSubCityCnt is the child count the data announces, m_pSubCityList stays null until
	 * children are loaded from file or inserted from a server reply, and m_pRegList holds the
	 * boundary polygons used for containment.
	 */
	private static class MapCityDataNode extends AdmEngine.MapCityData{
		private int                           m_iSubCityCnt;
		private AdmEngine.MapCityDataNode     m_pParNode;
		private List<MapRegion>                m_pRegList;
		private List<MapCityDataNode>         m_pSubCityList;
	};
	
	// 行政区级别
	public final static int ACT_DISTRIC = 1;       // 区
	/**
	 * Smaller numbers are finer levels, so each step down the tree lowers m_iCityType by one; the
	 * root uses ACT_COUNTRY + 1.
	 */
	public final static int ACT_CITY = 2;          // 城市
	public final static int ACT_PROV = 3;          // 省
	public final static int ACT_COUNTRY = 4;       // 国家

	// 数据路径
	private String m_pDataDir;
	
	// 版本
	private int m_iVersion;

	/**
	 * Root sits above all countries and is treated as containing every point.
	 */
	private MapCityDataNode m_pRootNode;
	/**
	 * Most recent hit, checked first on each lookup and moved up or down the tree as lookups
	 * resolve; touched only under this object's monitor.
	 */
	private MapCityDataNode m_pLastNode;

	public AdmEngine(String pMapDataPath) {
		m_pDataDir = pMapDataPath;

		// Loading Root Node
		m_pRootNode = new MapCityDataNode();
		m_pRootNode.m_iAreaCode = 1;           // 世界
		m_pRootNode.m_iCityType = ACT_COUNTRY + 1;	
		// A positive count lets the first lookup load the root's children from the file named
		// after area code 1.
		m_pRootNode.m_iSubCityCnt = 1;
		m_pRootNode.m_pName = "World"; 
		
		// The data directory is kept only if its version file can be read; a missing or unreadable
		// file deletes the whole directory and any area files in it.
		File file = new File(m_pDataDir + "version.dat");
		if(file.exists()){
			RandomAccessFile raf = null;
			try{
				raf = new RandomAccessFile(m_pDataDir + "version.dat", "r");
				m_iVersion = raf.readInt();
				raf.close();
				raf = null;
			}
			catch(Exception ex){
				clearData();
			}
			finally{
				if(raf != null){
					try{
						raf.close();
					} catch(Exception eee){}
				}
			}
		}
		else{
			clearData();
		}
		// The worker starts at once and blocks until the first request is queued.
		dataThread = new Thread(reqThread);
		dataThread.start();
    }
	
	private Runnable reqThread = new Runnable(){

		@Override
		public void run() {
			while(running){
				CityRequest req = null;
				synchronized(reqList){
					// The loop rechecks emptiness because wait can return without a new item.
					while(reqList.isEmpty()){
						if(!running) break;
						try{
							reqList.wait();
						}
						catch(Exception ee){}
					}
					if(reqList.isEmpty()){
						req = null;
					}
					else{
						req = reqList.remove(0);
					}
				}
				if(! running){
					break;
				}
				if(req != null){
					boolean bad = true;
					DataInputStream stream = null;
					try{
						String url = "http://203.0.113.1:8080/CityService/CityService?x="+req.lon+"&y="+req.lat+"&t="+req.reqLevel+"&ct="+req.curLevel;
						BasicHttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
						HttpConnectionParams.setSoTimeout(httpParameters, 15000);
				        HttpClient httpClient = new DefaultHttpClient(httpParameters);
				        HttpGet httpget = new HttpGet(url);
				        HttpResponse response = httpClient.execute(httpget);
				        if ((response != null) && (200 == response.getStatusLine().getStatusCode())) {
				        	HttpEntity inputEntity = response.getEntity();
				        	// The buffer is sized from the declared Content-Length, so the reply
				        	// must declare its length.
				        	byte[] buffer = new byte[(int)inputEntity.getContentLength()];
				        	stream = new DataInputStream(inputEntity.getContent());
				        	stream.readFully(buffer);
				        	stream.close();
				        	stream = null;
				        	if(useCompressProtocal && (buffer.length >= 4)){
					        	// head reads the first two bytes little-endian, so 0x8B1F means
					        	// the body starts with the gzip magic bytes 1F 8B; testSize reads
					        	// the same four bytes as a big-endian length prefix.
					        	int head = (buffer[0] & 0xFF) + ((buffer[1] & 0xFF) << 8);
					        	int testSize = (buffer[3] & 0xFF) + ((buffer[2] & 0xFF) << 8) + ((buffer[1] & 0xFF) << 16) + ((buffer[0] & 0xFF) << 24);
					        	if((head == 0x8B1F) && compressData){
					        		stream = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(buffer)));
					        		// The inflated stream carries its own big-endian payload
					        		// length before the records.
					        		testSize = stream.readInt();
					        		buffer = new byte[testSize];
					        		stream.readFully(buffer);
					        		stream.close();
					        		stream = null;
					        	}
					        	else if(testSize == buffer.length - 4){
					        		byte[] newbuffer = new byte[testSize];
					        		System.arraycopy(buffer, 4, newbuffer, 0, testSize);
					        		compressData = false;
					        		buffer = newbuffer;
					        	}
					        	else{
					        		// Unknown framing: drop the compressed protocol and retry the request
					        		useCompressProtocal = false;
					        		// A null buffer leaves bad set without counting an error, so
					        		// the request is queued again and the next attempt reads the
					        		// body as raw records.
					        		buffer = null;
					        	}
				        	}
				        	if(buffer != null){
					        	ByteBuffer data = ByteBuffer.wrap(buffer);
					        	// Insertion and the follow-up lookup hold the same monitor as the
					        	// public lookup, so callers never see a half-grafted tree.
					        	synchronized(AdmEngine.this){
					        	// Payload: a city count, then for each city its code, parent code
					        	// and type as ints followed by a full city record.
					        	int citycnt = data.getInt();
					        	for(int index = 0; index < citycnt; index++){
					        		int citycode = data.getInt();
					        		int parentCode = data.getInt();
					        		int citytype = data.getInt();
					        		// A zero code fails the whole reply; cities already grafted
					        		// from it stay in the tree.
					        		if((citycode == 0) || (parentCode == 0))
					        			throw new Exception("city code 0 !!!");
					        		MapCityDataNode node = MapCityDataMgrMakeCity(data);
					        		if(node != null){
					        			// A city whose parent is not in the loaded tree is not
					        			// attached, and no error is raised.
					        			MapCityDataMgrPutCity(m_pRootNode, node, parentCode, citytype);
					        		}
					        	}
					        	MapCityDataNode res = MapCityDataMgrGetByXY(req.lon, req.lat, req.reqLevel);
					        	// The reply carries the node only if it reaches exactly the
					        	// requested level; anything coarser answers null.
					        	req.msg.obj = ((res != null) && (res.m_iCityType == req.reqLevel)) ? res : null;
					        	}
					        	bad = false;
					        	req.msg.sendToTarget();
				        	}
				        }
				        else{
				        	// A non-200 reply counts as one failed attempt.
				        	req.errorcnt++;
				        }
					}
					catch (Exception e) {
						req.errorcnt++;
					}
					catch (Error ee){
						req.errorcnt++;
					}
					finally{
						if(bad){
							// A request gets five failed attempts; after the fifth, errorcnt is 5
							// and the caller receives null. Re-queuing needs no notify because
							// this thread is the only reader of the queue and checks it before
							// waiting again.
							if(req.errorcnt < 5){
								synchronized(reqList){
									reqList.add(req);
								}
							}
							else{
								req.msg.obj = null;
								req.msg.sendToTarget();
							}
						}
						if(stream != null){
							try {
								stream.close();
							} catch (Exception e) {								
							}
						}
					}
				}
			}	
		}};
	
	/**
	 * Reads the point from arg1/arg2 and an optional Integer target level from obj, defaulting to
	 * ACT_CITY; replies at once when local data answers, otherwise hands the Message to the
	 * worker, which replies later.
	 */
	public synchronized void MapCityDataMgrGetByXY(Message msg){
		int lon = msg.arg1;
		int lat = msg.arg2;
		int maxlevel = ACT_CITY;
		if((msg.obj != null) && (msg.obj instanceof Integer)){
			maxlevel = ((Integer)msg.obj).intValue();
		}
		MapCityDataNode res = MapCityDataMgrGetByXY(lon, lat, maxlevel);
		if(res == null){
			msg.obj = null;
			msg.sendToTarget();
		}
		else{
			if(res.m_iCityType == maxlevel){
				m_pLastNode = res;
				msg.obj = res;
				msg.sendToTarget();
			}
			else{				
				// Local data stopped at a coarser level, so the server is asked for the rest,
				// starting from that level.
				MapCityDataMgrAddRequest(res.m_iCityType, lon, lat, maxlevel, msg);
			}
		}
	}
	
	/**
	 * Starts from the cached last hit when it still contains the point, which avoids re-walking
	 * from the root for nearby points; otherwise starts from the root, which always contains the
	 * point.
	 */
	private MapCityDataNode MapCityDataMgrGetByXY(int lon, int lat, int maxlevel){
		MapCityDataNode res = null;
		try{
			if ((m_pLastNode != null) && (MapCityDataMgrNodeIncPoint(m_pLastNode, lon, lat))) {
				if(m_pLastNode.m_iCityType == maxlevel)
					return m_pLastNode;
				// The cache is finer than wanted, e.g. a district (1) when a city (2) is asked, so
				// parents are climbed until the level matches; reaching the root without a match
				// returns null and leaves the cache at the root.
				if(m_pLastNode.m_iCityType < maxlevel){
					for(;;){
						if(m_pLastNode.m_pParNode == null) break;
						m_pLastNode = m_pLastNode.m_pParNode;
						if(m_pLastNode.m_iCityType == maxlevel) return m_pLastNode;					    
					}
					return null;
				}
				// The cache is coarser than wanted, so the search descends from it.
				res = MapCityDataMgrGetSubNode(m_pLastNode, lon, lat, maxlevel);
				if(res != null)
					m_pLastNode = res;
				return res;
			} else if (MapCityDataMgrNodeIncPoint(m_pRootNode, lon, lat)) {
				res = MapCityDataMgrGetSubNode(m_pRootNode, lon, lat, maxlevel);
				if(res != null)
					m_pLastNode = res;
				return res;
			}
		}
		catch(Exception ee){
			clearData();
		}
		catch(Error err){
			clearData();
		}
		return null;
	}
	
	/**
	 * Returns the node of exactly maxlevel that contains the point; null when the start node is
	 * already too fine or the point lies outside all known children; otherwise the deepest node
	 * reached when its children are not all known, which callers take as a cue to query the
	 * server.
	 */
	private MapCityDataNode MapCityDataMgrGetSubNode(MapCityDataNode node, int lon, int lat, int maxlevel) throws Exception, Error{
		MapCityDataNode res = null;
		
		if(node.m_iCityType < maxlevel)
			return null;
		
		if (node.m_iCityType == maxlevel) {
			m_pLastNode = node; 
			return m_pLastNode;
		}

		res = node;
		
		// Children are loaded from the area file only once; a missing file leaves the list null
		// and the current node is returned.
		if(node.m_pSubCityList == null){
			if(node.m_iSubCityCnt > 0){
				node.m_pSubCityList = MapCityDataLoadSubCitys(node, node.m_iAreaCode);
			}
		}
		if(node.m_pSubCityList != null){
			for(int i = 0; i < node.m_pSubCityList.size(); i++){			
				MapCityDataNode subnode = node.m_pSubCityList.get(i);
				if(MapCityDataMgrNodeIncPoint(subnode, lon, lat)){
					return MapCityDataMgrGetSubNode(subnode, lon, lat, maxlevel);
				}
			}
			// Example: a province announcing 10 children, all 10 loaded and none containing the
			// point, yields null; with only 3 inserted from server replies it yields the province,
			// so the missing ones can be fetched.
			if(node.m_pSubCityList.size() == node.m_iSubCityCnt)
				return null;
		}
		return res;
	}
	
	/**
	 * Walks down to the node one level above node2put whose area code equals parentCode and
	 * appends node2put there, e.g. a district (1) passes root 5, country 4 and province 3 and
	 * attaches under a city (2). Only already loaded children are searched, and an existing child
	 * with the same area code is not checked for, so a repeated insert adds a second node.
	 */
	private boolean MapCityDataMgrPutCity(MapCityDataNode node, MapCityDataNode node2put, int parentCode, int type){
		if (node.m_iCityType > node2put.m_iCityType + 1) {
			if(node.m_pSubCityList == null)
				return false;
			for(int i = 0; i < node.m_pSubCityList.size(); i++){
				if(MapCityDataMgrPutCity(node.m_pSubCityList.get(i), node2put, parentCode, type))
					return true;
			}
		} else if (node.m_iCityType == node2put.m_iCityType + 1) { 
			if (node.m_iAreaCode == parentCode) {
				// The first server insert under a node creates its list, after which file loading
				// is skipped for that node.
				if(node.m_pSubCityList == null)
					node.m_pSubCityList = new ArrayList<MapCityDataNode>();
				node2put.m_pParNode = node;
				node.m_pSubCityList.add(node2put);
				return true;
			}
		}
		return false;
	}	
			
	private List<MapCityDataNode> MapCityDataLoadSubCitys(MapCityDataNode node, int citycode) throws Exception, Error{
		List<MapCityDataNode> res = null;
		boolean bad = true;
		RandomAccessFile raf = null;
		// File format: a body followed by a trailing int equal to the body length, e.g. a 104-byte
		// file holds 100 body bytes and must end with 100; the body is a city count followed by
		// city records.
		String filename = m_pDataDir + citycode + ".dat";
		ByteBuffer myBuffer;
		File file = new File(filename);
		if(file.exists()){
			try{
				raf = new RandomAccessFile(filename, "r");
				int filelength = (int)raf.length();
				byte[] buffer = new byte[filelength - 4];
				myBuffer = ByteBuffer.wrap(buffer);
				raf.readFully(buffer);
				int chkVal = raf.readInt();
				raf.close();
				raf = null;
				if(chkVal != filelength - 4){
					throw new Exception("File Chk Error");
				}
				res = new ArrayList<MapCityDataNode>();
				int cityCnt = myBuffer.getInt();
				for(int index = 0; index < cityCnt; index++){
					MapCityDataNode subcity = MapCityDataMgrMakeCity(myBuffer);
					if(subcity == null)
						throw new Exception("Data Error");
					else{
						subcity.m_pParNode = node;
						res.add(subcity);
					}
				}				
				bad = false;
			}
			catch (Exception e) {
				// Failures propagate to the lookup, which wipes the data; the finally block closes
				// the file only on the failure path.
				throw e;
			}
			catch (Error ee){
				throw ee;
			}
			finally{
				if(bad){
					if(raf != null){
						try{
							raf.close();
						}catch(Exception ff){}
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Record layout: int area code, short level, int child count, one length byte and the name,
	 * int region count, then for each region an int point count and that many int x/y pairs.
	 * Regions with no points are skipped, and a non-positive name length leaves the name null.
	 */
	private MapCityDataNode MapCityDataMgrMakeCity(ByteBuffer mySubBuffer){
		MapCityDataNode citynode = new MapCityDataNode();
		citynode.m_iAreaCode = mySubBuffer.getInt();
		citynode.m_iCityType = mySubBuffer.getShort();
		citynode.m_iSubCityCnt = mySubBuffer.getInt();
        int namelength = mySubBuffer.get();
        if(namelength > 0)
        	citynode.m_pName = mySubBuffer.getUNIString(namelength);
        
        int pointcnt;
        MapRegion reg;
        int regcnt = mySubBuffer.getInt();
        if(regcnt > 0)
        	citynode.m_pRegList = new ArrayList<MapRegion>(10);
        for(int regindex = 0; regindex < regcnt; regindex++){
        	pointcnt = mySubBuffer.getInt();
        	if(pointcnt > 0){
                reg = new MapRegion();
                reg.m_pName = null;                
                reg.m_pLonLatx = new int[pointcnt];
                reg.m_pLonLaty = new int[pointcnt];

                for(int pointindex = 0; pointindex < pointcnt; pointindex++){
                	reg.m_pLonLatx[pointindex] = mySubBuffer.getInt();
                	reg.m_pLonLaty[pointindex] = mySubBuffer.getInt();
                }
                citynode.m_pRegList.add(reg);
        	}
        }
		return citynode;
	}

	private void MapCityDataMgrAddRequest(int curtype, int lon, int lat, int reqtype, Message msg){		
		CityRequest req = new CityRequest();
		req.curLevel = curtype;
		req.lon = lon;
		req.lat = lat;
		req.reqLevel = reqtype;
		req.msg = msg;
		synchronized(reqList){
			reqList.add(req);
			// Wakes the worker if it is waiting on an empty queue.
			reqList.notify();
		}
	}
	
	/**
	 * Drops every loaded child of the root, so later lookups fall back to files, which this also
	 * deletes, and from there to the server; the cache node is left as it is.
	 */
	private void clearData(){
		m_pRootNode.m_pSubCityList = null;
		
		deleteDirs(new File(m_pDataDir));
	}
	
	/**
	 * Deletes depth-first so that each directory is emptied before its own delete.
	 */
	private void deleteDirs(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirs(file);
				} else {
					file.delete();
				}
			}
			dir.delete();
		}
	}
	
	/**
	 * The root contains every point; any other node contains it when one of its polygons does, and
	 * a node with no regions contains nothing.
	 */
	private boolean MapCityDataMgrNodeIncPoint(MapCityDataNode node, int lon, int lat){
		if(node.m_iCityType >= ACT_COUNTRY + 1)
			return true;

		MapCoordinate point = new MapCoordinate();
		if ((node == null) || (node.m_pRegList == null)) {			
			return false;
		}

		point.x = lon;
		point.y = lat;
		for (int i = 0; i < node.m_pRegList.size(); i++) {
			MapRegion reg = node.m_pRegList.get(i);
			if (MapRegionIncPoint(reg, point))
				return true;
		}
		return false;
	}

	// Ray-casting point-in-polygon test
	private boolean  MapRegionIncPoint(MapRegion reg, MapCoordinate p) {
		// Each edge runs from the previous vertex to vertex i; the edge from the last vertex back
		// to the first is not tested, so a ring is treated as closed only when its data repeats
		// the first point at the end.
		final int px = p.x, py = p.y;
		final int[] xarray = reg.m_pLonLatx;
		final int[] yarray = reg.m_pLonLaty;
		int length = reg.m_pLonLatx.length;
		
		int crossings = 0;
		int p1x,p1y;
		int p2x = xarray[0], p2y = yarray[0];
		int signOfDet2x2;
		
		for(int i = 1; i < length; i++){
			p1x = xarray[i];
			p1y = yarray[i];
			
			// The half-open test counts an edge only when it straddles the horizontal line through
			// the point, so a vertex lying exactly on that line is counted for at most one of its
			// two edges, and y2 - y1 below is never zero.
			if((p1y > py && p2y <= py) || (p2y > py && p1y <= py)){
				float x1 = (float)(p1x - px), y1 = (float)(p1y - py);
				float x2 = (float)(p2x - px), y2 = (float)(p2y - py);
				signOfDet2x2 = MathToolSet.SignOfDet2x2(x1, y1, x2, y2);
				// The sign from SignOfDet2x2 is divided by y2 - y1 so that upward and downward
				// edges are judged alike; a positive result counts one crossing.
				if(signOfDet2x2/(y2 - y1) > 0)
					crossings ++;
			}
			p2x = p1x; 
			p2y = p1y;
		}
		// An odd crossing count means inside, e.g. one crossing for a point within a convex ring.
		return (crossings % 2 == 1);
	}
}
