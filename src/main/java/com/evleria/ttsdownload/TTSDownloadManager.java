/*
 * Downloads TTS voice data in the background through one shared manager that runs at most one
 * worker thread at a time. download() starts a worker and may cancel and replace the running one.
 * The worker first posts a query to the update server and parses its KEY=VALUE reply. It then
 * checks storage and streams the announced file into a ".download" file, resuming a partial one
 * when possible, and renames it once its length matches the announced size. Every progress step,
 * result and error reaches the registered listeners through onProgressChanged, called on the
 * worker thread.
 */
package com.evleria.ttsdownload;

import com.evleria.flowcount.FlowCount;
import com.evleria.ttsdownload.ui.CheckDownEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class TTSDownloadManager implements DownloadProgressObserver {

	/**
	 * Both ACTION_ and RESCODE_ codes are passed as the action argument of onProgressChanged;
	 * their numbers do not overlap, so a listener can tell progress or cancel events from final
	 * results.
	 */
	public static final int ACTION_CANCEL = 10;
	public static final int ACTION_REPORT_PROGRESS = 11;
	
	public static final int RESCODE_SUCCESS = 0;
	public static final int RESCODE_ERRO_OTHER = 1;
	public static final int RESCODE_DOWNLOAD_ERRO = 2;
	public static final int RESCODE_ERRO_NET = 6;
	public static final int RESCODE_ERRO_SERVER = 7;
	public static final int RESCODE_NO_SD = 8;

	/**
	 * Internal results of checkDownloadEnvIsAvilable; they never reach listeners.
	 */
	private static final int CHECK_ENV_NOMAL = 1000;
	private static final int CHECK_ENV_NOSPACE = 1001;
	private static final int CHECK_ENV_NOSDCARD = 1002;
	
	
	private static TTSDownloadManager m_instance;

	/**
	 * The current or last worker; m_ttsid is the id it was started for and is compared against new
	 * requests.
	 */
	private DownloadTTSThread m_downloadThread;
	private String m_ttsid;

	private CheckDownEnvironment m_checkDownload = null;
	private List<DoanloadProgressListener> m_listenerList = new ArrayList<DoanloadProgressListener>();

	private TTSDownloadManager() {
	}

	public static TTSDownloadManager getInstance() {
		if (m_instance == null) {
			synchronized (TTSDownloadManager.class) {
				if (m_instance == null) {
					m_instance = new TTSDownloadManager();
				}
			}
		}
		return m_instance;
	}

	/**
	 * Sent as the info object with ACTION_REPORT_PROGRESS, carrying the announced total and the
	 * bytes on disk so far.
	 */
	public class ProgressObj {
		public long totalsize;
		public long downloadsize;

		public ProgressObj(long total, long cursize) {
			totalsize = total;
			downloadsize = cursize;
		}
	}

	public interface DoanloadProgressListener {
		public void onDownloadProgressChanged(String ttsid, int action,
				Object info);
	}

	/**
	 * A preload request (isusercancel false) never replaces a running "userthread" and returns
	 * false. A request for the id already downloading returns true without restarting. Otherwise
	 * the old worker is flagged, waited on for up to one second, and ACTION_CANCEL is sent for its
	 * id before the new worker starts. The thread name is what later calls read to tell user and
	 * preload work apart.
	 */
	public synchronized boolean download(String ttsid, String filePath, boolean isusercancel) {
		
		if (m_downloadThread != null
				&& m_downloadThread.isAlive()) {
			if(!isusercancel) {
				if(m_downloadThread.getName().equals("userthread")) {
					return false;
				}
			}
			if(ttsid.equals(m_ttsid)) {
				return true;
			}
			
			try {

				m_downloadThread.cancelDownload();
				m_downloadThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			onProgressChanged(m_ttsid, ACTION_CANCEL,
					null);
		}
		m_ttsid = ttsid;
		m_downloadThread = new DownloadTTSThread(ttsid,filePath);
		if(isusercancel) {
			m_downloadThread.setName("userthread");
		}else {
			m_downloadThread.setName("preloadthread");
		}
		m_downloadThread.start();
		return true;
	}
	
	/**
	 * The destination directory is created before the space check, so the check runs against a
	 * path that exists.
	 */
	private int checkDownloadEnvIsAvilable(String filepath,long m_filesize) {
		if (m_checkDownload == null) {
			m_checkDownload = new CheckDownEnvironment();
		}
		if (!m_checkDownload.check_T_exist()) {
			return CHECK_ENV_NOSDCARD;
		} else {
			File filedestinyDir = new File(filepath);
			if (!filedestinyDir.exists()) {
				filedestinyDir.mkdirs();
			}
			if (!m_checkDownload.check_Available(filepath,m_filesize)) {
				return CHECK_ENV_NOSPACE;
			}
		}
		return CHECK_ENV_NOMAL;
	}

	/**
	 * Adding a listener twice has no effect, so each one is notified once per event.
	 */
	public void registDownloadListener(DoanloadProgressListener listener) {
		if (!m_listenerList.contains(listener))
			m_listenerList.add(listener);
	}

	public void removeDownloadListener(DoanloadProgressListener listener) {
		m_listenerList.remove(listener);
	}

	class DownloadTTSThread extends Thread {

		private static final int BUFFER_SIZE = 1024;
		private static final String serverAddr = "http://tts-update.example:8082/eNaviUpdate/Update?SCR=HVGA&PLATFORM=10&VER=1&MAPDATAVER=1&MODEL=htc&APP=tts&TTSTYPE=1"; 
																																						   
		private String ttsid = "";
		/**
		 * Used when no path is passed; the constructor always ends the path with "/" so folder
		 * names can be appended directly.
		 */
		private String m_filePath = "sdcard/antTTS";
		private boolean mBCancel = false;
		/**
		 * Starts at -1 so the first chunk always produces a report.
		 */
		private int m_persent = -1;

		public DownloadTTSThread(String ttsid,String filePath) {
			this.ttsid = ttsid;
			if(filePath!=null) {
				this.m_filePath = filePath;
			}
			if(!m_filePath.endsWith("/")) {
				m_filePath = m_filePath +"/";
			}
		}

		public void cancelDownload() {
			mBCancel = true;
		}

		/**
		 * Reports only when the whole percentage changes, plus once at completion. For example,
		 * with total 2000, a count of 1990 gives 99; 1999 also gives 99, so no second report. A
		 * count past the total that computes to exactly 100 is held at 99, so 100 is only recorded
		 * when cursize equals totalsize.
		 */
		private void notifyProgressChanged(long totalsize, long cursize) {
			if (cursize != totalsize) {
				int persent = (int) ((cursize * 100) / totalsize);
				if (100 == persent) {
					persent = 99;
				}
				if (m_persent != persent) {
					onProgressChanged(ttsid, ACTION_REPORT_PROGRESS,
							new ProgressObj(totalsize, cursize));
					m_persent = persent;
				}
			} else {
				onProgressChanged(ttsid, ACTION_REPORT_PROGRESS,
						new ProgressObj(totalsize, cursize));
				m_persent = 100;
			}
		}

		@Override
		public void run() {

			// The TTS id is appended as the TTSNAME query parameter of the fixed server query.
			String urlString = "";
			urlString = serverAddr;
			urlString += "&TTSNAME=";
			urlString += ttsid;

			BasicHttpParams httpParams = new BasicHttpParams();
			// Connect and read each time out after 10 seconds; a timeout surfaces as an
			// IOException and is reported as RESCODE_ERRO_OTHER.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			HttpClient m_httpclient = new DefaultHttpClient(httpParams);

			FlowCount fc = FlowCount.getInstance();
			if (fc != null) {
				fc.netStart(urlString, true, true);
			}
			HttpPost httpost = new HttpPost(urlString);
			HttpResponse httpResponse;

			try {
				httpResponse = m_httpclient.execute(httpost);

				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					httpost.abort();
					if (fc != null) {
						fc.netFinish(urlString);
					}
					onProgressChanged(ttsid, RESCODE_ERRO_NET, null);
					return;
				} else {

					HttpEntity entity = httpResponse.getEntity();
					String str_req = null;
					if (entity != null) {
						str_req = EntityUtils.toString(entity);
					}
					if (fc != null) {
						fc.netFinish(urlString);
					}

					if (str_req != null
							&& !"".equals(str_req.trim())) {
						// The reply is a list of KEY=VALUE pairs separated by ';'
						String[] requestparams = str_req.split(";");
						if (requestparams != null && requestparams.length > 0) {
							String param = null;
							int equpos = -1;
							Map<String, String> reqparams = new HashMap<String, String>();
							for (int i = 0; i < requestparams.length; i++) {
								param = requestparams[i];
								equpos = param.indexOf("=");
								if (equpos < 0) {
									continue;
								}
								// Splits on the first "=", so a value may itself contain "="; for
								// "A=x=y" the key is "A" and the value "x=y".
								reqparams.put(
										param.substring(0, equpos),
										param.substring(equpos + 1));
							}

							// Only RES equal to "0" continues; a missing RES also fails, and the
							// server's REASON text, if any, is passed to listeners as info.
							if (reqparams.get("RES") == null||!"0".equals(reqparams.get("RES"))) {
								String reason = "";
								if (reqparams.get("REASON") == null) {
									reason = "未知原因下载失败，请稍后再试。";
								} else {
									reason = reqparams.get("REASON");
								}
								onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
										reason);
								return;
							}
						
							// FILENAME is the address fetched by downloadTTSData, and FILESIZE is
							// the byte count the finished file must match.
							String downloadfilename = reqparams.get("FILENAME");
							String filesize = reqparams.get("FILESIZE");
							if (downloadfilename == null
									|| "".equals(downloadfilename.trim())
									|| filesize == null
									|| "".equals(filesize.trim())) {
								onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
										"获取下载信息出错，请稍后再试");
								return;
							}
							int checkres = checkDownloadEnvIsAvilable(m_filePath,Long.parseLong(filesize));
							if (checkres != CHECK_ENV_NOMAL) {
								switch (checkres) {
								case CHECK_ENV_NOSDCARD:
									onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
											"系统未检测到T卡，请插入T卡后重试。");
									return;
								case CHECK_ENV_NOSPACE:
									onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
											"T卡空间不足，请释放部分空间后再试");
									return;
								}
								return;
							}

							// The local file name is KEY + "." + TYPE; the TTS id passed first
							// becomes the folder under m_filePath.
							String locFolderName = reqparams.get("KEY");
							locFolderName += ("." + reqparams.get("TYPE"));
							downloadTTSData(ttsid, locFolderName,
									downloadfilename, Long.parseLong(filesize));
						} else {
							onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
									"获取下载信息出错，请稍后再试");
							return;
						}

					} else {
						onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
								"获取下载信息出错，请稍后再试");
						return;
					}

				}

			} catch (UnsupportedEncodingException e) {
				onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
						"下载出错，请稍后再试");
			} catch (ClientProtocolException e) {
				onProgressChanged(ttsid, RESCODE_ERRO_NET, null);
			} catch (IOException e) {
				onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
						"下载出错，请检查网络");
			}
		}

		/**
		 * Compares canonical paths, so a name such as "../x" that resolves outside the folder is
		 * rejected. Appending the separator also stops a sibling such as "antTTS2" from matching
		 * "antTTS". An IOException counts as outside.
		 */
		private boolean isInFolder(File folder, File target) {
			try {
				String base = folder.getCanonicalPath();
				String path = target.getCanonicalPath();
				return path.startsWith(base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		private void downloadTTSData(String locFolderName, String locFileName,
				String fileInServer, long filesize) {
			File file = null;
			File downloadfile = null;
			URL url;
			HttpURLConnection conn;
			final int compareLength = 10;
			InputStream is = null;
			FileOutputStream fos = null;
			FileInputStream fis = null;
			FlowCount fc;

			long currflag = 0;

			file = new File(m_filePath + locFolderName);
			if (!file.exists()) {
				file.mkdirs();
			}
			File outputFile = new File(m_filePath + locFolderName,
					"/" + locFileName);
			if (!isInFolder(file, outputFile)) {
				onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
						"获取下载信息出错，请稍后再试");
				return;
			}

			// A finished file of the announced size counts as success without any network access;
			// a file of any other size is removed and downloaded again.
			if (outputFile.exists()) {
				if (outputFile.length() == filesize) {
					onProgressChanged(ttsid, RESCODE_SUCCESS,
							null);
					return;
				} else {
					outputFile.delete();
				}
			}
			// Bytes are written to this temporary name and only renamed to outputFile when
			// complete, so a partial file is never taken for a finished one.
			downloadfile = new File(m_filePath + locFolderName, "/"
					+ locFileName + ".download");
			if (!isInFolder(file, downloadfile)) {
				onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
						"获取下载信息出错，请稍后再试");
				return;
			}
			try {
				if (!downloadfile.exists()) {
					downloadfile.createNewFile();
				} else {

					// Resumes 10 bytes before the end of the partial file so those bytes can be
					// checked against the server. A 5000-byte file gives currflag 4990; a file of
					// 10 bytes or fewer is restarted from zero.
					currflag = downloadfile.length() - compareLength;
					if (currflag <= 0) {
						downloadfile.delete();
						downloadfile.createNewFile();
						currflag = 0;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
						"下载出错，请检查T卡");
				return;
			}

			fc = FlowCount.getInstance();
			if (fc != null) {
				fc.netStart(fileInServer, true, true);
			}

			try {
				url = new URL(fileInServer);
				conn = (HttpURLConnection) url.openConnection();
			} catch (Exception e) {
				if (fc != null) {
					fc.netFinish(fileInServer);
				}
				onProgressChanged(ttsid, RESCODE_ERRO_OTHER,
						"下载出错,请检查网络");
				return;
			}

			try {
				if (currflag > 0) {
					// Requests the data from currflag onward. The local file is opened for reading
					// only so its last 10 bytes can be compared.
					conn.setRequestProperty("RANGE", "bytes=" + currflag + "-");
					fis = new FileInputStream(downloadfile);
				} else {
					fos = new FileOutputStream(downloadfile);
				}
			} catch (Exception e) {
				mBCancel = true;
				if (fc != null) {
					fc.netFinish(fileInServer);
				}
				onProgressChanged(ttsid, RESCODE_DOWNLOAD_ERRO, null);
				return;
			}

			try {
				is = conn.getInputStream();

				// When resuming, the last bytes of the partial file must match
				// the first bytes the server sends back for the range
				if (currflag > 0) {
					byte[] fisbyte = new byte[compareLength];
					byte[] isbyte = new byte[compareLength];
					// Skips to currflag in the local file and reads its last 10 bytes. The first
					// 10 bytes read from the server are consumed here, so the stream is then
					// positioned exactly at the end of the local file.
					fis.skip(currflag);
					fis.read(fisbyte);
					is.read(isbyte);
					for (int i = 0; i < compareLength; i++) {
						if (mBCancel) {
							if (fis != null) {
								fis.close();
								fis = null;
							}
							if (is != null) {
								
									is.close();

							}
							onProgressChanged(ttsid, ACTION_CANCEL,
									null);
							return;
						}
						// A mismatch means the server copy differs from the partial file, so the
						// partial file is deleted and ACTION_CANCEL is reported; the next request
						// starts from scratch.
						if (fisbyte[i] != isbyte[i]) {
							if (fis != null) {
								fis.close();
								fis = null;
							}
							if (is != null) {
									is.close();
							}
							downloadfile.delete();
							onProgressChanged(ttsid, ACTION_CANCEL,
									null);
							return;
						}
					}
				}
				if (fis != null) {
					fis.close();
					fis = null;
				}
			} catch (Exception e) {
				mBCancel = true;
				if (fis != null) {
					try {
						fis.close();
						fis = null;
					} catch (IOException e1) {
					}
				}
				if (fc != null) {
					fc.netFinish(fileInServer);
				}
				onProgressChanged(ttsid, RESCODE_DOWNLOAD_ERRO, null);
				return;
			}
			long totalRead = 0;
			
			if (fc != null) {
				fc.netStart(fileInServer, true, true);
			}
			try {
				if (currflag <= 0) {
					fos = new FileOutputStream(downloadfile);
				} else {
					// When resuming, the file is appended to, and the count starts from its full
					// length. In the example, it starts at 5000 while the stream continues at
					// server offset 5000.
					fos = new FileOutputStream(downloadfile, true);
					totalRead = downloadfile.length();
				}
				byte[] b = new byte[BUFFER_SIZE];
				int len;
				while ((len = is.read(b)) != -1) {
					// The chunk already read is written before stopping, so the partial file keeps
					// every byte received and can be resumed later.
					if (mBCancel) {
						fos.write(b, 0, len);
						fos.flush();
						is.close();
						fos.close();
						conn.disconnect();
						if (fc != null) {
							fc.netFinish(fileInServer);
						}

						onProgressChanged(ttsid, ACTION_CANCEL, null);
						return;
					}
					totalRead += len;
					fos.write(b, 0, len);
					fos.flush();
					notifyProgressChanged(filesize, totalRead);
				}
				fos.flush();
				is.close();
				fos.close();
				if (fc != null) {
					fc.netFinish(fileInServer);
				}
				if (outputFile.exists()) {
					outputFile.delete();
				}
				// A stream that ended short of FILESIZE is reported as RESCODE_DOWNLOAD_ERRO and
				// the ".download" file is kept for a later resume.
				if (downloadfile.length() == filesize) {
					downloadfile.renameTo(outputFile);
					onProgressChanged(ttsid, RESCODE_SUCCESS,
							null);
				} else {
					onProgressChanged(ttsid, RESCODE_DOWNLOAD_ERRO, null);
				}
				return;
			} catch (Exception e) {
				if (fc != null) {
					fc.netFinish(fileInServer);
				}
				onProgressChanged(ttsid, RESCODE_DOWNLOAD_ERRO, null);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Listeners run synchronously on the calling thread, usually the worker. info is a ProgressObj
	 * for progress, a message String for RESCODE_ERRO_OTHER, and null otherwise.
	 */
	public void onProgressChanged(String ttsid, int action, Object info) {

		if (m_listenerList != null && m_listenerList.size() > 0) {
			for (int i = 0; i < m_listenerList.size(); i++) {
				DoanloadProgressListener listener = m_listenerList.get(i);
				listener.onDownloadProgressChanged(ttsid, action, info);
			}
		} else {
			return;
		}
	}

	/**
	 * A non-user cancel cannot stop a "userthread" and returns false. Otherwise the worker is only
	 * flagged and stops at its next check. Returns true also when nothing is running.
	 */
	public boolean cancleDownload(boolean isuser) {
		if (m_downloadThread != null && m_downloadThread.isAlive()) {
			if(m_downloadThread.getName().equalsIgnoreCase("userthread")) {
				if(!isuser) {
					return false;
				}
			}
			m_downloadThread.cancelDownload();
		}
		return true;
	}

}
