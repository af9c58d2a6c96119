/*
 * Keeps an ascending ladder of integer zoom values and tracks a current position in it. The ladder
 * comes from zoomconf.xml under the data directory, or is built as a geometric default when that
 * file is missing. The ladder, its count and its top index are static, so constructing an
 * instance, reloading or calling setZoomValArray replaces them for every instance. Each instance
 * has its own index and float value, which change through zoomIn/zoomOut, by index, by value, or
 * by copying. Map modes 2 and 3 use fixed driving bounds instead of the ladder ends in the min/max
 * and can-zoom checks.
 */
package com.evleria.maplet.mapex;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class MapZoomer {	
	/**
	 * Index into m_piZoomVal; m_iZoomVal normally equals the entry there, but setZoomVal can store
	 * a value that lies between entries.
	 */
	private int m_iZoomIndex;
	private float m_iZoomVal;
	private int[] m_piMapGradeZoomIndex;
	private static int[] m_piZoomVal;
	private static int MAXZOOMLEVEL=23;//保存组件最大显示等级
	private static int ZOOMCNT=MAXZOOMLEVEL + 1;//保存组件最大显示等级的数量
	public static int MAXDRVMODEZOOM=511;//驾车模式下最大等级
	public static int MINDRVMODEZOOM=0;//驾车模式下最小等级
	private int m_iMapMode=1;
	private static final int DEFAULT_ZOOM_INDEX = 3;
	private String datadir;
	/**
	 * piMapGradeZoomIndex needs at least four slots and is filled in place. A nonzero zoom is used
	 * as an index without a bounds check, so it must be below the ladder length or the lookup at
	 * the end throws.
	 */
	public MapZoomer(String datadir, int[] piMapGradeZoomIndex, int zoom){//每层的放大系数 
		this.datadir = datadir;
		m_piMapGradeZoomIndex = piMapGradeZoomIndex;
		// 修改地图等级
		String zoomConfPath = datadir+"zoomconf.xml";
		RandomAccessFile rafZoomConf = null;
		ArrayList<Integer> arrZoomVal = new ArrayList<Integer>();
		boolean bOldConf = true;
		try {
			rafZoomConf = new RandomAccessFile(zoomConfPath, "r");
			// 读地图放大层级配置文件
			while (true) {
				// Each line matching index...value contributes its fourth quote-split field; for
				// example, index="2" value="7" splits so that splitItem[3] is "7".
				String strLine = rafZoomConf.readLine();
				if (strLine == null)
					break;
				if (strLine.length() <= 0)
					continue;
				if (false == strLine.matches(".*index.*value.*"))
					continue;
				
				String[] splitItem = strLine.split("\"");
				arrZoomVal.add(new Integer(splitItem[3]));
			}
			                             
			//共有多少级
			ZOOMCNT = arrZoomVal.size();
			MAXZOOMLEVEL = ZOOMCNT-1;
			if (ZOOMCNT > 0) {
				m_piZoomVal = new int[ZOOMCNT];
				for (int i=0; i<ZOOMCNT; i++) {
					m_piZoomVal[i] = arrZoomVal.get(i).intValue();
				}
			}

			// 读地图各等级对应的缩放索引
			rafZoomConf.seek(0);
			while (true) {
				String strLine = rafZoomConf.readLine();
				if (strLine == null)
					break;
				if (strLine.length() <= 0)
					continue;
				if (false == strLine.contains("map-grade-zoom-index"))
					continue;
				
				String[] splitItem = strLine.split("\"");
				m_piMapGradeZoomIndex[0] = new Integer(splitItem[1]);
				m_piMapGradeZoomIndex[1] = new Integer(splitItem[3]);
				m_piMapGradeZoomIndex[2] = new Integer(splitItem[5]);
				m_piMapGradeZoomIndex[3] = new Integer(splitItem[7]);
				bOldConf = false;
				break;
			}

			//配置文件中没有缩放索引时按等级数推算
			if (bOldConf) {
				// With 24 levels this yields 23, 16, 8 and 1.
				m_piMapGradeZoomIndex[0] = ZOOMCNT-1;
				m_piMapGradeZoomIndex[1] = ZOOMCNT*2/3;
				m_piMapGradeZoomIndex[2] = ZOOMCNT/3;
				m_piMapGradeZoomIndex[3] = 1;
			}
		} catch (FileNotFoundException fe) {
			//没有配置文件时使用原来的老的地图级别配置
			int ZoomGradeVal=3;
			int ZoomVal;
			ZOOMCNT=24;
			MAXZOOMLEVEL=23;
			// Each entry is 3/2 of the previous one, truncated: 3, 4, 6, 9, 13 and so on.
			m_piZoomVal=new int[ZOOMCNT];
			m_piZoomVal[0]=ZoomGradeVal;
			for(int i=1;i<ZOOMCNT;i++){
				ZoomVal=(m_piZoomVal[i-1]*3)/2;
				m_piZoomVal[i]=ZoomVal;
			}
			
			m_piMapGradeZoomIndex[0] = 23;
			m_piMapGradeZoomIndex[1] = 18;
			m_piMapGradeZoomIndex[2] = 14;
			m_piMapGradeZoomIndex[3] = 5;
		} catch (EOFException e) {
		} catch (IOException e) {
		} finally {
			if (rafZoomConf != null) {
				try {
					rafZoomConf.close();
				} catch (IOException e) {
				}
			}
		}

		if (zoom == 0) {
			m_iZoomIndex = DEFAULT_ZOOM_INDEX;
		} else {
			m_iZoomIndex = zoom;
		}
		// Requires m_piZoomVal to be non-null by this point.
		m_iZoomVal=m_piZoomVal[m_iZoomIndex];
	}
	
	/**
	 * 设置地图等级数组
	 * @param zva
	 */
	public static void setZoomValArray(int[] zva) {
		// A null array is ignored; otherwise the shared ladder, count and top index change for all
		// instances.
		if (zva != null) {
			m_piZoomVal = zva;
			ZOOMCNT = zva.length;
			MAXZOOMLEVEL = ZOOMCNT-1;
		}
	}
	
	public void copyStat(MapZoomer mz) {
		// Copies only the position; the ladder is already shared, and the map mode is not copied.
		m_iZoomVal=mz.m_iZoomVal;	
		m_iZoomIndex=mz.m_iZoomIndex;		
	}
	
	public boolean zoomIn() {
		// A lower index means a smaller value, so zooming in moves toward entry 0.
		if (m_iZoomIndex<=0)
			return false;
		m_iZoomIndex--;
		m_iZoomVal=m_piZoomVal[m_iZoomIndex];		
		return true;
	}
	
	public boolean zoomOut() {
		if (m_iZoomIndex>=MAXZOOMLEVEL)
			return false;
		m_iZoomIndex++;
		m_iZoomVal=m_piZoomVal[m_iZoomIndex];
		return true;
	}
	
	public int getZoomValForIndex(int zoomindex) {
		if (zoomindex>MAXZOOMLEVEL)
			zoomindex=MAXZOOMLEVEL;
		else if (zoomindex<0)
			zoomindex=0;
		
		return m_piZoomVal[zoomindex];
	}
	
	/**
	 * Clamps into range and reports whether the index actually changed.
	 */
	public boolean setZoomIndex(int zoomindex) {//0..MAXZOOMLEVEL
		if (zoomindex>MAXZOOMLEVEL)
			zoomindex=MAXZOOMLEVEL;
		else if (zoomindex<0)
			zoomindex=0;
		
		if (zoomindex==m_iZoomIndex) {
			return false;
		} else {
			m_iZoomIndex=zoomindex;
			m_iZoomVal=m_piZoomVal[m_iZoomIndex];
			return true;
		}
	}
	
	public boolean setZoomVal(float zoom) {
		// Values outside the ladder are rejected. Otherwise it picks the nearest entry, with ties
		// going to the lower one. With 3, 4, 6, 9, a value of 5 gives dz1 = dz2 = 1, so the index
		// is 1, while 5.5 gives index 2. The raw value is kept.
		if (zoom<m_piZoomVal[0] || zoom>m_piZoomVal[m_piZoomVal.length-1])
			return false;
		
		int zoomindex=0;
		for(int i=0;i<m_piZoomVal.length;i++) {
			if (zoom<=m_piZoomVal[i]) {
				if (i==0) zoomindex=i;
				else {
					float dz1=zoom-m_piZoomVal[i-1];
					float dz2=m_piZoomVal[i]-zoom;
					if (dz1>dz2) zoomindex=i;
					else zoomindex=i-1;
				}
				break;
			}
			
		}
		
		if (zoomindex<0) zoomindex=0;
		if (zoomindex>m_piZoomVal.length) zoomindex=m_piZoomVal.length-1;
		
		m_iZoomIndex=zoomindex;
		m_iZoomVal=zoom;
		
		// Snaps to the end entries. At the bottom, a value within 0.05 above the first entry snaps
		// to it. At the top, the tolerance is 1/32 of the top entry; for a top entry of 100,
		// 100>>5 is 3, so values from 97 up snap to 100.
		if (m_iZoomIndex==0) {
			if (m_iZoomVal-m_piZoomVal[0]<=0.05) {
				m_iZoomVal=m_piZoomVal[0];
			}
		} else if ((m_piZoomVal.length-1)==m_iZoomIndex) {
			if (m_piZoomVal[m_piZoomVal.length-1]-m_iZoomVal<=(m_piZoomVal[m_piZoomVal.length-1]>>5)) {
				m_iZoomVal=m_piZoomVal[m_piZoomVal.length-1];
			}
		}
		
		return true;		
	}
	
	public int getZoomIndex() {
		return m_iZoomIndex;
	}
	
	public float getZoomVal() {
		return m_iZoomVal;
	}
	
	public float getOutZoomVal() {//放大之后的等级
		// Returns the next higher entry. At the top index it returns the top entry if the value is
		// still below it, otherwise -1.
		if (m_iZoomIndex<m_piZoomVal.length-1){
			return m_piZoomVal[m_iZoomIndex+1];
		} else if (m_iZoomVal<m_piZoomVal[m_piZoomVal.length-1]) {
			return m_piZoomVal[m_piZoomVal.length-1];
		} else {
			return -1;
		}
	}

	public float getInZoomVal() {//缩小之后的等级
		// Mirror of getOutZoomVal: returns the next lower entry, the bottom entry, or -1.
		if (m_iZoomIndex>0){
			return m_piZoomVal[m_iZoomIndex-1];
		} else if (m_iZoomVal>m_piZoomVal[0]) {
			return m_piZoomVal[0];
		} else {
			return -1.0f;
		}
	}
	
	int getMaxZoom() {
		  //3维带有驾车模式
		if ((2 == m_iMapMode) || (3 == m_iMapMode))
		  {
		    return MAXDRVMODEZOOM;
		  }
		 
		  return m_piZoomVal[m_piZoomVal.length -1 ];
	}

	int getMinZoom() { 
		  //3维带有驾车模式
		if ((2 == m_iMapMode) || (3 == m_iMapMode))
		  {
		     return  MINDRVMODEZOOM;
		  }
		 
		  return  m_piZoomVal[0]; 
	}

	public int getZoomCnt() {
		return ZOOMCNT;
	}
	
	public boolean canZoomIn() {
		//驾车模式需要根据当前最大放大等级来确定
		if ((2 == m_iMapMode) || (3 == m_iMapMode)){
			return m_iZoomVal > MINDRVMODEZOOM;
		}else{
			return m_iZoomVal > m_piZoomVal[0];
		}
	}
	
	public boolean canZoomOut() {
		//驾车模式需要根据当前最大放大等级来确定
		if ((2 == m_iMapMode) || (3 == m_iMapMode)){
			return m_iZoomVal < MAXDRVMODEZOOM;//不能放大的话，就是已经放到最大中模式的等级
		}else{
			return m_iZoomVal < m_piZoomVal[m_piZoomVal.length-1];		
		}
	}

	public void setMapMode(int mapmode){
		m_iMapMode=mapmode;
	}
	
	/**
	 * 直接更改地图层级配置文件zoomconf.xml需要重新读取
	 * 
	 */
	public void reloadZoomConf(){
		// 修改地图等级
		String zoomConfPath = datadir+"zoomconf.xml";
		RandomAccessFile rafZoomConf = null;
		ArrayList<Integer> arrZoomVal = new ArrayList<Integer>();
		boolean bOldConf = true;
		try {
			// Repeats the constructor's parsing into the shared statics and the grade array passed
			// at construction. The instance's current index and value are not reset.
			rafZoomConf = new RandomAccessFile(zoomConfPath, "r");
			// 读地图放大层级配置文件
			while (true) {
				String strLine = rafZoomConf.readLine();
				if (strLine == null)
					break;
				if (strLine.length() <= 0)
					continue;
				if (false == strLine.matches(".*index.*value.*"))
					continue;
				
				String[] splitItem = strLine.split("\"");
				arrZoomVal.add(new Integer(splitItem[3]));
			}
			                             
			//共有多少级
			ZOOMCNT = arrZoomVal.size();
			MAXZOOMLEVEL = ZOOMCNT-1;
			if (ZOOMCNT > 0) {
				m_piZoomVal = new int[ZOOMCNT];
				for (int i=0; i<ZOOMCNT; i++) {
					m_piZoomVal[i] = arrZoomVal.get(i).intValue();
				}
			}

			// 读地图各等级对应的缩放索引
			rafZoomConf.seek(0);
			while (true) {
				String strLine = rafZoomConf.readLine();
				if (strLine == null)
					break;
				if (strLine.length() <= 0)
					continue;
				if (false == strLine.contains("map-grade-zoom-index"))
					continue;
				
				String[] splitItem = strLine.split("\"");
				m_piMapGradeZoomIndex[0] = new Integer(splitItem[1]);
				m_piMapGradeZoomIndex[1] = new Integer(splitItem[3]);
				m_piMapGradeZoomIndex[2] = new Integer(splitItem[5]);
				m_piMapGradeZoomIndex[3] = new Integer(splitItem[7]);
				bOldConf = false;
				break;
			}

			//配置文件中没有缩放索引时按等级数推算
			if (bOldConf) {
				m_piMapGradeZoomIndex[0] = ZOOMCNT-1;
				m_piMapGradeZoomIndex[1] = ZOOMCNT*2/3;
				m_piMapGradeZoomIndex[2] = ZOOMCNT/3;
				m_piMapGradeZoomIndex[3] = 1;
			}
		} catch (FileNotFoundException fe) {
			//没有配置文件时使用原来的老的地图级别配置
			int ZoomGradeVal=3;
			int ZoomVal;
			ZOOMCNT=24;
			MAXZOOMLEVEL=23;
			m_piZoomVal=new int[ZOOMCNT];
			m_piZoomVal[0]=ZoomGradeVal;
			for(int i=1;i<ZOOMCNT;i++){
				ZoomVal=(m_piZoomVal[i-1]*3)/2;
				m_piZoomVal[i]=ZoomVal;
			}
			
			m_piMapGradeZoomIndex[0] = 23;
			m_piMapGradeZoomIndex[1] = 18;
			m_piMapGradeZoomIndex[2] = 14;
			m_piMapGradeZoomIndex[3] = 5;
		} catch (EOFException e) {
		} catch (IOException e) {
		} finally {
			if (rafZoomConf != null) {
				try {
					rafZoomConf.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
