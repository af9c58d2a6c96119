/*
 * Contract for a map download region: a centre that can be read and moved, a point-in-boundary
 * test, its area, and mesh-count and mesh-list queries against a Maper3Server, with cancellation.
 */
package com.evleria.maplet.maper3;

import java.util.List;

public interface DownloadArea {
	// 获取下载区的中心点坐标
	public int getCenterLon();
	public int getCenterLat();
	public void setCenterLon(int lon);
	public void setCenterLat(int lat);
	public boolean isInBoundary(int iLon, int iLat);

	public static final int MAXMESHBUFFERSIZE=30000;

	public long getArea();
	public long getMeshCnt(Maper3Server maper3Server);
	@Deprecated
	public List<PreLoader.PreloadRequest> getMeshList(Maper3Server maper3Server);
	public List<PreLoader.PreloadRequest> nextMeshList(Maper3Server maper3Server);
	public void cancelFindMesh();
}
