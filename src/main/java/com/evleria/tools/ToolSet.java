/*
 * Reads and writes little-endian integers and length-prefixed two-byte-per-char strings on data
 * streams. Each read method mirrors its write method. readByte returns bytes unsigned, and the
 * short and int readers are built on it.
 */
package com.evleria.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ToolSet
{	
	public static void writeByte(DataOutputStream dos, int arg) throws IOException
	{
		dos.writeByte(arg);
	}
	
	public static int readByte(DataInputStream dis) throws IOException
	{
		byte b = dis.readByte();
		// Maps signed bytes into 0..255, e.g. -1 becomes 255.
		if(b<0)
			return 256+b;
		else
			return b;
	}

	public static void writeShort(DataOutputStream dos, int arg) throws IOException
	{		
		//short型整数的低八位
		int tempNum = arg&0x000000ff;
		dos.writeByte(tempNum);
		//short型整数的高八位
		tempNum = (arg>>8)&0x000000ff;
		dos.writeByte(tempNum);
	}
	
	//读取两个字节，获取short型整数
	public static int readShort(DataInputStream dis) throws IOException
	{		
		int res = readByte(dis);
		// Bytes 0x34, 0x12 give 0x34 + 0x1200 = 0x1234; the result lies in 0..65535 and is never
		// negative.
		int tempNum = readByte(dis)<<8;
		res += tempNum;
		return res;
	}
	
	//写入int型整数
	public static void writeInt(DataOutputStream dos, int arg) throws IOException
	{
		//int型整数的第一个字节（低八位）
		dos.writeByte((arg));
		
		// writeByte keeps only the low 8 bits, so each shift picks the next byte without masking.
		int tempNum = arg>>8;
		dos.writeByte(tempNum);
		tempNum = arg>>16;
		dos.writeByte(tempNum);
		tempNum = arg>>24;
		dos.writeByte(tempNum);
	}
	
	//读取四个字节，获取int型整数
	public static int readInt(DataInputStream dis) throws IOException
	{
		int res = readByte(dis);
		res += (readByte(dis)<<8);
		res += (readByte(dis)<<16);
		// The top byte shifted by 24 can go negative, and the sum wraps: bytes FF FF FF FF give
		// 255 + 65280 + 16711680 - 16777216 = -1.
		res += (readByte(dis)<<24);
		return res;
	}
	
	public static void marshalUNIString(DataOutputStream dos, String content) throws IOException
	{
		int nameLength = 0;
		// Null and empty both write a single 0 byte; otherwise one count byte is followed by two
		// bytes per char.
		if(content != null && content.length() != 0)
		{
			nameLength = content.length();	
			dos.writeByte(nameLength);	
			
			for(int i=0;i<nameLength;i++)
			{	
				char temp = content.charAt(i);						
				int tempNum = temp;
				writeShort(dos,tempNum);						
			}			
		}
		else
			dos.writeByte(nameLength);
	}
	
	/**
	 * The caller must read the count byte itself and pass it in; zero or a negative value returns
	 * "" without reading.
	 */
	public static String readUNIString(DataInputStream dis, int length) throws IOException
	{
		if(length>0)
		{
			StringBuffer sb = new StringBuffer("");
			for(int j=0;j<length;j++)
			{
				char tempChar = (char) readShort(dis);
				sb.append(tempChar);
			}
			String content = sb.toString();
			return content;
		}
		else
			return "";
	}
}
