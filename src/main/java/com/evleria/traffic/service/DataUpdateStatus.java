package com.evleria.traffic.service;

/**
 * Records why data was refreshed and which routes exist. The fields are plain flags with no
 * validation.
 */
public class DataUpdateStatus {
	//刷新时间
	public static final int UPDATE_NODATA = 0x0001;	// 无数据更新
	public static final int UPDATE_TIME = 0x0002;	// 定时更新
	public static final int UPDATE_SPACE = 0x0003;	// 走动更新
	public static final int UPDATE_SHAKE = 0x0004;	// 晃动更新
	
	/**
	 * Holds one of the UPDATE_* codes and starts as UPDATE_NODATA. setUpdateReason stores any int
	 * without a range check.
	 */
	private int updateReason = UPDATE_NODATA;	// 更新原因
	
	private boolean standardRoute;
	private boolean recommendRoute;
	
	// 刷新路线颜色
	private boolean updateRouteColor;
	
	/**
	 * 更新原因
	 * @return
	 */
	public int getUpdateReason() {
		return updateReason;
	}
	
	/**
	 * 更新原因
	 * @param updateReason
	 */
	public void setUpdateReason(int updateReason) {
		
		this.updateReason = updateReason;
	}
	
	/**
	 * 标准路线是否存在
	 * @return
	 */
	public boolean hasStandardRoute() {
		return standardRoute;
	}
	
	/**
	 * 标准路线是否存在
	 * @param standardRoute
	 */
	public void setStandardRoute(boolean standardRoute) {
		this.standardRoute = standardRoute;
	}
	
	/**
	 * 推荐路线是否存在
	 * @return
	 */
	public boolean hasRecommendRoute() {
		return recommendRoute;
	}
	
	/**
	 * 推荐路线是否存在
	 * @param recommendRoute
	 */
	public void setRecommendRoute(boolean recommendRoute) {
		this.recommendRoute = recommendRoute;
	}
	
	/**
	 * 重绘路线颜色
	 * @return
	 */
	public boolean isUpdateRouteColor() {
		return updateRouteColor;
	}
	
	/**
	 * 重绘路线颜色
	 * @param updateRouteColor
	 */
	public void setUpdateRouteColor(boolean updateRouteColor) {
		this.updateRouteColor = updateRouteColor;
	}
}
