/*
 * Runs a full POI search for a keyword around the current map center and reports the outcome
 * through a caller-supplied Message. Construction snapshots device details for the request headers
 * and shows a cancelable progress dialog, so the object must be built on a thread with a Looper.
 * run performs the HTTP request, parses records into PoiBase items with marker icons, and sends
 * mResMsg with a status in arg1 and the list in obj. ThreadStop dismisses the dialog and clears
 * m_bRun; run checks that flag after the request and after parsing, and returns there without
 * sending anything.
 */
package com.evleria.traffic.poisearch;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Message;

import com.evleria.flowcount.FlowCount;
import com.evleria.maplet.MapCoordinate;
import com.evleria.obj.PoiBase;
import com.evleria.tools.ByteBuffer;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.service.MainInfo;
import com.evleria.uicommon.Constant;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class POINetSearchThread extends Thread{

	private ProgressDialog progressDialog = null;
	private String x_ipaddress;
	private String x_up_imsi;
	private String x_up_mdn;
	private String x_soft_from;
	private String x_soft_version;
	private String x_cell_code;
	private String x_android_version;
	private String x_up_deviceid;

	private String mQueryKey;
	private Message mResMsg;
	private boolean m_bRun=true;
	
	private Context mContext;
	
	public POINetSearchThread(Context context,  final String queryKey, final Message resMsg) {
		this.mContext=context;
		// mResMsg is sent at most once per run, either with arg1 set to 530, 532 or 533, or, on a
		// connect timeout, with what changed to 538.
		mResMsg = resMsg;
		mQueryKey = queryKey;
		// The header values are read once, here at construction, and reused for the request in
		// run.
		this.x_ipaddress = Constant.GetIPAddress();
		this.x_up_imsi = Constant.getIMSI();
		this.x_up_mdn = Constant.getMDN();
		this.x_soft_from = Constant.getSoftChannel();
		this.x_soft_version = Constant.getSoftVersion();
		this.x_cell_code = Constant.getPhoneTypeCode();
		this.x_android_version = Constant.getAndroidVersion();
		this.x_up_deviceid = Constant.getDeviceID();

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		String showString ="正在搜索 "+ "\"" + mQueryKey + "\" ，"+"请稍候";
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(showString);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);

		// Cancelling the dialog sends a copy of mResMsg with what=540 but does not stop the thread.
		// Exceptions from sendToTarget are swallowed here and below, so a failed send cannot end
		// the callback or the thread.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				if (mResMsg != null) {
					try {
						Message cancelMsg = Message.obtain(mResMsg);
						cancelMsg.what = 540;
						cancelMsg.sendToTarget();
					} catch (Exception e) {
					}
				}

			}
		});

		progressDialog.show();
		m_bRun=true;
	}
	
	public void ThreadStop()
	{
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
        }
		m_bRun =false;
	}

	@Override
	public void run() {
		
		// The search origin is the map's center at the moment run starts, with x used as longitude
		// and y as latitude.
		MapCoordinate coor=new MapCoordinate();
		ApplicationEx mApplication=(ApplicationEx) mContext.getApplicationContext();
		mApplication.getMapAct().getMap().getController().getCenter(coor);
		int lon=coor.x;
		int lat=coor.y;
		

		try {
			// Connect and socket timeouts are both 30 seconds, and the query asks for at most 50
			// results with type=1.
			int limitCnt=50;
			BasicHttpParams params = new BasicHttpParams(); //创建 httpParameter 对象
			HttpConnectionParams.setConnectionTimeout(params, 30000); //设置连接超时
			HttpConnectionParams.setSoTimeout(params, 30000);  // 设置请求超时
			HttpClient httpClient = new DefaultHttpClient(params); // 设置参数
			
			
			StringBuilder strBuffer = new StringBuilder();
			strBuffer.append("http://app2.poi-server.example:8081/AntPoi/AntPoi?");
			strBuffer.append("KW="+ URLEncoder.encode(URLEncoder.encode(mQueryKey, "UTF-8"), "UTF-8")+"&lon="+lon+"&lat="+lat+"&limit="+limitCnt+"&type="+1); 
			String url_post = strBuffer.toString();
			HttpPost httpost = new HttpPost(url_post);
			httpost.addHeader("x_ipaddress", x_ipaddress);
			httpost.addHeader("x_up_imsi", x_up_imsi);
			httpost.addHeader("x_up_mdn", x_up_mdn);
			httpost.addHeader("x_soft_from", x_soft_from);
			// Only the version header value is URL-encoded; the other headers are sent as they
			// were read.
			httpost.addHeader("x_soft_version", URLEncoder.encode(x_soft_version, "UTF-8"));
			httpost.addHeader("x_cell_code", x_cell_code);
			httpost.addHeader("x_android_version", x_android_version);
			httpost.addHeader("x_up_deviceid", x_up_deviceid);
			
			FlowCount flowCount = FlowCount.getInstance();
			if (flowCount!=null) {
				flowCount.netStart(url_post, true, true);
			}
			
			HttpResponse response = httpClient.execute(httpost);

			// A stop during the request dismisses the dialog and ends the run without sending a
			// message.
			if(!m_bRun)
			{
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (flowCount!=null) {
					flowCount.netFinish(url_post);
				}
				return;
			}
			
			// A non-OK status here, and an unknown or zero content length below, both report arg1
			// 532 and end the run.
			if (response == null || HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) 
			{
				if (mResMsg != null)
				{
					mResMsg.arg1 = 532;
					try {
						mResMsg.sendToTarget();
					} catch (Exception e) {
					}
				}
				//结束进度对话框
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (flowCount!=null) {
					flowCount.netFinish(url_post);
				}
				return;
			}
			
			HttpEntity inputEntity = response.getEntity();
			
			int insize =(int)inputEntity.getContentLength();
			MainInfo.GetInstance().AddFlowLog("网络搜索 POINetSearchThread.java 关键字："+mQueryKey+" "+String.format("数据大小%.2fK",(float)insize/1024), "flowlog.txt");
			if (insize <=0)
			{
				if (mResMsg != null)
				{
					mResMsg.arg1 = 532;
					try {
						mResMsg.sendToTarget();
					} catch (Exception e) {
					}
				}
				//结束进度对话框
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				if (flowCount!=null) {
					flowCount.netFinish(url_post);
				}
				return;
			}
			
			DataInputStream dis = new DataInputStream(inputEntity.getContent());
			// readBody reads exactly insize bytes; a short stream throws EOFException, which the
			// IOException catch reports as 532.
			byte[] buffer = readBody(dis, insize);
			dis.close();
			if (flowCount!=null) {
				flowCount.netFinish(url_post);
			}

			
			ByteBuffer myBuffer=ByteBuffer.wrap(buffer);
			// Only mode byte 1 is parsed; any other mode reports 532 unless the thread was
			// stopped.
			int resultMode = myBuffer.get();
			if(resultMode==1)
			{
				List<PoiBase> resList = analyseInputSteam(myBuffer);
				
				if(!m_bRun)
				{
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					
					return;
				}
				if (mResMsg != null)
				{
					// A null list (from a parse failure) or an empty one gives 533, otherwise 530;
					// in both cases obj is set to the list, which may be null.
					if (resList == null || resList.size() == 0)
					{
						mResMsg.arg1 = 533;
					}
					else
					{
						mResMsg.arg1 = 530;
					}
					mResMsg.obj = resList;
					try {
						mResMsg.sendToTarget();
					} catch (Exception e) {
					}
				}
			}
			//没找到数据
			else
			{
				if(!m_bRun)
				{
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					return;
				}
				if (mResMsg != null)
				{
					mResMsg.arg1 = 532;
					try {
						mResMsg.sendToTarget();
					} catch (Exception e) {
					}
				}
			}
		} catch (UnknownHostException ex) {  // 无法解析主机
			// This catch and the ConnectTimeoutException catch must stay ahead of the IOException
			// catch, because both types are IOException subclasses and would otherwise be
			// unreachable.
			ex.printStackTrace();
			if (mResMsg != null)
			{
				mResMsg.arg1 = 532;
				try {
					mResMsg.sendToTarget();
				} catch (Exception e) {
				}
			}
		} catch (ConnectTimeoutException ex) {  // 连接超时
			ex.printStackTrace();
			if (mResMsg != null)
			{
				// This path changes what instead of arg1, so the receiver gets 538 as the message
				// code and arg1 keeps its prior value.
				mResMsg.what = 538;
				try {
					mResMsg.sendToTarget();
				} catch (Exception e) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (mResMsg != null)
			{
				mResMsg.arg1 = 532;
				try {
					mResMsg.sendToTarget();
				} catch (Exception ex) {
				}
			}
		}
		
		// Reached after a normal finish or a caught exception; the early-return paths dismiss the
		// dialog themselves.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Reads exactly size bytes in chunks of up to 8192 and throws EOFException if the stream ends
	 * first.
	 */
	private static byte[] readBody(InputStream in, int size) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] chunk = new byte[8192];
		int total = 0;
		while (total < size)
		{
			int n = in.read(chunk, 0, Math.min(chunk.length, size - total));
			if (n < 0)
			{
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			total += n;
		}
		return out.toByteArray();
	}

	/**
	 * 从收到的数据流中分析出需要显示到地图上的数据
	 * @param myBuffer
	 * @return POI列表，无结果或出错时为null
	 */
	private List<PoiBase> analyseInputSteam(ByteBuffer myBuffer)
	{
		List<PoiBase> resList = null;
		try
		{
			// Each record holds an int lon and an int lat, then the name, address and phone, each
			// as a one-byte length plus getUNIString of that length; a length of zero or less
			// gives an empty string.
			int resCnt = myBuffer.getInt();
			if (resCnt > 0)
			{
				resList = new ArrayList<PoiBase>();
				int count = 0;

				for (int i = 0; i < resCnt; i++)
				{
					String poiName = "";
					String address = "";
					String telephone = "";
					// A stop mid-parse returns the records built so far; run then sees m_bRun
					// false and discards them.
					if(!m_bRun)
					{
						return resList;
					}

					int lon = myBuffer.getInt();
					int lat = myBuffer.getInt();

					int poiLen = (int) myBuffer.get();
					if (poiLen > 0)
					{
						poiName = myBuffer.getUNIString(poiLen);

					}
					int addLen = (int) myBuffer.get();
					if (addLen > 0)
					{
						address = myBuffer.getUNIString(addLen);

					}
					int teleLen = (int) myBuffer.get();
					if (teleLen > 0)
					{
						telephone = myBuffer.getUNIString(teleLen);
					}
					// Records at 0,0 or without a name are skipped and use up no icon slot.
					if ((lon != 0 || lat != 0) && poiName != null && poiName.length() > 0)
					{
						PoiBase poi = null;
						// count equals resList.size() here, so the switch always matches a case
						// from 0 to 6. The first seven kept records get icons a to g, and later
						// ones use the constructor without an icon.
						if (count < 7)
						{
							Drawable icon = null;
							switch (resList.size())
							{
							case 0:
								icon = mContext.getResources().getDrawable(R.drawable.poires_a);
								break;
							case 1:
								icon = mContext.getResources().getDrawable(R.drawable.poires_b);
								break;
							case 2:
								icon = mContext.getResources().getDrawable(R.drawable.poires_c);
								break;
							case 3:
								icon = mContext.getResources().getDrawable(R.drawable.poires_d);
								break;
							case 4:
								icon = mContext.getResources().getDrawable(R.drawable.poires_e);
								break;
							case 5:
								icon = mContext.getResources().getDrawable(R.drawable.poires_f);
								break;
							case 6:
								icon = mContext.getResources().getDrawable(R.drawable.poires_g);
								break;
							}
							// The bounds put the icon's bottom center on the point; for example, a
							// 20x30 icon gets (-10, -30, 10, 0).
							icon.setBounds(-icon.getIntrinsicWidth() / 2, -icon.getIntrinsicHeight(), icon.getIntrinsicWidth() / 2, 0);
							poi = new PoiBase(poiName, address, null, telephone, 0, lon, lat, 0,icon);
						}
						else
						{
							poi = new PoiBase(poiName, address, telephone, lon, lat);
						}

						resList.add(poi);
						count++;
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any parse error discards the partial results and returns null, which run reports as
			// 533.
			resList = null;
		}
		return resList;
	}
	
}
