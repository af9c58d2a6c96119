/*
 * Converts a province list into the binary province.dat layout and reads that layout back. main
 * runs only testParseProvince, which takes the list from ProvinceParser and passes it to
 * writeFile. loadProvinceData is the matching reader, and testLoad calls it. writeFile and
 * loadProvinceData must agree field by field and in the same order, so any change to one needs the
 * same change in the other. getRegion parses MIF polygon text into scaled integer coordinates, and
 * testpat runs a quoted-field regex over a sample CSV line.
 */
package com.evleria.traffic.mapDataDownload;

import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.MapRegion;
import com.evleria.traffic.route.CommonDefination;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {

	// 省份数据文件路径
	private final static String outFileName = "/Users/user/Desktop/province.dat";

	public static void main(String[] args) {
		testParseProvince();
	}

	private static void testLoad(){
		List<ProvinceInfo> list = loadProvinceData(outFileName);
		for(ProvinceInfo p : list){
		}
	}

	private static void testParseProvince(){
		// ProvinceParser is built with a null argument, and whatever getProvinceList2 returns goes
		// straight to writeFile, replacing the earlier contents of outFileName.
		ProvinceParser parser = new ProvinceParser(null);
		List<ProvinceInfo> res = parser.getProvinceList2();
		for(ProvinceInfo p : res){
		}
		writeFile(res);
	}

	/**
	 * Record layout, which loadProvinceData and the app's ProvinceParser read back in the same
	 * order: int version, int area code, four strings each as a one-byte length then UTF-8 bytes,
	 * int center x, int center y, int data size, one byte region count, then per region an int
	 * point count followed by that many x,y int pairs.
	 */
	private static void writeFile(List<ProvinceInfo> list){
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(outFileName, "rw");
			// Truncates an existing file. Without this, a new list shorter than the old one would
			// leave stale records after it, and loadProvinceData would read them as real
			// provinces.
			raf.setLength(0);
			// Version and area code are stored as ints, so each must be a decimal string in int
			// range. Otherwise Integer.parseInt throws NumberFormatException, which neither catch
			// handles, and the exception leaves writeFile after finally closes the file.
			for(ProvinceInfo info : list){
				//版本
				raf.writeInt(Integer.parseInt(info.getVersion()));
				//区划码
				raf.writeInt(Integer.parseInt(info.getAreacode()));
				//名字
				byte[] bytes = info.getName().getBytes("UTF-8");
				// The prefix is the UTF-8 byte count, not the character count; for example, a
				// three-character Chinese name takes 9 bytes. loadProvinceData reads the prefix
				// back as an unsigned value from 0 to 255.
				raf.writeByte(bytes.length);
				raf.write(bytes);
				//别名
				bytes = info.getAlias().getBytes("UTF-8");
				raf.writeByte(bytes.length);
				raf.write(bytes);
				//拼音
				bytes = info.getPinyin().getBytes("UTF-8");
				raf.writeByte(bytes.length);
				raf.write(bytes);
				//拼音缩写
				bytes = info.getPy().getBytes("UTF-8");
				raf.writeByte(bytes.length);
				raf.write(bytes);
				//中心坐标x
				raf.writeInt(info.getCenterX());
				//中心坐标y
				raf.writeInt(info.getCenterY());
				//数据大小
				raf.writeInt(info.getDatasize());
				//区域个数
				int areaCnt = info.getData().size();
				// The region count is also stored as a single byte, while each region's point
				// count below is a full int.
				raf.writeByte(areaCnt);
				for(int i=0; i<areaCnt; ++i){
					MapRegion region = info.getData().get(i);
					raf.writeInt(region.m_pLonLatx.length);
					// The loop is bounded by m_pLonLatx's length and writes x and y interleaved
					// per point, so m_pLonLaty must be at least as long.
					for(int j=0; j<region.m_pLonLatx.length; ++j){
						raf.writeInt(region.m_pLonLatx[j]);
						raf.writeInt(region.m_pLonLaty[j]);
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(raf != null){
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 加载省份数据
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 省份列表
	 */
	private static List<ProvinceInfo> loadProvinceData(String filePath) {
		RandomAccessFile raf = null;
		List<ProvinceInfo> res = new ArrayList<ProvinceInfo>();
		try {
			// Mode rw creates an empty file when none exists. The first readInt then throws
			// EOFException and an empty list is returned.
			raf = new RandomAccessFile(filePath, "rw");
			// 读一个int
			int ver = raf.readInt();
			// Reading continues until readInt runs past the end of the file. The EOFException is
			// caught below, and every record completed before it stays in res.
			while (ver != -1) {
				ProvinceInfo info = new ProvinceInfo();
				info.setVersion(String.valueOf(ver));
				info.setAreacode(String.valueOf(raf.readInt()));
				// read returns the next byte as 0 to 255, which undoes the one-byte length prefix
				// written by writeFile.
				int len = raf.read();
				byte[] temp = new byte[len];
				raf.read(temp);
				String name = new String(temp, "UTF-8");
				info.setName(name);
				len = raf.read();
				temp = new byte[len];
				raf.read(temp);
				String alias = new String(temp, "UTF-8");
				info.setAlias(alias);
				len = raf.read();
				temp = new byte[len];
				raf.read(temp);
				String pinyin = new String(temp, "UTF-8");
				info.setPinyin(pinyin);
				len = raf.read();
				temp = new byte[len];
				raf.read(temp);
				String py = new String(temp, "UTF-8");
				info.setPy(py);
				int centerX = raf.readInt();
				int centerY = raf.readInt();
				info.setCenterX(centerX);
				info.setCenterY(centerY);
				info.setDatasize(raf.readInt());
				// Region count is read as an unsigned byte, matching its one-byte encoding.
				int areacnt = raf.read();
				ArrayList<MapRegion> list = new ArrayList<MapRegion>(areacnt);
				for (int i = 0; i < areacnt; ++i) {
					int count = raf.readInt();
					MapRegion region = new MapRegion();
					region.m_pLonLatx = new int[count];
					region.m_pLonLaty = new int[count];
					for (int j = 0; j < count; ++j) {
						region.m_pLonLatx[j] = raf.readInt();
						region.m_pLonLaty[j] = raf.readInt();
					}
					list.add(region);
				}
				info.setData(list);
				res.add(info);
				ver = raf.readInt();
			}
		} catch (Exception e) {
			// Other read errors are only printed as well, so the caller gets whatever records were
			// complete before the failure.
			e.printStackTrace();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}


	private static void testpat() {
		String line = "\"20120831\",\"340000\",\"安徽省\",\"皖\",\"an hui sheng\",\"AHS\",\"117.282079\",\"31.867106\"";
		// Because .+ is greedy, the single match runs from the first quote to the last and covers
		// the whole sample line, not each quoted field.
		String regEx = "\".+\"";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(line);
		while (m.find()) {
			m.group();
		}
	}

	/**
	 * 解析MIF文件中的区域坐标
	 * 
	 * @param mifFile
	 *            MIF文件
	 */
	private static void getRegion(File mifFile) {
		if (mifFile != null && mifFile.exists()) {
			InputStreamReader reader = null;
			BufferedReader buffered = null;
			List<MapCoordinate[][]> list = new ArrayList<MapCoordinate[][]>();
			try {
				reader = new InputStreamReader(
						new FileInputStream(mifFile), "UTF-8");
				buffered = new BufferedReader(reader);
				String line = "";
				while ((line = buffered.readLine()) != null) {
					// A line containing Region starts a polygon group. The number after the word
					// is the ring count, so Region 2 gives sec = 2.
					if (line.contains("Region")) {
						String regionInfo = line.trim();
						// Only I/O exceptions are caught. Text after Region that is not a bare
						// integer throws NumberFormatException out of this method.
						int sec = Integer.parseInt(regionInfo.substring(
								"Region".length(), regionInfo.length()).trim());

						MapCoordinate[][] region = new MapCoordinate[sec][];
						for (int i = 0; i < sec; ++i) {
							// Each ring begins with a line holding its point count, followed by
							// that many lines of longitude and latitude separated by one space.
							int count = Integer
									.parseInt(buffered.readLine().trim());
							region[i] = new MapCoordinate[count];
							for (int j = 0; j < count; ++j) {
								String lonlatstr = buffered.readLine().trim();
								String lonlat[] = lonlatstr.split(" ");
								// Degrees are scaled by CommonDefination.MAPDATAFACTOR, and the
								// int cast truncates toward zero.
								int x = (int) (Double.parseDouble(lonlat[0]) * CommonDefination.MAPDATAFACTOR);
								int y = (int) (Double.parseDouble(lonlat[1]) * CommonDefination.MAPDATAFACTOR);
								region[i][j] = new MapCoordinate(x, y);
							}
						}
						list.add(region);
					}
				}
				for (MapCoordinate[][] coor : list) {
					for (int index = 0; index < coor.length; ++index) {
						int jingweishu = coor[index].length;
						for (int w = 0; w < jingweishu; ++w) {
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (buffered != null) {
					try {
						buffered.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
