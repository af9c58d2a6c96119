/*
 * Shared constants for route guidance: navigation status flags, results of binding a position to
 * the route, distance and count thresholds for voice prompts and re-planning, icon codes, road
 * types and destination search results. NaviDirRes maps the icon codes to drawables.
 */
package com.evleria.traffic.route;

public class CommonDefination {

	public final static int MAPDATAFACTOR = 3600000;

	/**
	 * Apart from IDLE, each status value is a distinct single bit, so states can be combined with
	 * bitwise OR and tested with AND; 0x40 is the highest bit that still fits in a positive byte.
	 */
	public final static byte VN_STATUS_IDLE = 0;
	public final static byte VN_STATUS_START = 1;
	public final static byte VN_STATUS_DOWNLOADING = 2;// 正在下载数据
	public final static byte VN_STATUS_GETDATA = 4;// 已经收到服务器发回的数据
	public final static byte VN_STATUS_GETRNAME = 8;// 已经发送了转向名字
	public final static byte VN_STATUS_GETVOICEDATA = 0x10;// 已经下载了语音数据
	public final static byte VN_STATUS_RENAVI = 0x20;// 重新规划路径
	public final static byte VN_STATUS_ROUTEOUT = 0x40; // 车辆离开路线

	// 正常
	public final static int MAP_VN_BIND_NO = 0;

    /**
     * The bind results are plain codes, not bit flags: FAILED 32 and FAILED_OFFROUTE 33 share
     * bits. OFFROUTE is 256, which is why these constants are int rather than byte.
     */
    public final static int MAP_VN_BIND_SUCCESS = 16; //绑定到路段上
    public final static int MAP_VN_BIND_FORWARD = 18;

    public final static int MAP_VN_BIND_SAME = 17;  //存在
    public final static int MAP_VN_BIND_NEWROAD = 20; //绑定到新路段
    public final static int MAP_VN_BIND_END = 24; //转向终点
    public final static int MAP_VN_BIND_INVALID = 25;
    public final static int MAP_VN_BIND_NEAR_END = 26; //临近转向终点
    public final static int MAP_VN_BIND_BACKWARD = 27;
    public final static int MAP_VN_BIND_PATHPOINT = 28; //引导点
    public final static int MAP_VN_BIND_FAILED = 32;
	public final static int MAP_VN_BIND_FAILED_OFFROUTE = 33;
	public final static int MAP_VN_BIND_RENAVI = 34;
	public final static int MAP_VN_BIND_OFFROUTE = 256;

	public final static byte VN_ROAD_DIRECTION_1 = 1;
	public final static byte VN_ROAD_DIRECTION_2 = 2;
	public final static byte VN_ROAD_DIRECTION_3 = 3;
	public final static byte VN_ROAD_DIRECTION_4 = 4;

