/*
 * Downloads traffic data for one city on a background thread and pushes each decoded entry's level
 * into M3DEngine. The constructor starts the worker. The worker waits on downloadLock until the
 * server-given interval ends or a request is signalled. It then POSTs to TrafInfoMgr4.baseurl,
 * unwraps the body, parses it with TIDataParser and reports the result to the listener from that
 * worker thread. setCityNum and updateTrafInfo go through m_Handler, which changes the shared
 * citynum and requestPending under downloadLock and notifies the worker. The batch time decoded
 * from each response is sent back in the next request.
 */
package com.evleria.maplet.trafinfo;

import android.os.Handler;
import android.os.Message;

import com.evleria.m3d.M3DEngine;
import com.evleria.maplet.MapLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class CityConnector
{
	/**
	 * Status codes passed to TrafInfoStatListener; getTrafficData itself reports DATAUPDATED,
	 * DATAERROR and CHECKNETWORK.
	 */
	public final static int TRAF_STAT_STARTED = 1;
	public final static int TRAF_STAT_STOPED = 2;	
	public final static int TRAF_STAT_CITYCHANGED = 3;	
	public final static int TRAF_STAT_DATAERROR = 4;	
	public final static int TRAF_STAT_DATAUPDATED = 5;
	public final static int TRAF_STAT_NOTRAFINFO = 6;
	public final static int TRAF_STAT_CHECKNETWORK = 7;
	
	public static interface TrafInfoStatListener
	{
		public void onTrafInfoStatChanged(CityConnector cc, int stat);
	}
	
	/**
	 * Cleared only by stop(); the worker checks it after each wait and after each fetch, then
	 * exits.
	 */
	private boolean running = true;
	private TrafInfoStatListener listener;
	private int citynum;
	/**
	 * While set, the worker skips fetching and wakes every TIME_DELAY ms to check again.
	 */
	private boolean mbPaused = false;
	/**
	 * Encoded batch time of the last accepted response for the current city, sent as the batchtime
	 * parameter; reset to 0 on a city change.
	 */
	private int former_batchtime = 0;
	private int cur_batchtime = 0;
	private final static int CITYCHANGE = 3;
	private final static int UPDATEBYEXTERN = 4;
	/**
	 * Once a length-prefixed uncompressed response is accepted this stays false, and later bodies
	 * are never gunzipped.
	 */
	private boolean compressData = true;	//压缩包
	/**
	 * Adds "&comp=1" to the URL; turned off for good when a body matches neither accepted layout.
	 */
	private boolean useCompressProtocal = true;
	/**
	 * Set under downloadLock so a request that arrives while a download is running is not lost:
	 * the next loop pass skips the wait.
	 */
	private boolean requestPending = false;
	
	private Object downloadLock = new Object();	
    /**
     * A Handler built this way binds to the constructing thread's Looper, so CityConnector must be
     * created on a thread that has one.
     */
    Handler m_Handler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
        	switch(msg.what)
        	{
        	// Resets former_batchtime so the next request for the new city sends batchtime=0.
        	case CITYCHANGE:
        		synchronized(downloadLock)
        		{
        			citynum = msg.arg1;
        			former_batchtime = 0;
        			requestPending = true;
        			downloadLock.notify();
        		}
        		break;
        	case UPDATEBYEXTERN:
        		synchronized(downloadLock)
        		{
        			requestPending = true;
        			downloadLock.notify();
        		}
        		break;
        	}                    
        }
    };	
    
    private final static int TIME_DELAY = 1000;
	
	private Thread downLoader = new Thread()
	{
		public void run()
		{
			while(running)
			{
				synchronized(downloadLock)
				{
					try {
						// A pending request means a fetch is due now, so the worker does not wait;
						// a time2wait of 0 waits until notified.
						if(requestPending)
							requestPending = false;
						else if(time2wait > 0)
							downloadLock.wait(time2wait);		//如果time2wait不为0就显示地触发，否则就隐式地触发!!
						else
							downloadLock.wait();		//如果time2wait不为0就显示地触发，否则就隐式地触发!!
					} catch (Exception e) {
					}
					// Cleared after every wake, so a request that arrived during a timed wait is
					// served by this fetch instead of causing a second one.
					requestPending = false;
					downloadLock.notify();
				}
				if(!running)
				{
					//stop the thread;
					break;
				}
				if(mbPaused)
				{
					// Overwrites the server interval, so after resume() the next fetch comes
					// within about a second.
					time2wait = TIME_DELAY;
					continue;
				}
				getTrafficData();
				if(!running)
				{
					//stop the thread;
					break;
				}
			}
		}
	};
	
	
	public CityConnector(TrafInfoStatListener lis)
	{
		// The listener is set before start() because the worker calls it from its own thread.
		listener = lis;
		downLoader.start();
	}
	public void stop()
	{
		// The notify ends an untimed wait, so the loop reaches its running check and exits.
		running = false;
		synchronized(downloadLock)
		{
			downloadLock.notify();
		}
		try
		{
			downLoader.interrupt();
		}
		catch(Exception e)
		{
			
		}
	}
	
	public void resume()
	{
		mbPaused = false;
	}
	
	public void pause()
	{
		mbPaused = true;
	}
	
	public void setCityNum(int citynum)
	{
		// Debounces city changes: if the city goes A to B and back to A within TIME_DELAY, B's
		// message is removed and nothing is posted because citynum is still A.
		m_Handler.removeMessages(CITYCHANGE);
		if(this.citynum != citynum)
		{
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(CITYCHANGE, citynum, 0),TIME_DELAY);			
		}
	}
	
	public void updateTrafInfo()
	{
		// Repeated calls before the handler runs collapse into one request.
		m_Handler.removeMessages(UPDATEBYEXTERN);
		m_Handler.sendMessage(m_Handler.obtainMessage(UPDATEBYEXTERN, 0, 0));
	}
	
	private int time2wait = 0;
	
	/**
	 * Reads exactly len bytes, at most 8192 per read, and throws EOFException if the stream ends
	 * early; len 20000 takes at least three reads.
	 */
	private static byte[] readBytes(DataInputStream in, int len) throws IOException
	{
		if(len < 0)
			throw new IOException("invalid length " + len);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[8192];
		int remaining = len;
		while(remaining > 0)
		{
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if(n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	private void getTrafficData()
	{

		DataInputStream dis = null;
		HttpURLConnection conn = null;
		// Snapshot of the city so the URL and engine keys stay consistent even if citynum changes
		// during the download.
		int city = citynum;
		try
		{
			HttpClient httpClient; 
            
			StringBuffer urlstr = new StringBuffer(String.valueOf(TrafInfoMgr4.baseurl));

			int insize = 0;
			BasicHttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParameters, 15000);							
			httpClient = new DefaultHttpClient(httpParameters);
			
			// A batchtime of 0 or 100000 and above is appended as is; smaller values get a leading
			// "0", so 10330 is sent as "batchtime=010330".
			if(former_batchtime == 0 || former_batchtime >= 100000)
			{
				urlstr.append("/trafficplat/trafficservice?version=2&citynum=");
				urlstr.append(city);
				urlstr.append("&batchtime=");
				urlstr.append(former_batchtime);
				
			}
			else			
			{
				urlstr.append("/trafficplat/trafficservice?version=2&citynum=");
				urlstr.append(city);
				urlstr.append("&batchtime=0");
				urlstr.append(former_batchtime);
			}
			if(useCompressProtocal)
			{
				urlstr.append("&comp=1");
			}
			MapLog.AddTrafFlowLog("getTrafficData URL " +urlstr.toString());
					    
			HttpPost httpost = new HttpPost(urlstr.toString()); 
			HttpResponse  response = null;
			response = httpClient.execute(httpost);
			if (response == null || 200 != response.getStatusLine().getStatusCode()) 
			{ 
				if(response == null)
				{
					MapLog.AddTrafFlowLog("getTrafficData, trafficservice End. response=null");
				}
				else
				{
					MapLog.AddTrafFlowLog("getTrafficData, trafficservice End. respCode="+ response.getStatusLine().getStatusCode());
				}
				httpClient.getConnectionManager().shutdown();
				return; 
		    } 
			HttpEntity inputEntity = response.getEntity();
			// HttpEntity returns -1 when the length is unknown, which falls into the DATAERROR
			// branch below.
			insize = (int)inputEntity.getContentLength();
			int respCode = response.getStatusLine().getStatusCode();
			
			if(!running)
			{
				MapLog.AddTrafFlowLog("getTrafficData, 3 running=false return");
				httpClient.getConnectionManager().shutdown();
				return;
			}
				
			if(insize > 0 && 200 == respCode)
			{
				
				MapLog.AddTrafFlowLog("getTrafficData, flowsize: " + insize + "B");
				dis = new DataInputStream(inputEntity.getContent());		
				byte[] buffer;
				buffer = readBytes(dis, insize);
				dis.close();
				dis = null;										

				if(useCompressProtocal && buffer.length >= 4)
				{
					// The first two bytes are read little-endian as a marker, and the first four
					// bytes are read big-endian as a payload length.
					int compHead = (buffer[0]&0xff)+ ((buffer[1]&0xff)<<8);
					int org_size = (buffer[3]&0xff)+ ((buffer[2]&0xff)<<8)
									 + ((buffer[1]&0xff)<<16) + ((buffer[0]&0xff)<<24);
					if(compHead != 35615 || !compressData)
					{
						// Length-prefixed raw layout: a 104-byte body with org_size 100 keeps
						// bytes 4 to 103.
						if(org_size == buffer.length - 4)
						{
							//copy
							byte[] newbuffer = new byte[org_size];
							System.arraycopy(buffer, 4, newbuffer, 0, org_size);
							buffer = newbuffer;
							compressData = false;
						}
						else
						{
							//error
							MapLog.AddTrafFlowLog("CityConnector getTrafData, return");
							// The body is dropped without a listener notification; the next
							// request omits "&comp=1".
							useCompressProtocal = false;
							httpClient.getConnectionManager().shutdown();
							return;
						}
					}
					else
					{
						//gziptrafdata
						dis = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(buffer)));
						insize = dis.readInt();
						buffer = readBytes(dis, insize);
						dis.close();
						dis = null;
					}
				}

				//parse			
				MapLog.AddTrafFlowLog("getTrafficData, trafficservice End");
				List<TIDataCell> trafs = TIDataParser.parse(buffer);
				buffer = null;
				
				// Each event code is mapped to level 3, 2 or 1 by the ranges below; any code not
				// listed gets 1.
				for (TIDataCell c : trafs)
				{
					int speed = c.speed;
					if(( c.evtcode >= 101 && c.evtcode <= 106 ) 
						|| ( c.evtcode >= 129 && c.evtcode <=130 ) 
						|| ( ( c.evtcode >= 70 && c.evtcode <= 76) ||  c.evtcode == 122 || c.evtcode == 125)
						|| (c.evtcode == 136)
						|| ( c.evtcode >= 142 && c.evtcode <= 143 )
						)
					{
						// Engine key combines city and direction: city 5, dir 1 gives 11.
						M3DEngine.setTrafIDStat(city * 2 + c.dir, c.loccode, c.dir, 3, speed);
					}
					else if((c.evtcode >= 108 && c.evtcode <= 113) || (c.evtcode >= 115 && c.evtcode <= 120) ||(c.evtcode >= 131 && c.evtcode <= 135) 
							|| (c.evtcode >= 138 && c.evtcode <= 140 ) || (c.evtcode == 2))
					{
						M3DEngine.setTrafIDStat(city * 2 + c.dir, c.loccode, c.dir, 2, speed);
					}
					else
					{
						M3DEngine.setTrafIDStat(city * 2 + c.dir,  c.loccode, c.dir, 1, speed);
					}
				}
									
				listener.onTrafInfoStatChanged(this, TRAF_STAT_DATAUPDATED);
				// getShort is signed, so 65536 is added to get the raw 16-bit value. Raw 2159
				// splits into top 1, month 3, day 15 and encodes as 10000 + 300 + 30 = 10330.
				cur_batchtime = TIDataParser.getbatchtime();
				if (cur_batchtime < 0)
					cur_batchtime += 65536;		
				int tmpsum = cur_batchtime;				
				int month = (tmpsum & 0x7ff) >> 5;
				int day = (tmpsum & 0x1f);
				
				cur_batchtime = (cur_batchtime >> 11) * 10000 + month * 100 + day * 2;
				
				synchronized(downloadLock)
				{
					// A batch time from a city that has since changed is discarded, so the reset
					// made by the handler is kept.
					if(city == citynum)
						former_batchtime = cur_batchtime;
				}
				// The server value is in minutes; 0 makes the worker wait until it is notified.
				time2wait = TIDataParser.gettime2wait() * 60 * 1000;
				
				httpClient.getConnectionManager().shutdown();						
			}
			else
			{
				MapLog.AddTrafFlowLog("CityConnector, trafficservice E. insize="+ insize 
						+ "respCode" + respCode);
				listener.onTrafInfoStatChanged(this, TRAF_STAT_DATAERROR);	//数据未下充完全，退出
				httpClient.getConnectionManager().shutdown();
				return;
			}	
		}
		catch(Exception e)
		{
			// Any failure, including a short read or a parse error, is reported as CHECKNETWORK.
			e.printStackTrace();
			MapLog.AddTrafFlowLog(e.getMessage());
			MapLog.AddExceptionLog(e);
			listener.onTrafInfoStatChanged(this, TRAF_STAT_CHECKNETWORK);
		}
		finally
		{
			if(dis != null)
			{
				try
				{
					dis.close();
				}catch(Exception e)
				{
					
				}
			}
			if(conn != null)
			{
				try
				{
					conn.disconnect();
				}catch(Exception e)
				{
					
				}
			}
		}
	}
}
