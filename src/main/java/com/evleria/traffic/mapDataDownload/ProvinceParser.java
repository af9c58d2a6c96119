/*
 * Builds lists of ProvinceInfo records, either by decoding a packed binary raw resource or by
 * joining a comma-separated attributes file with a region-geometry text file. getProvinceList
 * reads the whole resource into memory and decodes big-endian records until a non-positive version
 * int or the end of the buffer. getProvinceList2 must run getMidInfo before getMifInfo, because
 * geometry blocks are attached to entries by position in the order the attribute lines were added.
 * Coordinates from the text files are multiplied by CommonDefination.MAPDATAFACTOR and truncated
 * to int.
 */
package com.evleria.traffic.mapDataDownload;

import android.content.Context;

import com.evleria.maplet.MapRegion;
import com.evleria.traffic.R;
import com.evleria.traffic.route.CommonDefination;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ProvinceParser {

	private Context m_context = null;

	public ProvinceParser(Context context) {
		m_context = context;
	}
	
	/**
	 * Errors in either reader are only printed, so a missing file yields an empty or partly filled
	 * list rather than an exception.
	 */
	public List<ProvinceInfo> getProvinceList2(){
		List<ProvinceInfo> resList = new ArrayList<ProvinceInfo>();
		getMidInfo(resList);
		getMifInfo(resList);
		return resList;
	}
	
	// 读文件
	public List<ProvinceInfo> getProvinceList() {
		// Both streams are closed in the finally block whether decoding ends normally, by
		// underflow or by another exception.
		InputStream is = null;
		java.io.BufferedInputStream buffer = null;
		List<ProvinceInfo> res = new ArrayList<ProvinceInfo>();
		try {
			is = m_context.getResources().openRawResource(R.raw.province);
			buffer = new java.io.BufferedInputStream(is, BUFFSIZE);

			int nRes = 0;
			int nCount = 0;
			// The array grows by BUFFSIZE each time it fills. For a 25000-byte resource it grows
			// 10240 to 20480 to 30720, and the last read leaves nCount at 25000. After every read
			// nCount stays below nSize, so zero bytes always follow the data.
			int nSize = BUFFSIZE;
			byte[] data = new byte[nSize];
		
			nRes = buffer.read(data, nCount, nSize - nCount);
			while (nRes != -1) { 
				nCount += nRes;
				if (nCount >= nSize) {
					nSize += BUFFSIZE;
					byte[] dataT = new byte[nSize];
					// Wrapping the new array and putting into it copies the first nCount old bytes
					// to its start.
					ByteBuffer buf = ByteBuffer.wrap(dataT);
					buf.put(data, 0, nCount);
					data = dataT;
				}
				nRes = buffer.read(data, nCount, nSize - nCount); 		
			}

			ByteBuffer out = ByteBuffer.wrap(data);
			// Record layout is: version int, area code int, four byte-length-prefixed UTF-8
			// strings (name, alias, pinyin, py), centre x and y ints, data size int, a
			// region-count byte, then per region a point count int followed by that many x,y int
			// pairs.
			int ver = out.getInt();
			// The zero padding after the data normally reads as version 0 and ends the loop. If
			// fewer than four padding bytes remain, the BufferUnderflowException caught below ends
			// it instead, and the records already added are kept.
			while (ver > 0) {
				ProvinceInfo info = new ProvinceInfo();
				info.setVersion(String.valueOf(ver));
				info.setAreacode(String.valueOf(out.getInt()));
				// Lengths are signed bytes, so each string field can hold at most 127 bytes.
				int len = out.get();
				byte[] temp = new byte[len];
				out.get(temp);
				String name = new String(temp, "UTF-8");
				info.setName(name);
				
				len = out.get();
				temp = new byte[len];
				out.get(temp);
				String alias = new String(temp, "UTF-8");
				info.setAlias(alias);
				
				len = out.get();
				temp = new byte[len];
				out.get(temp);
				String pinyin = new String(temp, "UTF-8");
				info.setPinyin(pinyin);
				
				len = out.get();
				temp = new byte[len];
				out.get(temp);
				String py = new String(temp, "UTF-8");
				info.setPy(py);
				
				int centerX = out.getInt();
				int centerY = out.getInt();
				info.setCenterX(centerX);
				info.setCenterY(centerY);
				
				info.setDatasize(out.getInt());

				// A count of zero gives an entry with an empty region list.
				int areacnt = (int) out.get();
				ArrayList<MapRegion> list = new ArrayList<MapRegion>(areacnt);
				for (int i = 0; i < areacnt; i++) {
					int count = out.getInt();
					MapRegion region = new MapRegion(); 
	        		region.m_pLonLatx = new int[count];
	        		region.m_pLonLaty = new int[count];
	    			for (int j = 0; j < count; j++) { 	
	    				region.m_pLonLatx[j] = out.getInt();
	    				region.m_pLonLaty[j] = out.getInt();
	    			}
	        		list.add(region);
				}
				info.setData(list);

				res.add(info);
				ver = out.getInt();
			}
		} catch (java.nio.BufferUnderflowException e) {

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (buffer != null) {
				try {
					buffer.close();
					buffer = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return res;
	}
	
	/**
	 * Returns null when either file is missing, otherwise an empty list.
	 */
	private List<ProvinceInfo> getProvinceList(File midFile, File mifFile){
		if(!midFile.exists() || !mifFile.exists()){
			return null;
		}
		
		List<ProvinceInfo> resList = new ArrayList<ProvinceInfo>();
		
		return resList;
	}

	/**
	 * Serves both as the BufferedInputStream size and as the growth step of the read array.
	 */
	private static int BUFFSIZE = 10240;

	/**
	 * Lines that do not split into exactly eight comma-separated columns are skipped. Each column
	 * is trimmed and loses its first and last character before use.
	 */
	private void getMidInfo(List<ProvinceInfo> list) {
		if (null == list) {
			return;
		}

		InputStream midfileis = null;
		InputStreamReader read = null;
		BufferedReader br = null;

		try {
			midfileis = new FileInputStream(new File("/Users/devuser/Desktop/provincelistmid"));
			read = new InputStreamReader(midfileis, "UTF-8");
			br = new BufferedReader(read);
			String line = null;

			while ((line = br.readLine()) != null) {
				String[] columns = line.split(",");
				if (columns.length == 8) {
					String str = null;
					ProvinceInfo info = new ProvinceInfo();

					str = columns[0].trim();
					str = str.substring(1, str.length() - 1);
					info.setVersion(str);

					str = columns[1].trim();
					str = str.substring(1, str.length() - 1);
					info.setAreacode(str);

					str = columns[2].trim();
					str = str.substring(1, str.length() - 1);
					info.setName(str);

					str = columns[3].trim();
					str = str.substring(1, str.length() - 1);
					info.setAlias(str);

					str = columns[4].trim();
					str = str.substring(1, str.length() - 1);
					info.setPinyin(str);
					
					str = columns[5].trim();
					str = str.substring(1, str.length() - 1);
					info.setPy(str);

					str = columns[6].trim();
					double centerX = Double.parseDouble(str.substring(1, str.length() - 1));
					// The cast truncates toward zero after scaling, so any fraction below one
					// scaled unit is dropped.
					info.setCenterX((int) (centerX * CommonDefination.MAPDATAFACTOR));

					str = columns[7].trim();
					double centerY = Double.parseDouble(str.substring(1, str.length() - 1));
					info.setCenterY((int) (centerY * CommonDefination.MAPDATAFACTOR));

					list.add(info);
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (null != midfileis) {
				try {
					midfileis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != read) {
				try {
					read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void getMifInfo(List<ProvinceInfo> list) {
		if (null == list) {
			return;
		}

		InputStream miffileis = null;
		InputStreamReader read = null;
		BufferedReader br = null;

		try {
			miffileis = new FileInputStream(new File("/Users/devuser/Desktop/provincelistmif"));
			read = new InputStreamReader(miffileis, "UTF-8");
			br = new BufferedReader(read);
			String line = null;

			// Counts Region blocks. The n-th block is stored on the n-th entry added by
			// getMidInfo.
			int index = 0;
			while ((line = br.readLine()) != null) {
				if(line.contains("Region")){
					String regionInfo = line.trim();
					// The text after "Region" is the number of parts. For "Region 2", two parts
					// follow, each a point-count line and then that many "lon lat" lines separated
					// by a single space.
					int sec = Integer.parseInt(regionInfo.substring("Region".length(), regionInfo.length()).trim());
					ArrayList<MapRegion> regionList = new ArrayList<MapRegion>();
					for(int i = 0; i < sec ; i++){
						String lonlatcntstr = br.readLine().trim();
						int lonlatcnt = Integer.parseInt(lonlatcntstr);
						
						MapRegion region = new MapRegion();
						region.m_pLonLatx = new int[lonlatcnt];
						region.m_pLonLaty = new int[lonlatcnt];
						
						for(int lonlatindex = 0 ; lonlatindex < lonlatcnt ; lonlatindex++){
							String lonlatstr = br.readLine().trim();
							String[] lonlat = lonlatstr.split(" ");
							int x = (int)(Double.parseDouble(lonlat[0]) * CommonDefination.MAPDATAFACTOR);
							int y = (int)(Double.parseDouble(lonlat[1]) * CommonDefination.MAPDATAFACTOR);
							region.m_pLonLatx[lonlatindex] = x;
	    					region.m_pLonLaty[lonlatindex] = y;	    					
						}
						regionList.add(region);
					}
					// More Region blocks than attribute entries makes list.get throw
					// IndexOutOfBoundsException.
					list.get(index ++).setData(regionList);
				}

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (null != miffileis) {
				try {
					miffileis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != br) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != read) {
				try {
					read.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
