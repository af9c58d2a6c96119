/*
 * Encodes a parameter map as a URL-encoded form and POSTs it, retrying on IOException. The three
 * settings are plain fields read on each attempt, so they must be set before sendEvleriaBugPost.
 * Left at 0, both timeouts are 0, which HttpURLConnection treats as no timeout, and no retry is
 * made.
 */
package com.evleria.cra.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a crash report as an HTTP form POST.
 */
public class HttpRequest
{
	private int connectionTimeOut = 0;
	private int socketTimeOut = 0;
	private int maxNrRetries = 0;

	public void setConnectionTimeOut(int connectionTimeOut)
	{
		this.connectionTimeOut = connectionTimeOut;
	}

	public void setSocketTimeOut(int socketTimeOut)
	{
		this.socketTimeOut = socketTimeOut;
	}

	public void setMaxNrRetries(int maxNrRetries)
	{
		this.maxNrRetries = maxNrRetries;
	}

	/**
	 * POSTs the parameters as application/x-www-form-urlencoded (UTF-8); a null value is sent
	 * empty. A failed attempt (no connection, timeout, status 400 or above) is repeated up to
	 * maxNrRetries more times, and the last failure is thrown.
	 */
	public void sendEvleriaBugPost(URL url, Map<String, String> parameters) throws IOException
	{
		// Pairs follow the map's iteration order; a CrashReportData gives ReportField order.
		// Example: key "a b" with value "x&y" becomes a+b=x%26y.
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : parameters.entrySet())
		{
			if (form.length() > 0)
			{
				form.append('&');
			}
			String value = entry.getValue();
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
		}
		byte[] body = form.toString().getBytes("UTF-8");

		// The body is built once and reused. retries counts repeats after the first try, so
		// maxNrRetries 3 allows up to four attempts.
		int retries = 0;
		while (true)
		{
			try
			{
				post(url, body);
				return;
			}
			catch (IOException e)
			{
				if (retries >= maxNrRetries)
				{
					throw e;
				}
				retries++;
			}
		}
	}

	private void post(URL url, byte[] body) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try
		{
			conn.setConnectTimeout(connectionTimeOut);
			conn.setReadTimeout(socketTimeOut);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length streaming sends Content-Length and writes the body without buffering it
			// again.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// Any code below 400, including 3xx, counts as success.
			int code = conn.getResponseCode();
			if (code >= 400)
			{
				throw new IOException("HTTP " + code + " from " + url);
			}
		}
		finally
		{
			// This runs on success and on failure alike, so each retry opens a fresh connection.
			conn.disconnect();
		}
	}
}
