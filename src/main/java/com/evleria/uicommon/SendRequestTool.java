/*
 * Worker thread that POSTs either a parameter string or a byte array to a URL, chosen by the
 * constructor used, and then messages the Handler. It sends 1 when the joined response body equals
 * "true" ignoring case, and 2 otherwise. Failures also lead to 2, because both request methods
 * catch their exceptions and return whatever was read, often "". Every request carries the same
 * device and app headers from Constant.
 */
package com.evleria.uicommon;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evleria.traffic.service.MainInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class SendRequestTool extends Thread {

	private Handler handler;
	private String url;
	private String param;
	private String requeString;
	private byte[] bt;
	private boolean istrue = false;// 判断是否需要发送二进制流
	
	//普通的请求
	public SendRequestTool(Handler h, String url, String param){
		this.handler = h;
		this.url = url;
		this.param = param;
	}
	
	//二进制数
	public SendRequestTool(Handler h, String url, byte[] bt){
		this.handler = h;
		this.url = url;
		this.bt = bt;
		istrue = true;
	}
	/**
	 * Runs on this thread after start(); the handler must be non-null because both outcomes are
	 * posted to it.
	 */
	public void run() {
		Message msg = new Message();
		if(istrue) {
			requeString = sendByteRemoteRequest(url, bt);
		}else {
			requeString = sendRemoteRequest(url, param);
		}
		// Response lines are joined without separators, so a body of "TRUE\n" still counts as
		// success.
		if(requeString!= null && requeString.equalsIgnoreCase("true")){
			handler.sendEmptyMessage(1);
		}else{
			handler.sendEmptyMessage(2);
		}
			
	}
	
	//发远程POST请求
	public String sendRemoteRequest(String urlString, String paraString){
		// Returns the response lines joined together; on a malformed URL or an I/O error the stack
		// trace is printed and the text read so far is returned.
		String strRes = "";
		try{
			URL url = new URL(urlString);
			URLConnection urlConn = url.openConnection();
			// 设置通用的请求属性
			urlConn.setDoInput(true);//从服务器读数据
			urlConn.setDoOutput(true);
			urlConn.setRequestProperty("x_ipaddress", Constant.GetIPAddress());
			urlConn.setRequestProperty("x_up_imsi", Constant.getIMSI());
			urlConn.setRequestProperty("x_up_mdn", Constant.getMDN());
			urlConn.setRequestProperty("x_soft_from", Constant.getSoftChannel());
			// The version is URL-encoded twice, so "1.0 beta" becomes "1.0+beta" and then
			// "1.0%2Bbeta".
			urlConn.setRequestProperty("x_soft_version",URLEncoder.encode(URLEncoder.encode(Constant.getSoftVersion(),"UTF-8")));
			urlConn.setRequestProperty("x_cell_code", Constant.getPhoneTypeCode());
			urlConn.setRequestProperty("x_android_version",Constant.getAndroidVersion());
			urlConn.setRequestProperty("x_up_deviceid", Constant.getDeviceID());
			
			OutputStream os = urlConn.getOutputStream();
			DataOutputStream dos = new DataOutputStream(os); 
			// getBytes() uses the platform default charset, while the reply is decoded as UTF-8.
			dos.write(paraString.getBytes());
			dos.flush();
			dos.close();
			os.close();
			InputStream is = urlConn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String strLine = null;
			while( null != (strLine = br.readLine()) )
			{
				strRes = strRes + strLine;
			}
			is.close();
		}catch (MalformedURLException e){
			e.printStackTrace();
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}catch (IOException e){
			e.printStackTrace();
		}
		return strRes;
	}
	
	// 发远程POST请求
	public String sendByteRemoteRequest(String urlString, byte[] ba) {
		Log.i("SendRequestTool", urlString);
		String strRes = "";
		try {
			URL url = new URL(urlString);
			URLConnection urlConn = url.openConnection();
			// 设置通用的请求属性
			urlConn.setDoInput(true);// 从服务器读数据
			urlConn.setDoOutput(true);
			urlConn.setRequestProperty("x_ipaddress", Constant.GetIPAddress());
			urlConn.setRequestProperty("x_up_imsi", Constant.getIMSI());
			urlConn.setRequestProperty("x_up_mdn", Constant.getMDN());
			urlConn.setRequestProperty("x_soft_from", Constant.getSoftChannel());
			urlConn.setRequestProperty("x_soft_version",URLEncoder.encode(URLEncoder.encode(Constant.getSoftVersion(),"UTF-8")));
			urlConn.setRequestProperty("x_cell_code", Constant.getPhoneTypeCode());
			urlConn.setRequestProperty("x_android_version",Constant.getAndroidVersion());
			urlConn.setRequestProperty("x_up_deviceid", Constant.getDeviceID());

			OutputStream os = urlConn.getOutputStream();
			DataOutputStream dos = new DataOutputStream(os);

			dos.write(ba);
			dos.flush();
			dos.close();
			os.close();
			InputStream is = urlConn.getInputStream();
			// The log entry records the upload size, for example "data.length= 2048" for a
			// 2048-byte array.
			MainInfo.GetInstance().AddFlowLog("用户上报 SendRequestTool.java data.length= " + ba.length + " 字节", "flowlog.txt");
			// Unlike sendRemoteRequest, the reply is decoded with the platform default charset.
			InputStreamReader in = new InputStreamReader(is);
			BufferedReader read = new BufferedReader(in);

			String valueString = null;
			while ((valueString = read.readLine()) != null) {
				strRes = strRes + valueString;
			}
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strRes;
	}
	
}
