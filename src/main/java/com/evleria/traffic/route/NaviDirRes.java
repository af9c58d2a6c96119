/*
 * Maps navigation icon codes to Android drawable resource ids. A static block fills two parallel
 * arrays once, and getResID looks up a code in them, falling back to a default icon when the code
 * is not found.
 */
package com.evleria.traffic.route;

import com.evleria.traffic.R;

public class NaviDirRes {

	/**
	 * dirNum must equal the number of entries the static block assigns (26). More entries would
	 * overflow the arrays, and fewer would leave zero codes mapped to resource 0.
	 */
	private static int dirNum = 26;
	private static int[] dirID = new int[dirNum];
	private static int[] resID = new int[dirNum];

	static {
		// i advances once per line, keeping dirID[i] and resID[i] paired as a code and its
		// drawable.
		int i = 0;
		dirID[i] = CommonDefination.VN_ICON_STRAIGHT;resID[i++] = R.drawable.icon1001;		//1
		dirID[i] = CommonDefination.VN_ICON_LEFT;		resID[i++] = R.drawable.icon1002;			//2
		dirID[i] = CommonDefination.VN_ICON_RIGHT;	resID[i++] = R.drawable.icon1003;			//3
		dirID[i] = CommonDefination.VN_ICON_LLEFT;	resID[i++] = R.drawable.icon1004;			//4
		dirID[i] = CommonDefination.VN_ICON_RRIGHT;	resID[i++] = R.drawable.icon1005;			//5
		dirID[i] = CommonDefination.VN_ICON_LEFTBACK;	resID[i++] = R.drawable.icon1006;			//6
		dirID[i] = CommonDefination.VN_ICON_RIGHTBACK;resID[i++] = R.drawable.icon1007;			//7
		dirID[i] = CommonDefination.VN_ICON_TURNOVER;resID[i++] = R.drawable.icon1008;			//8
		dirID[i] = CommonDefination.VN_ICON_ROUTEENTRANCE;resID[i++] = R.drawable.icon1009;	//9
		dirID[i] = CommonDefination.VN_ICON_ROUTEEXIT;	resID[i++] = R.drawable.icon1010;		//10
		dirID[i] = CommonDefination.VN_ICON_ROUTETURNRIGHT;resID[i++] = R.drawable.icon1011;	//11
		dirID[i] = CommonDefination.VN_ICON_LEFTFORK;	resID[i++] = R.drawable.icon1012;		//12
		dirID[i] = CommonDefination.VN_ICON_RIGHTFORK;resID[i++] = R.drawable.icon1013;		//13
		dirID[i] = CommonDefination.VN_ICON_STRAIGHTFORK;resID[i++] = R.drawable.icon1014;	//14
		dirID[i] = CommonDefination.VN_ICON_ROUTETURNLEFT;resID[i++] = R.drawable.icon1015;	//15
		// Codes 22 and 501 to 503 have no CommonDefination constant, so they are registered by
		// their literal values.
		dirID[i] = 22;		resID[i++] = R.drawable.icon1022;			//22
		dirID[i] = CommonDefination.VN_ICON_CAMERA;	resID[i++] = R.drawable.icon1027;			//27
		dirID[i] = CommonDefination.VN_ICON_SPEEDCAMERA;resID[i++] = R.drawable.icon1028;	//28
		dirID[i] = CommonDefination.VN_ICON_LOOP;		resID[i++] = R.drawable.icon1029;			//29
		dirID[i] = CommonDefination.VN_ICON_FEESTATION;resID[i++] = R.drawable.icon1035;		//35
		dirID[i] = CommonDefination.VN_ICON_SERVICE;		resID[i++] = R.drawable.icon1042;		//42
		dirID[i] = CommonDefination.VN_ICON_TUNNE;		resID[i++] = R.drawable.icon1043;			//43
		dirID[i] = CommonDefination.VN_ICON_PARK;			resID[i++] = R.drawable.icon1044;	//44
		dirID[i] = 501;				resID[i++] = R.drawable.icon1501;
		dirID[i] = 502;				resID[i++] = R.drawable.icon1502;
		dirID[i] = 503;				resID[i++] = R.drawable.icon1503;
	}

	// @param nID	方向ID
	// @return res	对应的资源ID
	public static int getResID(int nID){

		// A linear scan returns the first match. Any unknown code, including the start and end
		// icons 101 and 102, falls back to icon1001, the same drawable used for straight ahead.
		for (int i = 0; i < dirID.length; i++){
			if(dirID[i] == nID)return resID[i];
		}
		return R.drawable.icon1001;
	}

}
