/*
 * Collects the fields of a traffic report through setters, and construct() turns them into one
 * byte array. The array holds a header section (application, version, user, IMSI), a basic-info
 * section (time, type, position, direction, description, lane text, validity), optional photo,
 * voice and video sections holding file bytes, and an end tag. construct() first sizes the buffer
 * from a fixed 48 bytes plus every variable part, then writes the fields in the same order, so the
 * sizing and writing steps must change together. Multi-byte numbers are written big-endian, and
 * strings get a length prefix.
 */
package com.evleria.traffic.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

/**
 * Traffic Information Report Package
 * 流量信息上报包
 */
public class TrafInfoReport {
	
	private String 		appName = null;
	private String 		appVer = null;
	private String 		userid = null;
	private String 		imsi = null;
	
	/**
	 * The validity period, written as a 4-byte big-endian value near the end of the basic section.
	 */
	private int				effictime = 30;
	private String			desc = null;
	private int				lon = 0;
	private int				lat = 0;
	/**
	 * The direction defaults to -1, which is written as the two bytes FF FF.
	 */
	private int				dir = -1;
	private byte			type = 0;
	private byte			subtype = 0;
	/**
	 * The lane text defaults to "0". construct() also resets a null lane back to "0", so its
	 * length-prefixed field is never skipped.
	 */
	private String 			lane = "0";
	private String 		voicefile = null;
	private String		photofile = null;
	private String		videofile = null;
	
	
	/**
	 * Four-character ASCII section tags, each copied into the packet as exactly 4 bytes.
	 */
	private final static String TRHD = "UGTD";		// 分组标志
	private final static String BSTD = "BSTD";		// 基本信息数据标志
	private final static String EXSD = "EXSD";		// 语音扩展数据
	private final static String EXVD = "EXVD";		// 视频扩展数据
	private final static String EXPD = "EXPD";		// 拍照扩展数据
	private final static String DEND = "DEND";		// 包结束标志
	private final static String HDRD = "HDRD";		// 包头
	
	
	public TrafInfoReport(String appname, String appver)
	{
		appName = appname;
		appVer	= appver;
	}
	
	public void setUserID(String usrID)
	{
		userid = usrID;
	}
	
	public void setIMSI(String imsi)
	{
		this.imsi = imsi;
	}
	
	
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	
	public void setLonLat(int lon, int  lat, int dir)
	{
		this.lon = lon;
		this.lat = lat;
		this.dir = dir;
	}
	
	public void setLane(String lane)
	{
		this.lane = lane;
	}
	
	public void setEfficTime(int efftime)
	{
		this.effictime = efftime;
	}
	
	public void setType(byte type, byte subtype)
	{
		this.type = type;
		this.subtype = subtype;
	}
	
	/** 设置录音文件 */
	public void setVoiceFile(String filename)
	{
		voicefile = filename;
	}
	
	/** 设置视频文件 */
	public void setVideoFile(String filename)
	{
		videofile = filename;
	}
	
	/** 设置拍照文件 */
	public void setPhotoFile(String filename)
	{
		photofile = filename;
	}
	
	/** 判断是否设置了录音文件 */
	public boolean hasVoiceFile()
	{
		return (voicefile != null);
	}
	
	/** 判断是否设置了视频文件 */
	public boolean hasVideoFile()
	{
		return (videofile != null);
	}
	
	/** 判断是否设置了拍照文件 */
	public boolean hasPhotoFile()
	{
		return (photofile != null);
	}
	
	/**
	 * 删除文件
	 * @param type  1:拍照, 2:录音, 3:录像
	 */
	public void removeFile(int type)
	{
		// Code 1 clears the photo, 2 the voice and 3 the video. Any other value leaves all three
		// unchanged.
		switch(type)
		{
		case 1:
			photofile = null;
			break;
		case 2:
			voicefile = null;
			break;
		case 3:
			videofile = null;
			break;
		}
	}
	