	// 语音播报的时间距离
	public final static int MAP_VOICE_ALLSTRAIGHT_DIS = 2500; //直行语音限制距离
	/**
	 * No unit appears here, so these thresholds only make sense against distances computed the
	 * same way as the caller's, such as GisToolSet.GetLonLatDist.
	 */
	public final static int MAP_VN_DIS_TAKEAREST = 10000;
	public final static int MAP_VN_END_DIS = 50; //距离转向点一段距离时播出到达目的地的消息
	public final static int MAP_VN_BIND_DIS = 80; //转向点在此距离内播出转向消息
	public final static int MAP_VN_BIND_DISMIN = 16;
	public final static int MAP_VN_BIND_END_DIS = 50;
	public final static int MAP_VN_BIND_END_RNUM = 3;
	public final static int MAP_VN_BIND_NEAREND_DIS = 100;
	public final static int MAP_VN_RENAVI_DIS = 150;
	/**
	 * Re-planning uses a wider threshold when the position has no bind (500) than when it is bound
	 * (150).
	 */
	public final static int MAP_VN_RENAVI_DIS_NOBIND = 500;
	/**
	 * These are failure counts, not distances: RENAVI_BINDFAIL_NUM is 2 and OUTROAD_BINDFAIL_NUM
	 * is 1.
	 */
	public final static int RENAVI_BINDFAIL_NUM = 2;
	public final static int OUTROAD_BINDFAIL_NUM = 1;
	public final static int MIN_DIS_SE = 50;
	// -----------------小图标--------------
	public final static int VN_ICON_START = 101;
	public final static int VN_ICON_END = 102;
	public final static int VN_ICON_PATHPOINT = 103;
	public final static int VN_ICON_ROUTEEXIT = 10;
	public final static int VN_ICON_ROUTEENTRANCE = 9;
	public final static int VN_ICON_SERVICE = 42;	// 服务区
	public final static int VN_ICON_PARK = 44;	// 停车场
	public final static int VN_ICON_TUNNE = 43;	// 隧道
	// 路口icon
	public final static int VN_ICON_STRAIGHT = 1;// 直行
	public final static int VN_ICON_LEFT = 2;	// 左转
	public final static int VN_ICON_RIGHT = 3;	// 右转
	public final static int VN_ICON_LLEFT = 4;//小左转
	public final static int VN_ICON_RRIGHT = 5;//小右转
	public final static int VN_ICON_LEFTBACK = 6;//左后转
	public final static int VN_ICON_RIGHTBACK = 7;//右后转
	public final static int VN_ICON_TURNOVER = 8;//掉头
	public final static int VN_ICON_ROUTETURNRIGHT = 11;
	public final static int VN_ICON_ROUTETURNLEFT = 15;
	public final static int VN_ICON_LEFTFORK = 12; //左岔
	public final static int VN_ICON_RIGHTFORK = 13; //右岔
	public final static int VN_ICON_STRAIGHTFORK = 14; //直岔
	public final static int VN_ICON_LOOP = 29; //环岛
	public final static int VN_ICON_CAMERA = 27; //摄像头
	public final static int VN_ICON_SPEEDCAMERA = 28; //超速摄像头
	public final static int VN_ICON_FEESTATION = 35;//收费站
	/**
	 * Evaluates to 60000.
	 */
	public final static int MAX_CONDITION_CONSIDER_DIS = 1000 *60;

	public final static int POINT_CAMERA_PROP = 22270;					// 摄像头类型标识
	public final static int MAP_INTERSECT_DISTANCE = 200;
	public final static int MAP_GPSPOINT_KEEP_NUM = 5;

	// 长语音的最大长度 轮播
	public static final	int MAXVOICELENGTH				= 16;
	public static final	int MAXHEADVOICELENGTH				= 10;

	/* 路段类型的标识 */
	public final static byte CONNECTION_ROAD = 0;				/* 连接路 */
	public final static byte GENERAL_ROAD = 1;				/* 普通道路 */
	public final static byte HIGHSPEED_ROAD = 2;				/* 高速公路 */
	public final static byte IN_OUT_ROAD = 3;				/* 出入口匝道 */
	public final static byte CONNECTION_RING_ROAD = 4;		/* 环形路 */
	public final static byte ANNULAR_ROAD = 5;				/* 环岛路 */
	public final static byte TUNNEL_ROAD = 6;					/* 隧道路 */
	public final static byte SIDE_ROAD = 7;					/* 辅路 */

	//////// 以下为目的地查找

	// 查找结果状态
	public final static byte FINDRES_TO_BE_CONTINUE = 1;	// 未查找完
	public final static byte FINDRES_FOUND_EXACT = 2;		// 查找完，找到唯一结果
	public final static byte FINDRES_FOUND_FUZZY = 3;		// 查找完，找到结果不唯一，需要进一步操作
	public final static byte FINDRES_NOT_FOUND = 4;			// 查找完，未找到相关结果

	/**
	 * This approximation is shorter than Math.PI, which GisToolSet.getAngleToNorth uses instead.
	 */
	public static final double PI = 3.1415926;

}
