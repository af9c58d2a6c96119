/*
 * Drives map mesh preloading over a DownloadArea in two modes. In timed preload, start posts
 * MSG_START, which loads the engine and server; MSG_CHECK then repeats on a Handler: it builds one
 * seed request per layer near the area centre, grows the queue from neighbours of the last batch,
 * sorts by weighted distance and sends up to 60 meshes to Maper3Server. In full-speed mode,
 * OfflineDownloadThread pages mesh lists from the area's nextMeshList and feeds them to the server
 * in blocks of 10000 until the stop flag is set or no page is left. Both modes share reqList,
 * lastRequest, the stop flag and the progress counters, which onDownloadMesh also advances.
 */
package com.evleria.maplet.maper3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.evleria.m3d.M3DEngine;
import com.evleria.maplet.HelloMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Observes the server for layer changes and download progress. setRange must come before start or
 * startFullSpeedDownload, since both paths call methods on m_downloadArea.
 */
public class PreLoader implements HelloMap.DataObserver, Maper3Server.DownloadObserver {
	private static final int MSG_CHECK = 0;
	private static final int MSG_START = 1;
	private static final int MSG_STOP = 2;
	private static final int MAXLAYERCNT = 60;
	/**
	 * Delay between checks in milliseconds; the constructor sets 15000, and zero or less falls
	 * back to 500.
	 */
	private int mTimeInterval;
	private Context context;
	private Maper3Server mMaper3Server;
	private String datadir;
	/**
	 * Shared by the handler, the download thread and the public methods; true until start or
	 * startFullSpeedDownload clears it, and the thread tests it between blocks.
	 */
	private boolean stop = true;
	private DownloadArea m_downloadArea;

	/**
	 * Pending requests; null tells the next check to rebuild it with initReqList. The download
	 * thread also assigns it from nextMeshList.
	 */
	private List<PreloadRequest> reqList = null;
	/**
	 * 保存上次发出去的下载请求，下次检查时从它们周围继续查找还没下载的网格。
	 */
	private List<PreloadRequest> lastRequest = new ArrayList<PreloadRequest>();

	/**
	 * Progress counters read by the getters. The handler sets both counts to -1 when its queue
	 * empties; the download thread sets both to 100 when it ends.
	 */
	private long m_iCurrentTotalMeshCount = 0;
	private long m_iCurrentDownloadMeshCount = 0;
	private int m_iCurrentDownloadSize = 0;