	/**
	 * 生成流量信息
	 * 
	 * 数据格式：
	 * 信息类型						4字节
	 * 数据包头长度					1字节
	 * 包头							4字节“HDRD”
	 * 应用名称长度					1字节
	 * 应用名称						不定(utf8)
	 * 程序版本						不定
	 * 用户名称						不定
	 * imsi							不定
	 *    ----------------------------------
	 *    基本信息						
	 * 基本信息包标志				4字节“BSTD”
	 * 年							2字节
	 * 月							1字节
	 * 日							1字节
	 * 时							1字节
	 * 分							1字节
	 * 类型							1字节
	 * 子类型						1字节
	 * 经度							4字节
	 * 纬度							4字节
	 * 方向							2字节
	 * 描述数据包长度				4字节
	 * 描述数据包					不定(utf8)
	 * 扩展信息长度					1字节
	 * 扩展信息						不定（如：路口信息）
	 * 
	 * 信息有效时间					4字节
	 *    ----------------------------------
	 *    [拍照数据]					
	 * 数据包标志					4字节“EXPD”
	 * 扩展文件后缀长度				1字节
	 * 扩展文件后缀					不定
	 * 扩展数据长度					4字节
	 * 数据包						不定
	 *    ----------------------------------
	 *    [语音数据]					
	 * 数据包标志					4字节“EXSD”
	 * 扩展文件后缀长度				1字节
	 * 扩展文件后缀					不定
	 * 扩展数据长度					4字节
	 * 数据包						不定
	 * 
	 * 
	 *    ----------------------------------
	 *    [视频数据]				
	 * 数据包标志					4字节“EXVD”
	 * 扩展文件后缀长度				1字节
	 * 扩展文件后缀					不定
	 * 扩展数据长度					4字节
	 * 数据包						不定
	 * 
	 * 
	 *    ----------------------------------
	 * 
	 * 数据包尾标志					4字节“DEND”
	 */
	public byte[] construct()
	{
		byte[] data = null;
		// The 48 fixed bytes are made up as follows: TRHD tag 4, header-length byte 1, HDRD tag 4,
		// four one-byte string length prefixes 4, BSTD tag 4, date/time 6, type/subtype 2, lon 4,
		// lat 4, dir 2, description length 4, lane length 1, validity 4, and the DEND tag 4.
		int	totalsize = 48;
		byte[] app_name = null;
		byte[] app_ver = null;
		byte[] usr_name = null;
		byte[] info_desc = null;
		
		byte[] fext_voice = null;
		byte[] fext_video = null;
		byte[] fext_photo = null;
		
		if (appName != null)
		{
			try {
				// If encoding fails, the value stays null. Its field is then written as a single
				// zero length with no bytes.
				app_name = appName.getBytes("utf8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
		}
		if (appVer != null)
		{
			try {
				app_ver = appVer.getBytes("utf8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		if (userid != null)
		{
			try {
				usr_name = userid.getBytes("utf8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		if (desc != null)
		{
			try {
				info_desc = desc.getBytes("utf8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		
		if (lane == null)
		{
			lane = "0";
		}
		// The lane is encoded with the platform default charset, unlike the UTF-8 strings above.
		byte[] info_lane = lane.getBytes();
		
		if (app_name != null)
		{
			totalsize += app_name.length;
		}
		if (app_ver != null)
		{
			totalsize += app_ver.length;
		}
		if (usr_name != null)
		{
			totalsize += usr_name.length;
		}
		if (info_desc != null)
		{
			totalsize += info_desc.length;
		}
		if (info_lane != null)
		{
			totalsize += info_lane.length;
		}
		if (imsi != null)
		{
			// The IMSI is counted in chars because it is later written as one byte per char.
			totalsize += imsi.length();
		}
		
		int filesize;
		// Each attached file adds 9 bytes (4 tag, 1 extension length, 4 data length) plus its
		// extension and its size. A missing, unreadable or empty file adds nothing. For example, a
		// readable 1000-byte "x.jpg" adds 9+3+1000 = 1012.
		if (photofile != null)
		{
			filesize = getFileSize(photofile);
			if (filesize > 0)
			{
				totalsize += 9;
				totalsize += filesize;
				String ext = getFileExtent(photofile);
				if (ext != null)
				{
					fext_photo = ext.getBytes();
					totalsize += fext_photo.length;
				}
			}
		}
		
		filesize = 0;
		if (voicefile != null)
		{
			filesize = getFileSize(voicefile);
			if (filesize > 0)
			{
				totalsize += 9;
				totalsize += filesize;
				String ext = getFileExtent(voicefile);
				if (ext != null)
				{
					fext_voice = ext.getBytes();
					totalsize += fext_voice.length;
				}
			}
		}
		
		if (videofile != null)
		{
			filesize = getFileSize(videofile);
			if (filesize > 0)
			{
				totalsize += 9;
				totalsize += filesize;
				String ext = getFileExtent(videofile);
				if (ext != null)
				{
					fext_video = ext.getBytes();
					totalsize += fext_video.length;
				}
			}
		}
		
		
		data = new byte[totalsize];
		if (data != null)
		{
			int pos = 0;
			int offset = 0;
			byte[] strdata;
			
			strdata = TRHD.getBytes();		// 0-4 信息类型
			System.arraycopy(strdata, 0, data, pos, 4);
			pos+=4;
			data[pos++] = (byte)0x01;		// 包头长度
			
			
			/** 包头分组   */
			strdata = HDRD.getBytes();
			System.arraycopy(strdata, 0, data, pos, 4);
			pos+=4;
			
			
			/** 包头数据   */
			if (app_name != null)
			{
				// Each header string is written as a one-byte length from a cast, followed by its
				// raw bytes. An absent string is written as a single 0.
				data[pos++] = (byte)app_name.length;
				System.arraycopy(app_name, 0, data, pos, app_name.length);
				pos += app_name.length;
				app_name = null;
			}
			else data[pos++] = 0;
			
			if (app_ver != null)
			{
				data[pos++] = (byte)app_ver.length;
				System.arraycopy(app_ver, 0, data, pos, app_ver.length);
				pos += app_ver.length;
				app_ver = null;
			}
			else data[pos++] = 0;
			
			if (usr_name != null)
			{
				data[pos++] = (byte)usr_name.length;
				System.arraycopy(usr_name, 0, data, pos, usr_name.length);
				pos += usr_name.length;
				usr_name = null;
			}
			else data[pos++] = 0;
			
			if (imsi != null)
			{
				data[pos++] = (byte)imsi.length();
				for(int i=0; i<imsi.length(); i++, pos++)
				{
					// The cast keeps only the low 8 bits of each char.
					data[pos] = (byte) imsi.charAt(i);	
				}
			}
			else data[pos++] = 0;
			
			
			/** 基本信息分组   */
			strdata = BSTD.getBytes();
			System.arraycopy(strdata, 0, data, pos, 4);
			pos+=4;
			
			/** 基本信息数据   */
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, so adding 1 stores January as 1. All of the time
			// fields are the device's local time at the moment of the call.
			int mon = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			// The year is written high byte first, then low byte.
			data[pos++] = (byte)((year>>8) & 0xff);
			data[pos++] = (byte)(year & 0xff);
			data[pos++] = (byte)mon;
			data[pos++] = (byte)day;
			data[pos++] = (byte)hour;
			data[pos++] = (byte)minute;
			
			data[pos++] = type;
			data[pos++] = subtype;
			
			// Big-endian order: a lon of 0x01020304 is written as 01 02 03 04. The lat is written
			// the same way.
			data[pos++] = (byte)((lon>>24) & 0xff);
			data[pos++] = (byte)((lon>>16) & 0xff);
			data[pos++] = (byte)((lon>>8) & 0xff);
			data[pos++] = (byte)(lon & 0xff);
			
			data[pos++] = (byte)((lat>>24) & 0xff);
			data[pos++] = (byte)((lat>>16) & 0xff);
			data[pos++] = (byte)((lat>>8) & 0xff);
			data[pos++] = (byte)(lat & 0xff);
			
			// Only the low 16 bits of dir are kept.
			data[pos++] = (byte)((dir >>8) & 0xff);
			data[pos++] = (byte)(dir & 0xff);
			
			// The 4-byte description length is written even when there is no description; it is
			// then 0 and no bytes follow.
			if (info_desc != null) offset = info_desc.length;
			else offset = 0;
			data[pos++] = (byte)((offset>>24) & 0xff);
			data[pos++] = (byte)((offset>>16) & 0xff);
			data[pos++] = (byte)((offset>>8) & 0xff);
			data[pos++] = (byte)(offset & 0xff);
			if (info_desc != null)		// 描述
			{
				System.arraycopy(info_desc, 0, data, pos, info_desc.length);
				pos += info_desc.length;
				info_desc = null;
			}
			
			// The lane uses a one-byte length, unlike the 4-byte length of the description.
			data[pos++] = (byte)info_lane.length;
			System.arraycopy(info_lane, 0, data, pos, info_lane.length);
			pos += info_lane.length;
			info_lane = null;
			
			data[pos++] = (byte)((effictime>>24)&0xff);
			data[pos++] = (byte)((effictime>>16)&0xff);
			data[pos++] = (byte)((effictime>>8)&0xff);
			data[pos++] = (byte)(effictime&0xff);
			
			
			/** 拍照文件添加   */
			if (photofile != null)
			{
				// The section is written only when readFile returns data. Its length field holds
				// the number of bytes actually read.
				byte[] filedata = readFile(photofile);
				if (filedata != null)
				{
					/** 拍照数据分组   */
					strdata = EXPD.getBytes();
					System.arraycopy(strdata, 0, data, pos, 4);
					pos+=4;
					
					if (fext_photo != null)
					{
						data[pos++] = (byte) fext_photo.length;
						System.arraycopy(fext_photo, 0, data, pos, fext_photo.length);
						pos+=fext_photo.length;
					}
					else data[pos++] = 0;
					
					int datasize = filedata.length;
					data[pos++] = (byte)((datasize>>24)&0xff);
					data[pos++] = (byte)((datasize>>16)&0xff);
					data[pos++] = (byte)((datasize>>8)&0xff);
					data[pos++] = (byte)(datasize&0xff);
					System.arraycopy(filedata, 0, data, pos, filedata.length);
					pos+=filedata.length;
				}
			}
			
			/** 语音文件添加   */
			if (voicefile != null)
			{
				byte[] filedata = readFile(voicefile);
				if (filedata != null)
				{
					/** 扩展文件分组   */
					strdata = EXSD.getBytes();
					System.arraycopy(strdata, 0, data, pos, 4);
					pos+=4;
					
					if (fext_voice != null)
					{
						data[pos++] = (byte) fext_voice.length;
						System.arraycopy(fext_voice, 0, data, pos, fext_voice.length);
						pos+=fext_voice.length;
					}
					else data[pos++] = 0;
					
					int datasize = filedata.length;
					data[pos++] = (byte)((datasize>>24)&0xff);
					data[pos++] = (byte)((datasize>>16)&0xff);
					data[pos++] = (byte)((datasize>>8)&0xff);
					data[pos++] = (byte)(datasize&0xff);
					System.arraycopy(filedata, 0, data, pos, filedata.length);
					pos+=filedata.length;
				}
			}
			
			/** 视频文件添加   */
			if (videofile != null)
			{
				byte[] filedata = readFile(videofile);
				if (filedata != null)
				{
					/** 扩展文件分组   */
					strdata = EXVD.getBytes();
					System.arraycopy(strdata, 0, data, pos, 4);
					pos+=4;
					
					if (fext_video != null)
					{
						data[pos++] = (byte) fext_video.length;
						System.arraycopy(fext_video, 0, data, pos, fext_video.length);
						pos+=fext_video.length;
					}
					else data[pos++] = 0;
					
					int datasize = filedata.length;
					data[pos++] = (byte)((datasize>>24)&0xff);
					data[pos++] = (byte)((datasize>>16)&0xff);
					data[pos++] = (byte)((datasize>>8)&0xff);
					data[pos++] = (byte)(datasize&0xff);
					System.arraycopy(filedata, 0, data, pos, filedata.length);
					pos+=filedata.length;
				}
			}
			
			/** 数据包结束标志   */
			strdata = DEND.getBytes();
			// The DEND tag fills the packet's last 4 bytes.
			System.arraycopy(strdata, 0, data, pos, 4);
		}
		return data;
	}
	
	
	
	
	/**
	 * Returns 0 when the file is missing, is not a regular file, cannot be read, or throws.
	 * construct() treats 0 as "no attachment".
	 */
	private int getFileSize(String filename)
	{
		int len = 0;
		try
		{
			File fl = new File(filename); 
			if (fl.exists() && fl.isFile() && fl.canRead())
			{
				len = (int)fl.length();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return len;
	}
	
	private String getFileExtent(String filename)
	{
		// Returns the text after the last '.', so "a/b.jpg" gives "jpg". With no dot, lastIndexOf
		// returns -1 and the whole name is returned.
		return filename.substring(filename.lastIndexOf('.')+1);
	}
	
	
	
	/**
	 * Sizes the buffer from available() and returns null when that is 0 or when an exception
	 * occurs.
	 */
	private byte[] readFile(String filename)
	{
		byte[] filedata = null;
		try
		{
			FileInputStream audioInput = new FileInputStream(filename);
			if (audioInput != null)
			{
				int len;
				if ((len = audioInput.available())>0)
				{
					filedata = new byte[len];
					int count = 0;
					int readlen = 0;
					// A read can return fewer bytes than asked for, so the loop advances count
					// until the buffer is full or read returns -1 at end of stream.
					while(count<len)
					{
						readlen = audioInput.read(filedata, count, len-count);
						if (readlen > 0) count+=readlen;
						else if (-1 == readlen) break;
					}
					audioInput.close();
					return filedata;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return filedata;
	}
	
	
	
}
