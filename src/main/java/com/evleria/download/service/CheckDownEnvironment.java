/*
 * Storage checks made before a download: whether external storage is mounted, whether a volume has
 * room for a file, and whether a target folder exists, which is created when absent.
 */
package com.evleria.download.service;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class CheckDownEnvironment {
	/***
	 * 判断系统空间是否足以存放某个文件
	 * 
	 * @param path
	 *            存放文件路径
	 * @param fileInfoSize
	 *            文件大小
	 * @return
	 */
	public boolean check_Available(String path, long fileInfoSize) {
		boolean result = false;
		StatFs sfs = new StatFs(path);
		// Both factors are widened to long before multiplying so that large volumes do not
		// overflow int; for example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes.
		long freebytes = (long) sfs.getAvailableBlocks() * (long) sfs.getBlockSize();
		
		// The test is strictly greater, so a file exactly the size of the free space is reported
		// as not fitting.
		if (freebytes > fileInfoSize) {
			result = true;
		}
		return result;
	}
	/****
	 * 外置卡是否存在
	 * 
	 * @return
	 */
	public boolean check_T_exist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/*****
	 * 判断路径是否存在，如果不存存在则创建文件夹
	 * 如果ttsFolder为null则检测path是否存在
	 * 如果ttsFolder不为null则优先检测path+ttsFolder是否存在
	 * @param path
	 *            路径
	 * @param ttsFolder          目录
	 * @return
	 */
	public boolean check_T_Path(String path, String ttsFolder) {
		boolean result = false;
		if (path != null) {
			File file = new File(path);
			if (file != null) {
				if (file.isDirectory()) {
					if (ttsFolder == null) {
						result = true;
					} else {
						// path and ttsFolder are joined with no separator, so path must end with
						// one for the subfolder to land inside it.
						File subFolder = new File(path + ttsFolder);
						if (!subFolder.isDirectory()) {
							if (subFolder.mkdirs()) {
								result = true;
							}
						} else {
							result = true;
						}
					}
				} else {
					if (file.mkdirs()) {
						if (ttsFolder == null) {
							result = true;
						} else {
							File subFolder = new File(path + ttsFolder + "/");
							if (subFolder.mkdirs()) {
								result = true;
							}
						}
					}
				}
			}
		}
		return result;
	}
}