	/**
	 * Messages run one at a time on the handler's looper, so a check never overlaps start or stop
	 * handling.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK:
				// initReqList returns false while the server has no layer list; then no further
				// check is posted, so preload idles until started again.
				if (initReqList()) {
					// With a full server queue this round sends nothing but still reschedules.
					if (!mMaper3Server.isTodoListFull()) {
						// Each request sent last round is replaced by its nearest neighbour at
						// status 1, or dropped once it leaves the area, so the frontier grows
						// outward from the seeds.
						while (lastRequest.size() != 0) {
							PreloadRequest pre = lastRequest.remove(0);
							// 找到周围还没下载的
							pre = getClosestUndownNeighbor(pre);
							if (pre != null)
								reqList.add(pre);
						}

						if (reqList.size() > 0) {
							Collections.sort(reqList,
									new Comparator<PreloadRequest>() {
										@Override
										public int compare(
												PreloadRequest req1,
												PreloadRequest req2) {
											// Sorts ascending by dist * (10 - dlp), so a larger
											// dlp lowers the weight and moves a mesh forward. With
											// dist 30 and dlp 8 the weight is 60, which sorts
											// ahead of dist 10 and dlp 2 at 80. The weights are
											// compared as floats, without truncation.
											return Float.compare(req1.dist * (10 - req1.dlp),
													req2.dist * (10 - req2.dlp));
										}

									});

							// Takes at most 60 requests, six ints each: layer id, dlp, centre lon,
							// centre lat and the two widths. Sent ones move to lastRequest to seed
							// the next round; unused slots of the array stay zero.
							int reqCount = 60;
							int presize = reqList.size();
							int[] req = new int[60 * 6];
							for (int i = 0; i < reqCount && reqList.size() > 0; i++) {
								PreloadRequest pre = reqList.remove(0);
								lastRequest.add(pre);

								req[i * 6 + 0] = pre.layerid;
								req[i * 6 + 1] = pre.dlp;
								req[i * 6 + 2] = pre.centerlon;
								req[i * 6 + 3] = pre.centerlat;
								req[i * 6 + 4] = pre.deltalon;
								req[i * 6 + 5] = pre.deltalat;
							}

							// Adds the number actually taken: 75 queued and 15 left afterwards
							// adds 60.
							m_iCurrentDownloadMeshCount += presize
									- reqList.size();
							mMaper3Server.addRequest(req, true);
						} else {
							// An empty queue sets the counts to -1 and nulls reqList, so the next
							// check runs initReqList and starts over from the area centre.
							m_iCurrentDownloadMeshCount = -1;
							m_iCurrentDownloadSize = 0;
							m_iCurrentTotalMeshCount = -1;
							reqList = null;
						}
					}
					// Drops any pending check before posting one, so at most one is queued.
					handler.removeMessages(MSG_CHECK);
					// 建议的检查时间间隔为15秒
					if (mTimeInterval > 0)
						handler.sendEmptyMessageDelayed(MSG_CHECK, mTimeInterval);
					else
						// 最快每半秒钟检查队列情况
						handler.sendEmptyMessageDelayed(MSG_CHECK, 500);
				}
				break;
			case MSG_START:
				// The engine is loaded only when its load state is 0; the server is then switched
				// to preload speed and registered for layer changes.
				int loadStat = M3DEngine.getLoadStat();
				if (loadStat == 0) {
					M3DEngine.load(datadir);
				}

				mMaper3Server = Maper3Server.getInstance(datadir, context, null, null);
				mMaper3Server.setDownloadMode(Maper3Server.DownloadMode.PRELOAD_SPEED);
				mMaper3Server.registerDataObserver(PreLoader.this);
				handler.removeMessages(MSG_CHECK);
				// 延迟5秒钟开始
				handler.sendEmptyMessageDelayed(MSG_CHECK, 5000);

				break;
			// stop() already cleared pending messages before posting this; here the server returns
			// to performance mode and both queues are emptied.
			case MSG_STOP:
				if (mMaper3Server != null) {
					mMaper3Server.setDownloadMode(Maper3Server.DownloadMode.PERFORMANCE);
					mMaper3Server.unregisterDataObserver(PreLoader.this);
				}
				if (reqList != null) {
					reqList.clear();
					reqList = null;
				}
				lastRequest.clear();

				break;
			}
		}

		/**
		 * 获取周围最近的那个还没下载的网格，不在下载区域内时返回null。
		 * 
		 * @param req
		 * @return
		 */
		private PreloadRequest getClosestUndownNeighbor(PreloadRequest req) {
			// canexit records whether the ring search found a cell; only then is the random walk
			// skipped.
			boolean canexit = false;

			int centerlon = 0;
			int centerlat = 0;
			// First checks the eight cells one mesh width around req and keeps the status-1 cell
			// whose centre is nearest the area centre, with offsets in hundredths: offsets 300 and
			// 400 give distance 5.
			if (m_downloadArea != null) {
				// 先在周围一圈找还没下载的
				double dist = 2E13;
				for (int k = -1; k <= 1; k++)
					for (int h = -1; h <= 1; h++) {
						if (k != 0 || h != 0) {
							int lon = req.centerlon + req.deltalon * k;
							int lat = req.centerlat + req.deltalat * h;
							if (1 == M3DEngine
									.getMeshStat(req.layerid, lon, lat)) {
								// 找到离下载中心最近的那个
								float dlon = (lon - m_downloadArea
										.getCenterLon()) / 100;
								float dlat = (lat - m_downloadArea
										.getCenterLat()) / 100;
								double d = Math.sqrt(dlon * dlon + dlat * dlat);
								if (d < dist) {
									canexit = true;
									dist = d;
									centerlon = lon;
									centerlat = lat;
								}
							}
						}
					}

				int[] lonlatIndex = null;
				// The walk keeps one random direction for its whole length and stops on status 1
				// or 0; if req's own cell already has one of those it stays put. A status-0 cell
				// is still returned and sent.
				if (!canexit) {
					// 沿随机方向往更远的地方找
					int s = M3DEngine.getMeshStat(req.layerid, req.centerlon,
							req.centerlat);
					centerlon = req.centerlon;
					centerlat = req.centerlat;

					while (1 != s) {
						if (s == 0)
							break;
						// 否则就一个一个找。
						if (lonlatIndex == null)
							lonlatIndex = getLonLatIndex();

						centerlon += req.deltalon * lonlatIndex[0];
						centerlat += req.deltalat * lonlatIndex[1];

						s = M3DEngine.getMeshStat(req.layerid, centerlon,
								centerlat);
					}
				}

				// The result is written into req itself, so the object taken from lastRequest is
				// reused rather than copied.
				req.centerlon = centerlon;
				req.centerlat = centerlat;
				if (!m_downloadArea.isInBoundary(req.centerlon, req.centerlat))
					req = null;
			} else
				req = null;
			return req;
		}

