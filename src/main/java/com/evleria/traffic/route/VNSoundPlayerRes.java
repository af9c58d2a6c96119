/*
 * Maps numeric prompt IDs to Chinese voice-navigation phrases, such as distances, turn and lane
 * instructions, roundabout exits, road-feature warnings and speed limits. A static initializer
 * fills two parallel fixed-size arrays once, when the class is loaded, and getResString then scans
 * them to find a phrase. The class keeps no other state, and nothing changes the tables after
 * loading, so callers only read them.
 */
package com.evleria.traffic.route;

public class VNSoundPlayerRes {
	
	/**
	 * Holds the stored IDs; slot i pairs with resStr[i]. Slots past the last filled entry keep
	 * Java's default of 0. The IDs are not sorted, so lookups must scan rather than search by
	 * halves.
	 */
	private static int[] resID = new int[256];
	/**
	 * Holds the phrase for the ID in the same slot; unfilled slots stay null.
	 */
	private static String[] resStr = new String[256];
	
	/**
	 * Returns the phrase for nID, or null if it has none. For example, 45 becomes 1045 and gives
	 * "向左转" (turn left), while 3 becomes 1003, which is absent, so the result is null.
	 */
	static public String getResString(int nID)
	{
		// 表中存储的ID比nID大1000
		int id = nID + 1000;
		// Starts as null so that a call which finds no match returns null.
		String str = null;		
		// Scans all 256 slots, filled or not, so a lookup costs the same whatever its result.
		for (int i=0; i<resID.length; i++){
			// The first match wins; if an ID were ever entered twice, the later entry could never
			// be returned. An input of -1000 becomes 0 and matches the first empty slot, which
			// still gives null.
			if (resID[i] == id){
				str = resStr[i];
				// Stops at the first hit, since any later slot holding the same ID could not be
				// returned anyway.
				break;
			}
		}		
		return str;
	}
	
