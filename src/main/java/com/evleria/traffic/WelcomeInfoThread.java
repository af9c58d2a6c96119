/*
 * Fetches a welcome text for a position on a background thread and hands it to a Handler as
 * message 4. run does nothing if the thread is stopped or either coordinate is zero. Otherwise
 * GetWelRouteInfo posts to the traffic server with device headers. It unwraps the body, which is
 * either gzip or a 4-byte length prefix, then reads a big-endian record list and keeps the first
 * string in WelcomeInfo. The result is posted only if all this ends within 3000 ms of the start
 * time given to the constructor.
 */
package com.evleria.traffic;

import android.os.Handler;
import android.os.Message;

import com.evleria.tools.ByteBuffer;
import com.evleria.tools.ByteOrder;
import com.evleria.traffic.service.MainInfo;
import com.evleria.uicommon.Constant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class WelcomeInfoThread extends Thread {

	private int curPosLon = 0;
	private int curPosLat = 0;
	private Handler handler;
	private String WelcomeInfo = null;
	private long nStartTime = 0;

	/**
	 * Checked only at the start of run, so onStop after the request has begun does not cancel it.
	 */
	boolean bStop = false;
	
	public WelcomeInfoThread(int curPosLon, int curPosLat , long now, Handler handler) {
		this.handler = handler;
		this.curPosLon = curPosLon;
		this.curPosLat = curPosLat;
		nStartTime = now;
	}
	
	public void onStop(){
		bStop = true;
	}
	
	public void run() {

		if (bStop || curPosLon == 0 || curPosLat == 0 ) {
			return;}

		GetWelRouteInfo();

		/* 检测时间 */
		long now = System.currentTimeMillis();
		// The result is dropped when it comes too late: start 1000 and now 3500 gives 2500 < 3000,
		// so it is posted. Earlier pending 4 messages are removed first, so only this one stays
		// queued. obj can be null if the fetch failed.
		if (now - nStartTime < 3000) {
			Message msg = new Message();
			msg.obj = WelcomeInfo;
			msg.what = 4;
			handler.removeMessages(4);
			handler.sendMessage(msg);
		}
	}

	private void GetWelRouteInfo() {

		String url = "http://app0.roadinfo.example:8082/ATTraffic/ATTraffic?x=" + curPosLon + "&y="
				+ curPosLat + "&cid=5&version=5";
		try {
			boolean useCompressProtocal = true;
			boolean compressData = true;

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpost = new HttpPost(url);

			httpost.addHeader("x_ipaddress", Constant.GetIPAddress());
			httpost.addHeader("x_up_imsi", Constant.getIMSI());
			httpost.addHeader("x_up_mdn", Constant.getMDN());
			httpost.addHeader("x_soft_from", Constant.getSoftChannel());
			httpost.addHeader("x_soft_version", URLEncoder.encode(Constant.getSoftVersion(),"UTF-8"));
			httpost.addHeader("x_cell_code", Constant.getPhoneTypeCode());
			httpost.addHeader("x_android_version", Constant.getAndroidVersion());
			httpost.addHeader("x_up_deviceid", Constant.getDeviceID());

			HttpResponse response = httpClient.execute(httpost);

			if (null == response) {
				return;
			}

			if (200 == response.getStatusLine().getStatusCode()) {
				HttpEntity inputEntity = response.getEntity();
				// HttpEntity reports -1 for an unknown length, so a body with no declared length
				// fails the insize > 0 check and is ignored.
				int insize = (int) inputEntity.getContentLength();
				if (insize > 0) {
					MainInfo.GetInstance()
							.AddFlowLog(
									String.format(
											"下载欢迎语数据 WelcomeInfoThread,%s",
											String.format(
													"数据大小%.2fK",
													insize / 1024.0f)),
									"flowlog.txt");
					DataInputStream dis = new DataInputStream(inputEntity.getContent());
					byte[] buffer = readBytes(dis, insize);

					dis.close();

					if (useCompressProtocal && buffer.length >= 4) {
						// head reads the first two bytes little-endian, so the gzip magic 1F 8B
						// gives 0x8B1F. testSize reads the first four bytes big-endian as a
						// length: bytes 00 00 00 10 before 16 payload bytes give 16 == 20 - 4, so
						// the payload is copied out. Any other shape returns early and leaves
						// WelcomeInfo unchanged.
						int head = (buffer[0] & 0xFF) + ((buffer[1] & 0xFF) << 8);

						int testSize = (buffer[3] & 0xFF) + ((buffer[2] & 0xFF) << 8)
								+ ((buffer[1] & 0xFF) << 16) + ((buffer[0] & 0xFF) << 24);

						// GZIP 魔数
						if (head == 0x8B1F && compressData) {
							DataInputStream dis1 = new DataInputStream(new GZIPInputStream(
									new ByteArrayInputStream(buffer)));

							// The decompressed stream starts with a big-endian int giving how many
							// bytes follow.
							buffer = readBytes(dis1, dis1.readInt());
							dis1.close();

						} else if (testSize == buffer.length - 4){
							byte[] newbuffer = new byte[testSize];
							System.arraycopy(buffer, 4, newbuffer, 0, testSize);
							buffer = newbuffer;
						}
						else{
							return;
						}
					}

					ByteBuffer myBuffer = ByteBuffer.wrap(buffer);
					myBuffer.order(ByteOrder.BIG_ENDIAN);
					// Record layout: 20 header bytes and one more byte are skipped, then a short
					// count, then for each entry a short length passed to getUNIString. Every
					// entry is read, but only entry 0 is kept.
					myBuffer.skip(20);
					myBuffer.get();
					int size = myBuffer.getShort();
					for (int i = 0; i < size; i++) {
						int len = myBuffer.getShort();
						String mText = myBuffer.getUNIString(len);
						if (i == 0) {
							WelcomeInfo = mText;
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure (network, gzip or parse) is only printed. run still posts whatever
			// WelcomeInfo holds if it is within time.
			e.printStackTrace();
		}

	}

	/**
	 * Reads exactly size bytes in chunks of up to 8 KB. It throws IOException for a negative size
	 * and EOFException if the stream ends early. The buffer's starting capacity is capped at 8192,
	 * so a large declared size is not allocated up front.
	 */
	private static byte[] readBytes(InputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("invalid length " + size);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] chunk = new byte[8192];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
