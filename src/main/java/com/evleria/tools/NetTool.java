/*
 * Wraps HTTP GET requests for the app. getInputStream hands back the raw response stream from a
 * per-instance HttpClient, which closeConn later shuts down. The static getData reads the whole
 * body into a trimmed UTF-8 string and reports failures as PREFIX plus an error code. Both
 * HttpClient paths fall back to a plain URLConnection when the request throws. Both read the APN
 * through the static context, so setContext should run first. getData and its fallback send the
 * static header fields, which callers fill in beforehand.
 */
package com.evleria.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NetTool
{
	//定义错误码
	/**
	 * 网络错误
	 */
	public static final int ERROR_NET = 1000000;
	/**
	 * 错误的头格式
	 */
	public static final int ERROR_NO_HEADER = 1000001;
	/**
	 * 服务器错误
	 */
	public static final int ERROR_SERVER = 1000002;
	/**
	 * 无数据返回
	 */
	public static final int ERROR_NO_DATA = 1000003;
	/**
	 * 异常
	 */
	public static final int ERROR_EXP = 1000004;

	/**
	 * Error results are this prefix followed by a code, e.g. "error=1000002" for an HTTP status of
	 * 400 or above, so callers can tell them apart from body text.
	 */
	public static final String PREFIX = "error="; 

	//连接每一步超时时间
	private static final int TIMEOUT = 1000*15;
	
	/**
	 * Read by ApnHelper in getInputStream and getData.
	 */
	private static Context mContext = null;

	/**
	 * Header values shared by every getData call; strIMSI is sent only when non-empty, and
	 * strLicense defaults to "-1,-1,-1".
	 */
	public static String strUserAgent=null;
	public static String strAppInfo=null;
	public static String strIMSI=null;
	public static String strMDN=null;
	public static String strModel=null;
	public static String strLicense = "-1,-1,-1";
	
	public static void setContext(Context context)
	{
		mContext = context;
	}
	/**
	 * Replaced on each getInputStream call, so closeConn only shuts down the client from the
	 * latest call.
	 */
	private HttpClient m_oHttpClient = null;

	public InputStream getInputStream(String strUrl)
	{
		InputStream is = null;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
		m_oHttpClient = new DefaultHttpClient(httpParams);
		try
		{
			URL url = new URL(strUrl);
			ApnHelper p=new ApnHelper(mContext);
			int netType=p.getNetWorkType();
			ApnInfo ai = p.getDefaultAPN();
			// A proxy is set only when the network type is 0 and the APN user name starts with
			// "ctwap"; the proxy port is fixed at 80.
			if((netType==0) && (ai.getUser().toLowerCase().startsWith("ctwap")))
			{
				String host=null;
				if(ai!=null)
					host=ai.getProxy();
				if(host!=null && !host.equals(""))
				{
					HttpHost proxy=new HttpHost(host, 80);
					m_oHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}
			HttpGet pageGet = new HttpGet(url.toURI());
			// No headers are added and the status is not checked, so an error page comes back as
			// an ordinary stream.
			HttpResponse response = m_oHttpClient.execute(pageGet);
			//返回数据
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		}
		catch(Exception e)
		{
			//改用URLConnection重试
			
			is = getInputStream_URLConn(strUrl);
		}
		return is;
	}
	
	public void closeConn()
	{
		// Shutting down the connection manager closes the connection, so read the stream before
		// calling this.
		if(m_oHttpClient != null)
			m_oHttpClient.getConnectionManager().shutdown();
	}
	
	private InputStream getInputStream_URLConn(String strUrl)
	{
		InputStream is = null;
		try
		{
			URL url= new URL(strUrl);
			URLConnection conn = url.openConnection();
			// Only the connect timeout is set on this path; reads have no limit from here.
			conn.setConnectTimeout(TIMEOUT);
			is = conn.getInputStream();
		}
		catch(Exception e)
		{
		}
		return is;
	}

	/**
	 * The client is built per call, and the finally block shuts it down on every return, including
	 * the fallback's.
	 */
	public static String getData(String strUrl)
	{
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try
		{
			URL url= new URL(strUrl);
			InputStream is;
			int code;
			try
			{
				ApnHelper p=new ApnHelper(mContext);
				int netType=p.getNetWorkType();
				ApnInfo ai = p.getDefaultAPN();
				if((netType==0) && (ai.getUser().toLowerCase().startsWith("ctwap")))
				{
					String host=null;
					if(ai!=null)
						host=ai.getProxy();
					if(host!=null && !host.equals(""))
					{
						HttpHost proxy=new HttpHost(host, 80);
						httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
				}
				HttpGet pageGet = new HttpGet(url.toURI());
				
				pageGet.addHeader("user-agent",strUserAgent);
				pageGet.addHeader("x-up-devcap-appinfo",strAppInfo);
				if(strIMSI!=null && !strIMSI.equals(""))
					pageGet.addHeader("x-up-imsi",strIMSI);
				pageGet.addHeader("x-up-calling-line-id",strMDN);
				pageGet.addHeader("x-up-devcap-platform-id",strModel);
				pageGet.addHeader("x-up-devcap-brewlicense" ,strLicense);
				
				
				HttpResponse response = httpClient.execute(pageGet);
				StatusLine status = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				
				code = status.getStatusCode();
			}
			catch(Exception e)
			{
				//改用URLConnection重试
				return getData_URLConn(strUrl);
			}
			// For a status of 400 or above the body is never read.
			if(code >= 400)
				//服务器错误
				return PREFIX + ERROR_SERVER;
			else
			{
				int nSize = 8192;
				BufferedInputStream buffer = new BufferedInputStream(is, nSize);
				int nCount = 0;
				byte[] data = new byte[nSize];
				int nRes = buffer.read(data, 0, nSize);
				while(nRes != -1)
				{
					nCount += nRes;
					// Growth example: once 8192 bytes are filled, nCount reaches nSize, the buffer
					// grows to 12288 with the old bytes copied, and the next read asks for at most
					// 4096 more.
					if(nCount >= nSize)
					{
						nSize += 4096;
						byte[] dataT = new byte[nSize];
						java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(dataT);
						buf.put(data, 0, nCount);
						data = dataT;
					}
					nRes = buffer.read(data, nCount, nSize-nCount);
				}
				is.close();
				buffer.close();
				if(data.length == 0)
					//无数据返回
					return PREFIX + ERROR_NO_DATA;
				else
				{
					// The whole buffer is decoded, but trim() removes the unfilled zero bytes at
					// the end, since it strips every leading and trailing char at or below U+0020.
					String strcontent = new String(data, 0, nSize, "UTF-8");
					return strcontent.trim();
				}
			}
		}
		catch (Exception e)
		{
			//异常
			return PREFIX + ERROR_EXP;
		}
		finally
		{
			//关闭连接
			httpClient.getConnectionManager().shutdown();
		}
	}
	private static String getData_URLConn(String strUrl)
	{
		try
		{
			String error = PREFIX + ERROR_NET;
			URL url= new URL(strUrl);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			
			//添加headers
			conn.setRequestProperty("user-agent", strUserAgent);
			conn.setRequestProperty("x-up-devcap-appinfo", strAppInfo);
			if(strIMSI!=null && !strIMSI.equals(""))
				conn.setRequestProperty("x-up-imsi", strIMSI);
			conn.setRequestProperty("x-up-calling-line-id", strMDN);
			conn.setRequestProperty("x-up-devcap-platform-id", strModel);
			conn.setRequestProperty("x-up-devcap-brewlicense", strLicense);
			
			//连接并发送
			InputStream is;
			try
			{
				is = conn.getInputStream();
			}
			catch(Exception e)
			{
				// For an HTTP URL this also covers statuses of 400 and above, since getInputStream
				// throws on those.
				return error;
			}
			//读取返回数据
			int nSize = 8192;
			BufferedInputStream buffer = new BufferedInputStream(is, nSize);
			int nCount = 0;
			byte[] data = new byte[nSize];
			int nRes = buffer.read(data, 0, nSize);
			while(nRes != -1)
			{
				nCount += nRes;
				if(nCount >= nSize)
				{
					nSize += 4096;
					byte[] dataT = new byte[nSize];
					java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(dataT);
					buf.put(data, 0, nCount);
					data = dataT;
				}
				nRes = buffer.read(data, nCount, nSize-nCount);
			}
			is.close();
			buffer.close();
			
			error = PREFIX + ERROR_NO_DATA;
			if(data.length != 0)
			{
				String strcontent = new String(data, 0, nSize, "UTF-8");
				strcontent = strcontent.trim();
				return strcontent;
			}
			return error;
		}
		catch(Exception e)
		{
			return PREFIX + ERROR_EXP;
		}
	}
	
	/**
	 * Returns true as soon as any reported network is CONNECTED; false when there is no
	 * ConnectivityManager or no network info.
	 */
	public static boolean isNetworkAvailable(Context context)
    {
        boolean isNetworkAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return isNetworkAvailable;
    }
}
