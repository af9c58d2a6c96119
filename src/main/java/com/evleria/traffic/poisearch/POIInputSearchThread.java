/*
 * Runs one keyword suggestion request on a background thread and fills a caller-supplied list with
 * the returned names. The caller shares resList and waits on its monitor, and each exit path from
 * run ends with a notify on it. Exits caused by a stop first insert "STOP&&STOP" at index 0.
 * m_bRun, cleared by ThreadStop or setRunFlag, is checked before the request and again between
 * each later stage.
 */
package com.evleria.traffic.poisearch;

import com.evleria.flowcount.FlowCount;
import com.evleria.tools.ByteBuffer;
import com.evleria.traffic.service.MainInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;

public class POIInputSearchThread extends Thread
{
	private List<String> resList;
	private String strKey;
	private int lat,lon;

	private boolean m_bRun=true;

	public POIInputSearchThread(final List<String> resList , final String strKey, int lon, int lat) 
	{
		this.resList=resList;
		this.strKey=strKey;
		this.lon=lon;
		this.lat=lat;
		m_bRun =true;
	}
	
	public void ThreadStop()
	{
		m_bRun =false;
	}
	
	public void setRunFlag(boolean flag)
	{
		m_bRun =flag;
	}

	@Override
	public void run()
	{
		try
		{
			if(!m_bRun)
			{
				String stopWord="STOP&&STOP";
				resList.add(0,stopWord);
				synchronized (resList)
				{
					resList.notify();
				}
				return;
			}
			
			BasicHttpParams params = new BasicHttpParams();
			HttpClient httpClient = new DefaultHttpClient(params);

			// The keyword is URL-encoded twice, so a space becomes "+" and then "%2B".
			String url_post = "http://app2.poi-server.example:8081/AntPoi/AntPoi?KW="+ URLEncoder.encode(URLEncoder.encode(strKey, "UTF-8"), "UTF-8")+"&lon="+this.lon+"&lat="+this.lat+"&type="+2; 	

			HttpPost httpost = new HttpPost(url_post);
			FlowCount flowCount = FlowCount.getInstance();
			if (flowCount!=null) {
				// Paired with netFinish on each path below that does not end in an exception.
				flowCount.netStart(url_post, true, true);
			}
			HttpResponse response = httpClient.execute(httpost);
			if(!m_bRun)
			{
				String stopWord="STOP&&STOP";
				resList.add(0,stopWord);
				synchronized (resList)
				{
					resList.notify();
				}
				if (flowCount!=null) {
					flowCount.netFinish(url_post);
				}
				return;
			}
			if (response != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) 
			{
				HttpEntity inputEntity = response.getEntity();
				
				// getContentLength is negative when the length is unknown, so such responses, like
				// empty ones, end with only a notify and no names.
				int insize =(int)inputEntity.getContentLength();
				// Logs the size in KB; for example, 3072 bytes gives "数据大小3.00K".
				MainInfo.GetInstance().AddFlowLog("预搜索 POIInputSearchThread.java 关键字："+strKey+" "+String.format("数据大小%.2fK",(float)insize/1024), "flowlog.txt");
				if (insize <=0)
				{
					synchronized (resList)
					{
						resList.notify();
					}
					
					if (flowCount!=null) {
						flowCount.netFinish(url_post);
					}
					return;
				}
				if(!m_bRun)
				{
					String stopWord="STOP&&STOP";
					resList.add(0,stopWord);
					synchronized (resList)
					{
						resList.notify();
					}
					if (flowCount!=null) {
						flowCount.netFinish(url_post);
					}
					return;
				}
				DataInputStream dis = new DataInputStream(inputEntity.getContent());
				byte[] buffer = readBody(dis, insize);
				dis.close();
				if (flowCount!=null) {
					flowCount.netFinish(url_post);
				}
				if(!m_bRun)
				{
					String stopWord="STOP&&STOP";
					resList.add(0,stopWord);
					synchronized (resList)
					{
						resList.notify();
					}
					return;
				}
				// The body holds one mode byte, then for mode 2 an int count followed by
				// length-prefixed names; any other mode adds nothing to the list.
				ByteBuffer myBuffer=ByteBuffer.wrap(buffer);
				int resultMode = myBuffer.get();
				if(resultMode==2)
				{
					analyseInputStream(myBuffer);
				}
				
				if(!m_bRun)
				{
					String stopWord="STOP&&STOP";
					resList.add(0,stopWord);
					synchronized (resList)
					{
						resList.notify();
					}
					return;
				}
				synchronized (resList)
				{
					resList.notify();
				}
			}
			//没找到数据
			else 
			{
				synchronized (resList)
				{
					resList.notify();
				}
				if (flowCount!=null) {
					flowCount.netFinish(url_post);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			synchronized (resList)
			{
				resList.notify();
			}
		}
	}
	

	/**
	 * Reads exactly size bytes in chunks of at most 8192, so 10000 bytes are read as 8192 then
	 * 1808. A stream that ends early throws EOFException, which the catch in run turns into a
	 * plain notify.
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
	 * 从收到的数据流中分析出预搜索的名称列表
	 */
	private void analyseInputStream(ByteBuffer myBuffer)
	{
		try
		{
			// Each name is a one-byte length followed by getUNIString of that length; a length of
			// zero or less adds an empty string, so one entry is added per record.
			int resCnt = myBuffer.getInt();
			if (resCnt > 0)
			{
				for (int i = 0; i < resCnt; i++)
				{
					String poiName = "";
					int poiLen = (int) myBuffer.get();
					if (poiLen > 0)
					{
						poiName = myBuffer.getUNIString(poiLen);
					}
					resList.add(poiName);
				}
			}
		}
		catch (Exception ex)
		{
			// A parse failure is swallowed, and the names added before it stay in resList.
			ex.printStackTrace();
		}
	}
}
