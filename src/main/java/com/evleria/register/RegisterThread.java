/*
 * Background thread that posts one request to a registration URL, decodes the reply and reports
 * the outcome to a Handler. run calls isRegisted_httpClient once and maps its result to a message:
 * 541 for "serv_err", 538 for "time_out", 532 after 700 ms for a network failure, and otherwise a
 * message whose obj is the decoded string. Calling onStop before the request ends suppresses that
 * report. FlowCount, when present, is told when the request starts and when it finishes.
 */
package com.evleria.register;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evleria.flowcount.FlowCount;
import com.evleria.tools.ByteBuffer;
import com.evleria.traffic.service.MainInfo;
import com.evleria.uicommon.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class RegisterThread extends Thread {

	private Context mContext;
	private Handler handler;
	private String requestInfo;
	private String mUrl;
	private int m_iType;
	private boolean isShow = true;

	public RegisterThread(Context context, String url, int iType, Handler handler) {

		this.handler = handler;
		this.mUrl = url;
		mContext = context;
		m_iType = iType;
	}

	public void onStop() {

		isShow = false;
	}

	@Override
	public void run() {

		requestInfo = isRegisted_httpClient();
		if (isShow) {
			Message msg = new Message();
			if (requestInfo != null) {
				MainInfo.GetInstance().AddLog("requestInfo " + requestInfo);
				if (requestInfo.equals("serv_err")) {
					handler.sendEmptyMessage(541);
				} else if (requestInfo.equals("time_out")) {
					handler.sendEmptyMessage(538);
				} else {
					msg.obj = requestInfo;
					// This message keeps the default what of 0, so the handler tells it apart by
					// its obj.
					handler.sendMessageDelayed(msg, 50);
				}
			} else {
				msg.obj = null;
				requestInfo = null;
				handler.sendEmptyMessageDelayed(532, 700);
			}
		}
	}

	/**
	 * Returns the decoded body of the first 200 response. If no attempt gets one: "time_out" after
	 * a connect timeout, null after another network failure (the later of the two wins), and
	 * "serv_err" when every attempt got an answer other than 200.
	 */
	private String isRegisted_httpClient() {

		FlowCount mCount = FlowCount.getInstance();

		String requestInfo = "serv_err";
		if (mCount != null)
			mCount.netStart(mUrl, true, true);

		int iTimeOut = 20000;
		int iRepeat = 1;
		// Type 3 makes up to three attempts with 5-second connect and socket timeouts, while every
		// other type makes a single attempt with 20 seconds.
		if (m_iType == 3) {
			iTimeOut = 5000;
			iRepeat = 3;
		}

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, iTimeOut);
		HttpConnectionParams.setSoTimeout(httpParams, iTimeOut);
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		HttpPost httpost = new HttpPost(mUrl);
		httpost.setHeader("user_agent", Constant.getDeviceID());
		httpost.setHeader("x_ipaddress", Constant.GetIPAddress());
		httpost.setHeader("x_up_imsi", Constant.getIMSI());
		httpost.setHeader("x_up_mdn", Constant.getMDN());
		httpost.setHeader("x_soft_from", Constant.getSoftChannel());
		String val = null;
		try {
			// The version is URL-encoded twice, the outer pass using the platform default charset;
			// for example "1.0 beta" becomes "1.0+beta" and then "1.0%2Bbeta". If UTF-8 were
			// unsupported, the header value would be null.
			val = URLEncoder.encode(URLEncoder.encode(Constant
					.getSoftVersion(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		httpost.setHeader("x_soft_version", val);
		httpost.setHeader("x_cell_code", Constant.getPhoneTypeCode());
		httpost.setHeader("x_android_version", Constant.getAndroidVersion());
		httpost.setHeader("x_up_deviceid", Constant.getDeviceID());
		for(int i=0; i<iRepeat; ++i){
			try {
				HttpResponse response = httpClient.execute(httpost);
				// Any response, whatever its status, cancels pending 255 messages on the handler.
				handler.removeMessages(255);
				if (response != null) {
					// A non-200 reply falls through to the next attempt without changing
					// requestInfo.
					if (200 == response.getStatusLine().getStatusCode()) {
						HttpEntity entity = response.getEntity();
						InputStream dis = entity.getContent();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] chunk = new byte[1024];
						int n;
						while ((n = dis.read(chunk)) != -1) {
							bos.write(chunk, 0, n);
						}
						dis.close();
						byte[] buf = bos.toByteArray();
						// first byte holds the length of the following string
						ByteBuffer myBuffer = ByteBuffer.wrap(buf);
						int len = myBuffer.get();
						requestInfo = myBuffer.getUNIString(len);
						if (mCount != null)
							mCount.netFinish(mUrl);
						return requestInfo;
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				requestInfo = "time_out";
			} catch (IOException e) {
				e.printStackTrace();
				requestInfo = null;
			}catch (Exception e) {
				// Other exceptions also leave requestInfo unchanged. With type 3, for example, a
				// connect timeout followed by two 500 replies returns "time_out", not "serv_err".
				e.printStackTrace();
			}
		}
		// Reached only when no attempt got a 200, so netFinish runs on this path as well as on
		// success.
		if (mCount != null)
			mCount.netFinish(mUrl);
		return requestInfo;
	}
}