		// Builds one seed per layer only when reqList is null, resetting the counters first. The
		// layer list holds pairs of layer id and dlp, hence the step of 2; layers of width 0 get
		// no seed.
		private boolean initReqList() {
			if (reqList != null)
				return true;

			m_iCurrentTotalMeshCount = 0;
			m_iCurrentDownloadMeshCount = 0;
			m_iCurrentDownloadSize = 0;

			List<Integer> layeridList = mMaper3Server.getLayerIDList();
			if (layeridList != null) {
				reqList = new ArrayList<PreloadRequest>();
				// 生成所有的地图数据请求，以便分配
				for (int i = 0; i < layeridList.size(); i = i + 2) {
					int layerid = layeridList.get(i);
					int dlp = layeridList.get(i + 1);

					PreloadRequest req = new PreloadRequest();
					req.dlp = dlp;
					req.layerid = layerid;

					int meshWidth = M3DEngine.getMeshWidth(layerid);
					if (meshWidth != 0) {
						// Uses the area's own count, which CircleArea reports as 0; it does not
						// depend on the layer.
						m_iCurrentTotalMeshCount = m_downloadArea
								.getMeshCnt(mMaper3Server);

						// Snaps the area centre to the centre of its mesh: the offset is added
						// before integer division and removed after. With width 1000 and centre
						// 2300: 648002300 / 1000 * 1000 = 648002000, plus 500, minus the offset,
						// gives 2500.
						req.centerlon = ((m_downloadArea.getCenterLon() + 648000000)
								/ meshWidth * meshWidth + meshWidth / 2 - 648000000);
						req.centerlat = (m_downloadArea.getCenterLat()
								+ 324000000)
								/ meshWidth
								* meshWidth + meshWidth / 2
								- 324000000;
						req.deltalon = meshWidth;
						req.deltalat = meshWidth;
						int s = M3DEngine.getMeshStat(req.layerid, req.centerlon,
								req.centerlat);
						int[] lonlatIndex = null;
						// Same random walk as the neighbour search, starting from the snapped
						// cell, so the seed ends at status 1 or 0.
						while (1 != s) {
							if (s == 0)
								break;
							// 否则就一个一个找。
							if (lonlatIndex == null)
								lonlatIndex = getLonLatIndex();

							req.centerlon += req.deltalon * lonlatIndex[0];
							req.centerlat += req.deltalat * lonlatIndex[1];

							s = M3DEngine.getMeshStat(req.layerid,
									req.centerlon, req.centerlat);
						}

						// 找到一个最近的、还没有下载过的网格作为第一个网格
						float dlon = (req.centerlon - m_downloadArea
								.getCenterLon()) / 100;
						float dlat = (req.centerlat - m_downloadArea
								.getCenterLat()) / 100;
						// dist feeds the sort weight in MSG_CHECK.
						req.dist = (float) Math.sqrt(dlon * dlon + dlat * dlat);
						reqList.add(req);
					}
				}

			} else
				return false;

			return true;
		}

