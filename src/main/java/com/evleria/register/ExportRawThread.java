/*
 * Background thread that copies each raw resource named in Constant.raw to an .ogg file under
 * Constant.rawSdPath, then posts message 539 to the handler unless onStop was called first. No
 * copying happens when the package lacks the ti_bg0 raw resource or when external storage is not
 * mounted.
 */
package com.evleria.register;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.evleria.uicommon.Constant;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class ExportRawThread extends Thread {

	private Context mContext;
	private Handler handler;
	int[] index;
	private boolean isShow = true;

	public ExportRawThread(Context context, Handler handler) {

		this.handler = handler;
		mContext = context;
	}

	public void onStop() {

		isShow = false;
	}

	@Override
	public void run() {

		ExportRaw();
		// onStop only suppresses this completion message; it does not interrupt a copy in
		// progress.
		if (isShow)
			handler.sendEmptyMessage(539);
	}

	private void ExportRaw() {

		byte[] buf = new byte[1024];
		InputStream is = null;
		boolean flag = false;
		RandomAccessFile fos = null;
		try {
			String path = Constant.rawSdPath;
			File file = new File(path + "ti_bg0.ogg");
			if (file.exists()) {
				new File(path).delete();
			}
			int startID = mContext.getResources().getIdentifier(
					mContext.getPackageName() + ":raw/ti_bg0", null, null);
			// getIdentifier returns 0 when no such resource exists, so this checks that the
			// package ships ti_bg0.
			if (startID > 0) {
				if (Environment.getExternalStorageState() == null)
					return;
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					return;
				}
				for (int i = 0; i < Constant.raw.length; i++) {
					index = new int[Constant.raw.length];
					index[i] = mContext.getResources().getIdentifier(
							mContext.getPackageName() + ":raw/"
									+ Constant.raw[i], null, null);
					File f = new File(path + Constant.raw[i] + ".ogg");
					File f2 = new File(path);
					// Existing .ogg files are left alone, so a rerun copies only the ones still
					// missing.
					if (!f.exists()) {
						if (!f2.exists()) {
							f2.mkdirs();
						}
						// write to a temporary ".export" file, renamed once complete
						fos = new RandomAccessFile(
								path + Constant.raw[i] + ".export", "rw");
						// flag marks fos as open, so the finally block closes it if the copy
						// throws midway.
						flag = true;
						is = mContext.getResources().openRawResource(index[i]);
						int len = -1;
						while ((-1 != (len = is.read(buf)))) {
							fos.write(buf, 0, len);
						}
						is.close();
						fos.close();
						fos = null;
						flag = false;
						new File(path + Constant.raw[i] + ".export")
								.renameTo(new File(path + Constant.raw[i]
										+ ".ogg"));
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole loop: later resources are not exported, and a partial
			// .export file may stay on disk.
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (flag) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
