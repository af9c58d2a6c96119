/*
 * Checks whether a download can be stored: free space on the filesystem holding a path, whether
 * external storage is mounted, and whether a root folder and a data subfolder exist, creating them
 * when missing. Each method stands alone and answers with a boolean.
 */
package com.evleria.ttsdownload.ui;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class CheckDownEnvironment {
	
	
	/**判断文件系统中剩余容量是否能够容纳下载的文件。*/
	public boolean check_Available(String path, long filesize) {
		// Free bytes are available blocks times block size. With 1000 blocks of 4096 bytes, a
		// 4,096,000-byte file returns false, because the test is strictly greater.
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long available = availableBlocks * blockSize;
		return available > filesize;
	}

	/**判断外部储存是否可用*/
	public boolean check_T_exist(){
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**创建或判断储存路径是否存在，及下载文件储存路径是否存在*/
	public boolean check_T_Path(String path_root, String path_ttsdata) {
		// Returns false for a null root or when a needed mkdirs call fails. A null path_ttsdata
		// checks only the root.
		boolean bexist = false;
		// 判断指定path_root是否存在
		if (path_root != null) {
			File file_root = new File(path_root);
			if (file_root != null && !file_root.isDirectory()) {// 不存在，创建SD卡上的根文件夹
				boolean bdirsuccess = file_root.mkdirs();
				if (bdirsuccess) {
					// 在根目录下建ttsdata目录
					if (path_ttsdata == null) {
						bexist = true;
					} else {
						// path_ttsdata is appended with no separator here and below, so it must
						// begin with "/" to land inside the root.
						File file_ttsdata = new File(path_root + path_ttsdata
								+ "/");
						boolean bdirttssuccess = file_ttsdata.mkdirs();
						if (bdirttssuccess) {
							bexist = true;
						}
					}
				}
			} else {
				if (file_root != null) {
					if (path_ttsdata == null) {
						bexist = true;
					} else {
						File file_ttsdata = new File(path_root + path_ttsdata);
						if (!file_ttsdata.isDirectory()) {
							boolean bdirttssuccess = file_ttsdata.mkdirs();
							if (bdirttssuccess) {
								bexist = true;
							}
						} else {
							bexist = true;
						}
					}
				} else {
					bexist = true;
				}
			}

		}
		return bexist;
	}

}