	static{	
		// Counts the filled slots; each entry writes at idx and then advances it. If more than 256
		// entries were added, loading the class would fail with an ArrayIndexOutOfBoundsException.
		int idx = 0;
		resID[idx] = 1001;
		resStr[idx] = "大约一公里";		
		idx++;
		resID[idx] = 1002;
		resStr[idx] = "大约两公里";		
		idx++;

		// IDs do not run without gaps (1003 and 1007, for example, are absent), so callers must
		// handle a null result.
		resID[idx] = 1004;
		resStr[idx] = "大约一百米";		
		idx++;
		resID[idx] = 1005;
		resStr[idx] = "三百米";		
		idx++;
		resID[idx] = 1006;
		resStr[idx] = "四百米";		
		idx++;
		resID[idx] = 1008;
		resStr[idx] = "六百米";		
		idx++;
		resID[idx] = 1009;
		resStr[idx] = "七百米";		
		idx++;
		resID[idx] = 1010;
		resStr[idx] = "九百米";		
		idx++;
		
		resID[idx] = 1014;
		resStr[idx] = "到达目的地";		
		idx++;

		resID[idx] = 1016;
		resStr[idx] = "进入道路入口";		
		idx++;
		resID[idx] = 1017;
		resStr[idx] = "进入道路出口";		
		idx++;		
		resID[idx] = 1020;
		resStr[idx] = "然后";		
		idx++;

		resID[idx] = 1036;
		resStr[idx] = "感谢使用星途导航服务";		
		idx++;

		
		resID[idx] = 1038;
		resStr[idx] = "重新导航";		
		idx++;
		resID[idx] = 1039;
		resStr[idx] = "环岛";		
		idx++;
		resID[idx] = 1040;
		resStr[idx] = "返回正确路线";		
		idx++;		
		resID[idx] = 1041;
		resStr[idx] = "偏离路线";		
		idx++;
		resID[idx] = 1042;
		resStr[idx] = "前方";		
		idx++;
		resID[idx] = 1043;
		resStr[idx] = "开始语音导航";		
		idx++;
		resID[idx] = 1044;
		resStr[idx] = "保持直行";		
		idx++;
		resID[idx] = 1045;
		resStr[idx] = "向左转";		
		idx++;
		resID[idx] = 1046;
		resStr[idx] = "向右转";		
		idx++;
		resID[idx] = 1047;
		resStr[idx] = "向左前方转";		
		idx++;
		resID[idx] = 1048;
		resStr[idx] = "向右前方转";		
		idx++;
		resID[idx] = 1049;
		resStr[idx] = "向左后方转";		
		idx++;
		resID[idx] = 1050;
		resStr[idx] = "向右后方转";		
        idx++;

		resID[idx] = 1051;
		resStr[idx] = "调头";		
		idx++;
		
		resID[idx] = 1053;
		resStr[idx] = "靠右行驶";		
		idx++;
		resID[idx] = 1054;
		resStr[idx] = "靠左行驶";		
		idx++;
		

		// Further "about N metres" distances use IDs in this range rather than next to the
		// 1001–1010 group.
		resID[idx] = 1055;
		resStr[idx] = "大约两百米";		
		idx++;
		resID[idx] = 1057;
		resStr[idx] = "大约五百米";		
		idx++;
		resID[idx] = 1059;
		resStr[idx] = "大约八百米";		
		idx++;

		resID[idx] = 1061;
		resStr[idx] = "红绿灯路口";		
		idx++;
		resID[idx] = 1062;
		resStr[idx] = "加油站就在附近";		
		idx++;
		resID[idx] = 1063;
		resStr[idx] = "注意摄像头";		
		idx++;
		resID[idx] = 1064;
		resStr[idx] = "收费站就在附近请注意减速";		
		idx++;

		
		resID[idx] = 1068;
		resStr[idx] = "立交桥";		
		idx++;
		resID[idx] = 1069;
		resStr[idx] = "进入环岛";		
		idx++;
		resID[idx] = 1070;
		// Numbered roundabout exits run in order: exit n uses ID 1069 + n, so the third exit is
		// 1072.
		resStr[idx] = "第一出口驶出";		
		idx++;
		resID[idx] = 1071;
		resStr[idx] = "第二出口驶出";		
		idx++;
		resID[idx] = 1072;
		resStr[idx] = "第三出口驶出";		
		idx++;
		resID[idx] = 1073;
		resStr[idx] = "第四出口驶出";		
		idx++;
		resID[idx] = 1074;
		resStr[idx] = "第五出口驶出";		
		idx++;
		resID[idx] = 1075;
		resStr[idx] = "第六出口驶出";		
		idx++;

		resID[idx] = 1077;
		resStr[idx] = "进入";		
		idx++;

		resID[idx] = 1079;
		resStr[idx] = "盘桥行驶";		
		idx++;
		resID[idx] = 1080;
		resStr[idx] = "请及时并线";		
		idx++;
		resID[idx] = 1081;
		resStr[idx] = "继续行驶在";		
		idx++;
		resID[idx] = 1082;
		resStr[idx] = "本路线途经";		
		idx++;		

		resID[idx] = 1091;
		resStr[idx] = "目的地附近减速慢行";		
		idx++;
		resID[idx] = 1093;
		resStr[idx] = "保持行驶在当前道路";		
		idx++;		
		
		resID[idx] = 1101;
		resStr[idx] = "网络繁忙启动简单模式";		
		idx++;

		resID[idx] = 1111;
		resStr[idx] = "您有新短消息请注意查收";		
		idx++;

		resID[idx] = 1200;
		resStr[idx] = "进入主路";		
		idx++;		
		resID[idx] = 1201;
		resStr[idx] = "进入出口";		
		idx++;		
		resID[idx] = 1202;
		resStr[idx] = "进入右侧岔路";		
		idx++;		
		resID[idx] = 1203;
		resStr[idx] = "进入左侧岔路";		
		idx++;
		resID[idx] = 1204;
		resStr[idx] = "岔路直行";		
		idx++;
		
		
		resID[idx] = 1208;
		resStr[idx] = "在下次提示前,保持行驶在当前道路";		
		idx++;
		resID[idx] = 1209;
		resStr[idx] = "驶往";		
		idx++;
		resID[idx] = 1210;
		resStr[idx] = "方向";		
		idx++;
		resID[idx] = 1211;
		resStr[idx] = "经过服务区";		
		idx++;
		resID[idx] = 1212;
		resStr[idx] = "经过停车区";		
		idx++;

		resID[idx] = 1231;
		resStr[idx] = "路口";		
		idx++;

		// These roundabout phrases give the exit by direction rather than by number, as the
		// 1070–1075 group does.
		resID[idx] = 1241;
		resStr[idx] = "环岛直行";		
		idx++;
		resID[idx] = 1242;
		resStr[idx] = "环岛左侧出口驶出";		
		idx++;
		resID[idx] = 1243;
		resStr[idx] = "环岛右侧出口驶出";		
		idx++;
		resID[idx] = 1244;
		resStr[idx] = "环岛左后方出口驶出";		
		idx++;
		resID[idx] = 1245;
		resStr[idx] = "环岛右后方出口驶出";		
		idx++;
		resID[idx] = 1246;
		resStr[idx] = "环岛左前方出口驶出";		
		idx++;
		resID[idx] = 1247;
		resStr[idx] = "环岛右前方出口驶出";		
		idx++;
		resID[idx] = 1248;
		resStr[idx] = "环岛调头";		
		idx++;
		
		resID[idx] = 1249;
		resStr[idx] = "隧道行驶注意安全";		
		idx++;
		resID[idx] = 1250;
		resStr[idx] = "进入左转车道";		
		idx++;
		resID[idx] = 1251;
		resStr[idx] = "进入右转车道";		
		idx++;
		resID[idx] = 1252;
		resStr[idx] = "下一路段";		
		idx++;
				
		resID[idx] = 1262;
		resStr[idx] = "三公里";		
		idx++;
		resID[idx] = 1263;
		resStr[idx] = "四公里";		
		idx++;
		resID[idx] = 1264;
		resStr[idx] = "五公里";		
		idx++;
		resID[idx] = 1265;
		resStr[idx] = "大约五十米";		
		idx++;

		resID[idx] = 1289;
		resStr[idx] = "本路线共计约";		
		idx++;		
		

		resID[idx] = 1301;
		resStr[idx] = "当前超速请小心驾驶";		
		idx++;
		resID[idx] = 1302;
		resStr[idx] = "电量过低请及时充电";		
		idx++;
		resID[idx] = 1306;
		resStr[idx] = "需要轮渡请注意";		
		idx++;
		resID[idx] = 1307;
		resStr[idx] = "轮渡过程中,建议您关闭导航以节省手机电量";		
		idx++;
		resID[idx] = 1308;
		resStr[idx] = "前方合适位置调头";		
		idx++;
		resID[idx] = 1309;
		resStr[idx] = "请选择正确车道";		
		idx++;
		resID[idx] = 1310;
		resStr[idx] = "长途旅行中,请您不要疲劳驾驶,祝您一路平安";		
		idx++;

		resID[idx] = 1315;
		resStr[idx] = "测速区";		
		idx++;
	
		// This ID is entered out of numeric order, before 1316, which a lookup by sorted search
		// would miss.
		resID[idx] = 1501;
		resStr[idx] = "无限速值";		
		idx++;
		
		// For a limit of L km/h in steps of ten from 20 to 150, the ID is 1314 + L/10. For
		// example, 60 gives 1320.
		resID[idx] = 1316;
		resStr[idx] = "限速20公里";		
		idx++;
		resID[idx] = 1317;
		resStr[idx] = "限速30公里";		
		idx++;
		resID[idx] = 1318;
		resStr[idx] = "限速40公里";		
		idx++;
		resID[idx] = 1319;
		resStr[idx] = "限速50公里";		
		idx++;
		resID[idx] = 1320;
		resStr[idx] = "限速60公里";		
		idx++;
		resID[idx] = 1321;
		resStr[idx] = "限速70公里";		
		idx++;
		resID[idx] = 1322;
		resStr[idx] = "限速80公里";		
		idx++;
		resID[idx] = 1323;
		resStr[idx] = "限速90公里";		
		idx++;
		resID[idx] = 1324;
		resStr[idx] = "限速100公里";		
		idx++;
		resID[idx] = 1325;
		resStr[idx] = "限速110公里";		
		idx++;
		resID[idx] = 1326;
		resStr[idx] = "限速120公里";		
		idx++;
		resID[idx] = 1327;
		resStr[idx] = "限速130公里";		
		idx++;
		resID[idx] = 1328;
		resStr[idx] = "限速140公里";		
		idx++;
		resID[idx] = 1329;
		resStr[idx] = "限速150公里";		
		idx++;
		
		// The closing entries cover road parts and lane positions; the table ends here with idx
		// well under the 256 capacity.
		resID[idx] = 1362;
		resStr[idx] = "入口";		
		idx++;		

		resID[idx] = 1363;
		resStr[idx] = "到达途经点";		
		idx++;		
		resID[idx] = 1364;
		resStr[idx] = "辅路";		
		idx++;		
		resID[idx] = 1365;
		resStr[idx] = "主路";		
		idx++;		
		resID[idx] = 1366;
		resStr[idx] = "在左侧车道行驶";		
		idx++;		
		resID[idx] = 1367;
		resStr[idx] = "在右侧车道行驶";		
		idx++;		

		
	}
}