		// Returns a unit step {lon, lat}, each in -1..1 and never both zero: lon is +1 below 0.33,
		// -1 above 0.66, else 0; when lon is 0, lat is forced to +1 or -1, otherwise lat may also
		// be 0.
		private int[] getLonLatIndex() {
			int[] res = new int[2];

			double rand = Math.random();
			int lonIndex = 0, latIndex = 0;
			if (rand < 0.33)
				lonIndex = 1;
			else if (rand > 0.66)
				lonIndex = -1;

			rand = Math.random();
			if (lonIndex == 0) {
				if (rand > 0.5)
					latIndex = 1;
				else
					latIndex = -1;
			} else {
				if (rand > 0.66)
					latIndex = 1;
				else if (rand < 0.33)
					latIndex = -1;
			}
			res[0] = lonIndex;
			res[1] = latIndex;
			return res;
		}
	};

	/**
	 * One mesh request: layer, its dlp value, centre coordinates, the widths used to step to
	 * neighbours, and dist from the area centre for sorting.
	 */
	public static class PreloadRequest {
		public int centerlon;
		public int centerlat;
		public int dlp;
		public float dist;
		public int layerid;
		public int deltalon;
		public int deltalat;
	}

	/**
	 * Circle whose radius is measured in hundredths of coordinate units. It answers boundary,
	 * centre and area queries only; its mesh listing methods return 0 or null, so a full-speed run
	 * over it ends at once.
	 */
	private static class CircleArea implements DownloadArea {
		private int m_iCenterlon;
		private int m_iCenterlat;
		private int m_iRadius;

		public CircleArea(int centerlon, int centerlat, int radius) {
			m_iCenterlon = centerlon;
			m_iCenterlat = centerlat;
			m_iRadius = radius;
		}

		@Override
		public boolean isInBoundary(int lon, int lat) {
			// Offsets are divided by 100 as ints before the float conversion; radius 50 accepts
			// offsets 3000 and 4000, at distance exactly 50.
			float dlon = (lon - m_iCenterlon) / 100;
			float dlat = (lat - m_iCenterlat) / 100;
			float dist = (float) Math.sqrt(dlon * dlon + dlat * dlat);
			if (dist > m_iRadius)
				return false;
			return true;
		}

		@Override
		public int getCenterLon() {
			return m_iCenterlon;
		}

		@Override
		public int getCenterLat() {
			return m_iCenterlat;
		}

		@Override
		public void setCenterLon(int lon) {
			m_iCenterlon = lon;
		}

		@Override
		public void setCenterLat(int lat) {
			m_iCenterlat = lat;
		}

		@Override
		public long getArea() {
			// Scales the radius back by 100 before squaring, in doubles so int range is not
			// exceeded: radius 1000 gives about 3.14e10.
			return new Double((double) m_iRadius * 100 * m_iRadius * 100 * Math.PI)
					.longValue();
		}

		@Override
		public long getMeshCnt(Maper3Server mMaper3Server) {
			return 0;
		}

		@Override
		public List<PreloadRequest> getMeshList(Maper3Server mMaper3Server) {

			return null;
		}

		@Override
		public List<PreloadRequest> nextMeshList(Maper3Server mMaper3Server) {
			return null;
		}

		@Override
		public void cancelFindMesh() {
			
		}
	}

	/**
	 * Axis-aligned box dlon by dlat around the centre. m_iCurrentLon, m_iCurrentLat and
	 * m_iCurrentLayer keep the resume point of nextMeshList between calls.
	 */
	private static class SquareArea implements DownloadArea {
		private int m_iCenterlon;
		private int m_iCenterlat;
		private int m_iDlon;
		private int m_iDlat;

		private int m_iCurrentLon = 0;
		private int m_iCurrentLat = 0;
		private int m_iCurrentLayer = 0;

		public SquareArea(int centerlon, int centerlat, int dlon, int dlat) {
			m_iCenterlon = centerlon;
			m_iCenterlat = centerlat;
			m_iDlon = dlon;
			m_iDlat = dlat;
		}

		@Override
		public boolean isInBoundary(int lon, int lat) {
			// Edges are inclusive and use half widths truncated by integer division, so dlon 1001
			// spans 500 either side.
			if (m_iCenterlon + m_iDlon / 2 >= lon
					&& m_iCenterlon - m_iDlon / 2 <= lon
					&& m_iCenterlat + m_iDlat / 2 >= lat
					&& m_iCenterlat - m_iDlat / 2 <= lat)
				return true;
			return false;
		}

		@Override
		public int getCenterLon() {
			return m_iCenterlon;
		}

		@Override
		public int getCenterLat() {
			return m_iCenterlat;
		}

		@Override
		public void setCenterLon(int lon) {
			m_iCenterlon = lon;
		}

		@Override
		public void setCenterLat(int lat) {
			m_iCenterlat = lat;
		}

		@Override
		public long getArea() {
			// Cast to long before multiplying, so large widths do not overflow int.
			return (long) m_iDlon * m_iDlat;
		}

		@Override
		public long getMeshCnt(Maper3Server mMaper3Server) {
			// Counts meshes at status 1 or 0 over every layer's grid covering the box, snapped the
			// same way as initReqList. getMeshStat is called once per cell, so cost grows with box
			// area over width squared.
			List<Integer> layeridList = mMaper3Server.getLayerIDList();
			if (layeridList != null) {
				long cnt = 0;
				int startlon = getCenterLon() - m_iDlon / 2;
				int startlat = getCenterLat() - m_iDlat / 2;

				int endlon = getCenterLon() + m_iDlon / 2;
				int endlat = getCenterLat() + m_iDlat / 2;

				for (int i = 0; i < layeridList.size(); i = i + 2) {
					int layerid = layeridList.get(i);
					int dlp = layeridList.get(i + 1);
					int meshWidth = M3DEngine.getMeshWidth(layerid);
					if (meshWidth == 0)
						continue;

					int leftBottomMeshLon = (648000000 + startlon)
							/ meshWidth * meshWidth + meshWidth / 2
							- 648000000;
					int leftBottomLat = (324000000 + startlat)
							/ meshWidth * meshWidth + meshWidth / 2
							- 324000000;

					int rightTopMeshLon = (648000000 + endlon)
							/ meshWidth * meshWidth + meshWidth / 2
							- 648000000;
					int rightTopMeshLat = (324000000 + endlat)
							/ meshWidth * meshWidth + meshWidth / 2
							- 324000000;

					// Uses <= on the far centre, so the mesh holding the end edge is included.
					// With meshWidth 1000, start 0 and end 2500, the centres are 500, 1500 and
					// 2500.
					for (int slon = leftBottomMeshLon; slon <= rightTopMeshLon; slon += meshWidth)
						for (int slat = leftBottomLat; slat <= rightTopMeshLat; slat += meshWidth) {

							PreloadRequest req = new PreloadRequest();
							req.dlp = dlp;
							req.layerid = layerid;
							req.centerlon = slon;
							req.centerlat = slat;
							req.deltalon = meshWidth;
							req.deltalat = meshWidth;
							int meshStat = M3DEngine.getMeshStat(req.layerid,
									req.centerlon, req.centerlat);
							if (1 == meshStat
									|| meshStat == 0)
								cnt++;
						}
				}
				return cnt;
			}
			return 0;
		}

		@Override
		public List<PreloadRequest> getMeshList(Maper3Server mMaper3Server) {
			// Same scan as getMeshCnt, but returns the matching requests with dist set, all in one
			// list, or null without a layer list.
			List<Integer> layeridList = mMaper3Server.getLayerIDList();
			if (layeridList != null) {
				List<PreloadRequest> reqList = new ArrayList<PreloadRequest>();
				int startlon = getCenterLon() - m_iDlon / 2;
				int startlat = getCenterLat() - m_iDlat / 2;

				int endlon = getCenterLon() + m_iDlon / 2;
				int endlat = getCenterLat() + m_iDlat / 2;

				for (int i = 0; i < layeridList.size(); i = i + 2) {
					int layerid = layeridList.get(i);
					int dlp = layeridList.get(i + 1);
					int meshWidth = M3DEngine.getMeshWidth(layerid);
					if (meshWidth == 0)
						continue;

					int leftBottomMeshLon = (648000000 + startlon)
							/ meshWidth * meshWidth + meshWidth / 2
							- 648000000;
					int leftBottomLat = (324000000 + startlat)
							/ meshWidth * meshWidth + meshWidth / 2
							- 324000000;

					int rightTopMeshLon = (648000000 + endlon)
							/ meshWidth * meshWidth + meshWidth / 2
							- 648000000;
					int rightTopMeshLat = (324000000 + endlat)
							/ meshWidth * meshWidth + meshWidth / 2
							- 324000000;

					for (int slon = leftBottomMeshLon; slon <= rightTopMeshLon; slon += meshWidth)
						for (int slat = leftBottomLat; slat <= rightTopMeshLat; slat += meshWidth) {

							PreloadRequest req = new PreloadRequest();
							req.dlp = dlp;
							req.layerid = layerid;
							req.centerlon = slon;
							req.centerlat = slat;
							req.deltalon = meshWidth;
							req.deltalat = meshWidth;
							int meshStat = M3DEngine.getMeshStat(req.layerid,
									req.centerlon, req.centerlat);
							if (1 == meshStat
									|| meshStat == 0) {
								float dlon = (req.centerlon - getCenterLon()) / 100;
								float dlat = (req.centerlat - getCenterLat()) / 100;
								req.dist = (float) Math.sqrt(dlon * dlon + dlat
										* dlat);
								reqList.add(req);
							}
						}
				}
				return reqList;
			}
			return null;
		}

		/**
		 * 获取下个需要下的网格对象
		 * 
		 * @param mMaper3Server
		 * @return 绘制单元集合
		 */
		@Override
		public List<PreloadRequest> nextMeshList(Maper3Server mMaper3Server) {
			// Pages through the same scan, stopping once MAXMESHBUFFERSIZE requests are gathered
			// and keeping the cell reached so the next call resumes there. A call that finds
			// nothing resets the layer index to 0 and returns null, which ends the download
			// thread's loop.
			List<Integer> layeridList = mMaper3Server.getLayerIDList();
			if (layeridList != null) {
				List<PreloadRequest> reqList = new ArrayList<PreloadRequest>();
				int startlon = getCenterLon() - m_iDlon / 2;
				int startlat = getCenterLat() - m_iDlat / 2;

				int endlon = getCenterLon() + m_iDlon / 2;
				int endlat = getCenterLat() + m_iDlat / 2;
				boolean isListFull = false;

				// m_iCurrentLayer is an even index into the pair list, or the list size after the
				// last layer. m_iCurrentLon and m_iCurrentLat hold the last mesh visited, and 0
				// means start the layer from its corner.
				int currentlayer = m_iCurrentLayer;
				for (int i = currentlayer; i < layeridList.size(); i = i + 2) {
					// Stored on each pass so a full page resumes at this layer.
					m_iCurrentLayer = i;
					int layerid = layeridList.get(i);
					int dlp = layeridList.get(i + 1);
					int meshWidth = M3DEngine.getMeshWidth(layerid);
					if (meshWidth == 0)
						continue;

					int leftBottomMeshLon = (648000000 + startlon)
							/ meshWidth * meshWidth + meshWidth / 2
							- 648000000;
					int leftBottomLat = (324000000 + startlat)
							/ meshWidth * meshWidth + meshWidth / 2
							- 324000000;

					int rightTopMeshLon = (648000000 + endlon)
							/ meshWidth * meshWidth + meshWidth / 2
							- 648000000;
					int rightTopMeshLat = (324000000 + endlat)
							/ meshWidth * meshWidth + meshWidth / 2
							- 324000000;

					// A later call continues with the mesh above the stored one, in its column.
					int lblon = (m_iCurrentLon == 0) ? leftBottomMeshLon : m_iCurrentLon;
					// Only the resumed column starts above the stored latitude; later columns
					// start at the bottom again.
					int lblat = (m_iCurrentLat == 0) ? leftBottomLat : m_iCurrentLat + meshWidth;
					for (int slon = lblon; slon <= rightTopMeshLon; slon += meshWidth) {
						for (int slat = lblat; slat <= rightTopMeshLat; slat += meshWidth) {
							m_iCurrentLon = slon;
							m_iCurrentLat = slat;

							PreloadRequest req = new PreloadRequest();
							req.dlp = dlp;
							req.layerid = layerid;
							req.centerlon = slon;
							req.centerlat = slat;
							req.deltalon = meshWidth;
							req.deltalat = meshWidth;
							int meshStat = M3DEngine.getMeshStat(req.layerid,
									req.centerlon, req.centerlat);
							if (1 == meshStat
									|| meshStat == 0) {
								float dlon = (req.centerlon - getCenterLon()) / 100;
								float dlat = (req.centerlat - getCenterLat()) / 100;
								req.dist = (float) Math.sqrt(dlon * dlon + dlat
										* dlat);
								reqList.add(req);
								// 如果获取的数量达到30000，返回
								if (reqList.size() >= MAXMESHBUFFERSIZE) {
									isListFull = true;
									break;
								}
							}
						}// for
						lblat = leftBottomLat;
						if (isListFull)
							break;
					}// for
					if (isListFull)
						break;
					// Clearing the cursor makes the next layer start at its corner.
					m_iCurrentLat = 0;
					m_iCurrentLon = 0;
				}// for
				// A scan that ran out without filling marks every layer done, so the following
				// call finds nothing, returns null and restarts from layer 0.
				if (!isListFull)
					m_iCurrentLayer = layeridList.size();
				if (reqList != null && reqList.size() <= 0) {
					reqList = null;
					m_iCurrentLayer = 0;
				}
				return reqList;
			}
			return null;
		}

		@Override
		public void cancelFindMesh() {
			
		}
	}

	/**
	 * Feeds the server page by page until stop is set or the area yields no page, then waits for
	 * the server to go idle and sets both counters to 100.
	 */
	private class OfflineDownloadThread extends Thread {

		@Override
		public void run() {
			// 1.. 判断图层是不是加载进来了，如果没有，等待
			List<Integer> layeridList = mMaper3Server.getLayerIDList();

			// Without a layer list, waits on layerconfMutex until onLayerConfChanged notifies;
			// rechecking inside the lock avoids waiting for a notify that has already happened.
			if (null == layeridList) {
				try {
					synchronized (layerconfMutex) {
						if (mMaper3Server.getLayerIDList() == null)
							layerconfMutex.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			reqList = m_downloadArea.nextMeshList(mMaper3Server);

			// An empty first page marks the download complete immediately.
			if (reqList == null || reqList.size() <= 0) {
				m_iCurrentTotalMeshCount = 100;
				m_iCurrentDownloadMeshCount = 100;
				return;
			}
			int[] req;
			int taskcnt;
			m_iCurrentTotalMeshCount = m_downloadArea.getMeshCnt(mMaper3Server);
			mMaper3Server.onResume();
			while (!stop && reqList != null) {
				while ((!stop)&&(reqList != null) && (reqList.size() > 0)) {
					// While the server queue is full, polls every 500 ms.
					if (!mMaper3Server.isTodoListFull()) {
						if(reqList==null)
							break;
						
						// Blocks of up to 10000 meshes, six ints each; a short final block leaves
						// the rest of the array zero.
						taskcnt = 10000;
						req = new int[taskcnt * 6];

						for (int i = 0; i < taskcnt && reqList != null && reqList.size() > 0; i++) {
							PreloadRequest pre = reqList.remove(0);
							if (pre != null) {
								req[i * 6 + 0] = pre.layerid;
								req[i * 6 + 1] = pre.dlp;
								req[i * 6 + 2] = pre.centerlon;
								req[i * 6 + 3] = pre.centerlat;
								req[i * 6 + 4] = pre.deltalon;
								req[i * 6 + 5] = pre.deltalat;
							}
						}

						mMaper3Server.addRequest(req, false);
					} else {
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// After a page is drained the next one is fetched; null ends the outer loop.
				if (stop) {
					break;
				} else {
					// 请求为空，则再获取一次
					reqList = m_downloadArea.nextMeshList(mMaper3Server);
				}
			}

			// Counters below are set to 100 whether the server drained or the run was stopped.
			while (!stop && !mMaper3Server.isIdle()) {
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			m_iCurrentTotalMeshCount = 100;
			m_iCurrentDownloadMeshCount = 100;
		}

		/**
		 * Sets the shared flag; the thread sees it at its next loop test, after the block in
		 * progress.
		 */
		public void stopDownload() {
			stop = true;
			m_downloadArea.cancelFindMesh();
		}
	}

	OfflineDownloadThread offlineDownloadThread = null;

	/**
	 * Only keeps the context; datadir and the server are resolved when a mode starts.
	 */
	public PreLoader(Context context) {
		mTimeInterval = 15000;
		this.context = context;
	}

	private void clearMsgs() {
		handler.removeMessages(MSG_START);
		handler.removeMessages(MSG_STOP);
		handler.removeMessages(MSG_CHECK);
	}

	/**
	 * Reads the data directory from preferences, defaulting to the app files directory with a
	 * trailing slash, and clears pending messages before posting MSG_START after 5 seconds, so
	 * repeated starts do not stack.
	 */
	public synchronized void start() {
		stop = false;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		datadir = settings
				.getString("maper3datadir", context.getFilesDir()
						.getAbsolutePath()
						+ "/");

		clearMsgs();
		handler.sendEmptyMessageDelayed(MSG_START, 5000);
	}

	public void setTimeInterval(int time) {
		mTimeInterval = time;
	}

	public void setRange(DownloadArea area) {
		m_downloadArea = area;
	}

	public synchronized void startDownloadOfflineMap() {
	}

	/**
	 * Clearing pending messages first keeps a queued start or check from running after MSG_STOP.
	 */
	public synchronized void stop() {
		stop = true;
		clearMsgs();
		handler.sendEmptyMessage(MSG_STOP);
	}

	public synchronized boolean isRunning() {
		return !stop;
	}

	/**
	 * Changes the area in place, so later neighbour distances and rebuilds use the new centre.
	 * Does nothing before setRange.
	 */
	public void setPosition(int lon, int lat) {
		if (m_downloadArea != null) {
			m_downloadArea.setCenterLon(lon);
			m_downloadArea.setCenterLat(lat);
		}
	}

	/** 获取当前下载任务的总共网格数 */
	public long getDownloadTotalMeshCnt() {
		return m_iCurrentTotalMeshCount;
	}

	/** 获取当前已经下载了的网格数 */
	public long getDownloadMeshCnt() {
		return m_iCurrentDownloadMeshCount;
	}

	public int getCurrentDownloadSize() {
		return m_iCurrentDownloadSize;
	}

	private final Object layerconfMutex = new Object();

	@Override
	public void onLayerConfChanged() {
		// Wakes a download thread waiting for the layer list; notify wakes one waiter.
		synchronized (layerconfMutex) {
			layerconfMutex.notify();
		}
		// While preload is running, discards the queued meshes so that the next check rebuilds
		// them for the new layers.
		if (!stop && (offlineDownloadThread == null || !offlineDownloadThread.isAlive())) {
			if (reqList != null) {
				reqList.clear();
				reqList = null;
			}
			lastRequest.clear();
		}
	}

	@Override
	public void onZoomConfChanged() {
		
	}

	@Override
	public void onMapDataChanged() {
		
	}

	@Override
	public void onThemeDataChanged() {
		
	}

	@Override
	public void onDataWillDownload() {
		
	}

	/**
	 * 开始全速下载器
	 * 
	 * @param baseurl
	 */
	public synchronized void startFullSpeedDownload(String baseurl) {

		// Unlike start, sets up the server at once on the caller's thread and clears its task list
		// before launching the thread.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		datadir = settings.getString("maper3datadir", context.getFilesDir()
				.getAbsolutePath() + "/");

		clearMsgs();

		int loadStat = M3DEngine.getLoadStat();
		if (loadStat == 0) {
			M3DEngine.load(datadir);
		}
		mMaper3Server = Maper3Server.getInstance(datadir, context, null, null);
		mMaper3Server.setBaseUrl(baseurl);
		mMaper3Server.setDownloadMode(Maper3Server.DownloadMode.PRELOAD_SPEED);
		mMaper3Server.registerDataObserver(PreLoader.this);
		mMaper3Server.registerDownloadObserver(PreLoader.this);
		mMaper3Server.clearDownloadTask();

		// Stops an earlier download thread and waits with no time limit for it to end before
		// starting another.
		if (offlineDownloadThread != null && offlineDownloadThread.isAlive()) {
			try {
				offlineDownloadThread.stopDownload();
				offlineDownloadThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Reset after the old thread has ended, so its final 100 values are overwritten.
		m_iCurrentTotalMeshCount = 0;
		m_iCurrentDownloadMeshCount = 0;
		m_iCurrentDownloadSize = 0;
		stop = false;
		offlineDownloadThread = new OfflineDownloadThread();
		offlineDownloadThread.start();
	}

	/**
	 * 停止下载
	 */
	public synchronized void stopFullSpeedDownload() {

		stop = true;

		clearMsgs();
		if (offlineDownloadThread != null && offlineDownloadThread.isAlive()) {
			try {
				offlineDownloadThread.stopDownload();
				// Waits at most one second; a thread still running exits later through the flag.
				offlineDownloadThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Unregisters both observers, so progress callbacks stop arriving.
		if (mMaper3Server != null) {
			mMaper3Server.setDownloadMode(Maper3Server.DownloadMode.PERFORMANCE);
			mMaper3Server.clearDownloadTask();
			mMaper3Server.unregisterDataObserver(PreLoader.this);
			mMaper3Server.unregisterDownloadObserver(PreLoader.this);
		}

		if (reqList != null) {
			reqList.clear();
			reqList = null;
		}
		lastRequest.clear();

		// Only the size resets; the mesh counters keep their last values.
		m_iCurrentDownloadSize = 0;
	}

	public enum DownloadShape {
		CIRCLE,
		SQUARE
	}

	/**
	 * Radius is in hundredths of coordinate units, matching isInBoundary.
	 */
	public static DownloadArea createCircleRange(int centerlon, int centerlat,
			int radius) {
		return new CircleArea(centerlon, centerlat, radius);
	}

	/**
	 * dlon and dlat are full widths in coordinate units; the box extends half of each from the
	 * centre.
	 */
	public static DownloadArea createSquareRange(int centerlon, int centerlat,
			int dlon, int dlat) {
		return new SquareArea(centerlon, centerlat, dlon, dlat);
	}

	@Override
	public void onDownloadMesh(int downloadMeshCnt, int downloadsize) {
		// In full-speed mode this callback is the source of mesh progress; MSG_START registers
		// only the data observer, so the preload handler counts at send time instead.
		m_iCurrentDownloadMeshCount += downloadMeshCnt;
		m_iCurrentDownloadSize += downloadsize;
	}

	@Override
	public void onDownloadEvent() {

	}
}
