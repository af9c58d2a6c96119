/*
 * Lists text-to-speech voice packages offered by a server, shows which of them sit on external
 * storage, and lets the user pick up to two active voices. The constructor starts a worker thread
 * that posts to the server, falls back to a cached ttslist.txt, scans the per-voice folders and
 * hands the list to the handler, which replaces the rows on the handler's thread. Tapping a row
 * either opens DownloadDialogActivity or edits the "tts" and "tts2" preferences. reloadData then
 * rescans off the handler's thread, and the handler passes the primary voice folder to the
 * service, so setServerImp must be called before that refresh arrives.
 */
package com.evleria.ttsdownload.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evleria.flowcount.FlowCount;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.service.ITIService;
import com.evleria.uicommon.Constant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class RouteItemArrayAdapter extends BaseAdapter {
	private static final String TAG = "RouteItemArrayAdapter";

	private static final int FEEDBACK_CODE = 1;
	private static final int REFLESH_CODE = 2;
	/**
	 * Set at construction; the handler shows the timeout dialog for result code 6 only when more
	 * than 5000 ms have passed since then.
	 */
	private Long timestamp;
	/**
	 * Reset to false at the start of each fetch; the result message is sent only while it is still
	 * false.
	 */
	private boolean m_bCanceled; // 是否取消
	/**
	 * Root folder; each voice lives in a subfolder named by its id, holding Resource.irf or, while
	 * unfinished, Resource.irf.download.
	 */
	private String m_filePath = "sdcard/tts/";
	/**
	 * The constructor ensures this ends with "?" so query parameters can be appended directly.
	 */
	private String m_servaddr = "http://tts-server.example:8082/eNaviUpdate/Update";

	Context m_context;
	private ArrayList<RouteItem> items;

	private boolean setTTS2;

	private LayoutInflater mInflater;
	/**
	 * Reassigned on every getView call, so it only refers to the row being bound at that moment.
	 */
	private ViewHolder holder;

	private SharedPreferences prefs;
	/**
	 * Created when the adapter is built, so messages from the worker threads are handled on the
	 * looper of the thread that constructed it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FEEDBACK_CODE:

				if (Constant.progressDialog != null) {
					Constant.progressDialog.cancel();
					Constant.progressDialog = null;
				}
				// arg1 carries the worker's result: 0 is a list, 6 means no list, 8 means no
				// mounted storage, 1 and 7 show the server error, and anything else the network
				// error. A code 6 that arrives within 5000 ms of construction fails the timeout
				// test and ends in the final else, so it shows the network error instead.
				if (msg.arg1 == 0) {
					@SuppressWarnings("unchecked")
					List<RouteItem> list = (List<RouteItem>) msg.obj;
					// A null or empty list leaves the current rows untouched.
					if (list != null && list.size() > 0) {
						items.clear();
						items.addAll(list);
						notifyDataSetChanged();
					}

				} else if (6 == msg.arg1
						&& System.currentTimeMillis() - timestamp > 5000) {
					Constant.getExitDialog(
							m_context,
							m_context.getResources().getString(
									R.string.net_timeout)).show();
				} else if (7 == msg.arg1) {
					Constant.getExitDialog(
							m_context,
							m_context.getResources().getString(
									R.string.serv_err)).show();
				} else if (1 == msg.arg1) {
					Constant.getExitDialog(
							m_context,
							m_context.getResources().getString(
									R.string.serv_err)).show();
				} else if (8 == msg.arg1) {
					Constant.getExitDialog(m_context,
							m_context.getResources().getString(R.string.no_sd))
							.show();
				} else {
					Constant.getExitDialog(
							m_context,
							m_context.getResources().getString(
									R.string.net_err)).show();
				}
				break;
			case REFLESH_CODE:
				try {
					// The chosen voice's folder is passed to the service when it holds the voice
					// file. mTrafficService must already be set through setServerImp.
					File file = new File(m_filePath + "/"
							+ prefs.getString("tts", ""), "Resource.irf");
					if (file.exists() && file.isFile()) {
						mTrafficService.setTTSDir(m_filePath + "/"
								+ prefs.getString("tts", ""));
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				notifyDataSetChanged();
				break;
			}

		};
	};

	public RouteItemArrayAdapter(Context context, String targetURL,
			String filepath) {

		this.m_context = context;

		mInflater = LayoutInflater.from(m_context);

		// A null or blank argument keeps the default folder; the same holds for the URL below.
		if (filepath != null && !"".equals(filepath.trim())) {
			this.m_filePath = filepath;
		}

		if (targetURL != null && !"".equals(targetURL.trim())) {
			this.m_servaddr = targetURL;
		}
		if (!m_servaddr.endsWith("?")) {
			m_servaddr = m_servaddr + "?";
		}

		File downloadirfile = new File(m_filePath);
		if (!downloadirfile.exists()) {
			downloadirfile.mkdirs();
		}

		items = new ArrayList<RouteItem>();
		timestamp = System.currentTimeMillis();

		// The fetch reports through handler on its own thread; prefs is assigned only after the
		// thread has started.
		getTTSList(m_context, handler.obtainMessage(FEEDBACK_CODE));
		Constant.getProgressDialog(m_context, "正在获取TTS列表，请稍后");
		
		 prefs = PreferenceManager
				.getDefaultSharedPreferences(m_context);
	}

	private ITIService mTrafficService;

	public void setServerImp(ITIService server) {
		mTrafficService = server;
	}

	private void getTTSList(final Context context, final Message notify) {
		// With a null message nothing is started, because there would be no way to report back.
		if (notify != null) {
			new Thread() {
				@Override
				public void run() {
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						notify.arg1 = 8;
						notify.obj = null;
						notify.sendToTarget();
					} else {
						m_bCanceled = false;

						List<RouteItem> list = getTTSListFromServer(m_servaddr
								+ "APP=tts&TTSLISTVERSION=0");
						// An empty or failed server answer falls back to the list cached by an
						// earlier successful fetch.
						if (list == null || list.size() <= 0) {
							list = getTTSListFromLocation();
						}
						if (list != null && list.size() > 0) {
							// Sizes and download states are attached on the worker thread, before
							// the list is handed over.
							attacheRouteItemInfo(list, m_filePath);
							if (notify != null && false == m_bCanceled) {
								notify.arg1 = 0;
								notify.obj = list;
								notify.sendToTarget();
							}
						} else {
							if (notify != null && false == m_bCanceled) {
								notify.arg1 = 6;
								notify.obj = null;
								notify.sendToTarget();
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Only directories count as voice folders; plain files in the root, such as ttslist.txt, are
	 * skipped.
	 */
	private static FileFilter ttsFileFilter = new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	private DecimalFormat doubleformat = new DecimalFormat("#0.00");

	/**
	 * First clears every item's text and success flag, so an item with no matching folder ends up
	 * blank and not downloaded. The folder name is matched against the item id, and only the first
	 * matching item is updated.
	 */
	private void attacheRouteItemInfo(List<RouteItem> list, String filepath) {

		for (RouteItem tempitem : list) {
			tempitem.setItemDescribe("");
			tempitem.setDownloadSuccess(false);
		}

		File srcfile = new File(filepath);

		if (srcfile.exists()) {
			File[] filearray = srcfile.listFiles(ttsFileFilter);

			if (filearray != null) {

				for (File f : filearray) {

					String name = f.getName();

					File ttsfile = new File(f.getPath(), "Resource.irf");

					File ttsdownloadingfile = new File(f.getPath(),
							"Resource.irf.download");

					File tfile = null;

					boolean downloading = false;

					// An unfinished .download file takes precedence over a complete file, so the
					// item is not marked as downloaded while a download is in progress.
					if (ttsdownloadingfile.exists()) {
						tfile = ttsdownloadingfile;
						downloading = true;
					} else if (ttsfile.exists()) {
						tfile = ttsfile;
						downloading = false;
					}
					if (tfile != null) {
						long filesize = tfile.length();

						String describe;

						// at least one full megabyte: show in M, otherwise in K
						if (0L < filesize >> 20) {
							describe = doubleformat.format((double) filesize
									/ 1048576.0)
									+ " M";
						} else {
							describe = doubleformat.format((double) filesize
									/ 1024.0)
									+ " K";
						}
						if (downloading) {
							describe += "  下载未完成";
						}

						for (RouteItem item : list) {

							if (item.getId().equals(name)) {
								item.setItemDescribe(describe.toString());
								if (!downloading) {
									item.setDownloadSuccess(true);
								}
								break;
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Uses 10-second connect and read timeouts and brackets the request with FlowCount netStart
	 * and netFinish, the latter in finally. It returns null on a non-200 status, a missing body or
	 * a network error. A non-empty parse also writes the raw response to ttslist.txt, which
	 * getTTSListFromLocation reads later.
	 */
	private List<RouteItem> getTTSListFromServer(String targetURL) {
		if (targetURL == null)
			return null;
		List<RouteItem> list = null;
		BasicHttpParams parameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(parameters, 10000); /* Timeout Limit */
		HttpConnectionParams.setSoTimeout(parameters, 10000); /* Timeout Limit */

		HttpClient m_httpclient = new DefaultHttpClient(parameters);
		FlowCount flowCount = FlowCount.getInstance();
		if (flowCount != null) {
			flowCount.netStart(targetURL, true, true);
		}
		HttpPost httpost = new HttpPost(targetURL);

		try {

			HttpResponse response = m_httpclient.execute(httpost);

			if (response.getStatusLine().getStatusCode() == 200) {

				HttpEntity entity = response.getEntity();
				String strResult = null;
				if (entity != null) {
					strResult = EntityUtils.toString(entity);
				}
				if (strResult != null) {
					list = getTTSListFromProStr(strResult);
					if (list != null && list.size() > 0) {
						File srcfile = new File(this.m_filePath, "ttslist.txt");
						FileWriter fw = new FileWriter(srcfile);
						BufferedWriter output = new BufferedWriter(fw);
						output.write(strResult);
						output.flush();
						output.close();
						fw.close();
					}
					// The parsed result is returned even when it is null or empty; in that case it
					// is simply not cached.
					return list;
				}

			} else {
				httpost.abort();
			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {

		} catch (IOException e) {

		} finally {
			if (flowCount != null) {
				flowCount.netFinish(targetURL);
			}
		}

		return null;
	}

	/**
	 * For example, "RES=0;LISTNUM=2;LISTDATA=a:Voice A&b:Voice B" yields items (a, "Voice A") and
	 * (b, "Voice B"). Pairs that do not split into exactly two parts on '=' are dropped, and
	 * entries without exactly one ':' are skipped.
	 */
	private List<RouteItem> getTTSListFromProStr(String resultstr) {
		if (resultstr == null || "".equals(resultstr.trim())) {
			return null;
		}
		List<RouteItem> list = null;
		// response is "key=value" pairs separated by ';'; LISTDATA holds
		// "id:title" entries separated by '&'
		String[] pstrRes = resultstr.split(";");

		HashMap<String, String> hMap = new HashMap<String, String>();
		for (int i = 0; i < pstrRes.length; ++i) {
			if (pstrRes[i] != null) {
				String[] pstrT = pstrRes[i].split("=");
				if (pstrT != null && pstrT.length == 2) {
					hMap.put(pstrT[0], pstrT[1]);
				}
			}
		}
		if (hMap.size() <= 0)
			return null;

		String RES = "RES";
		String DATA = "LISTDATA";
		String NUM = "LISTNUM";

		// RES equal to "1" means the server reported failure, so the result is null.
		if (hMap.get(RES) != null && hMap.get(RES).equals("1")) {
			return null;

		} else {

			int listcnt = 1;

			if (hMap.get(NUM) != null) {
				// LISTNUM only sizes the list's initial capacity; a non-numeric value throws
				// NumberFormatException.
				listcnt = Integer.parseInt(hMap.get(NUM));
			}
			String datas = hMap.get(DATA);

			if (datas != null && !"".equals(datas.trim())) {
				list = new ArrayList<RouteItem>(listcnt);

				String[] resarray = datas.split("&");

				for (int i = 0; i < resarray.length; ++i) {
					if (resarray[i] != null) {
						String[] tts = resarray[i].split(":");
						if (tts != null && tts.length == 2) {
							list.add(new RouteItem(tts[0], tts[1]));
						}
					}
				}

			}
		}

		return list;
	}

	/**
	 * Rebuilds the cached response by joining its lines with "\n" and parses it like a server
	 * answer; it returns null when no cache file exists.
	 */
	private List<RouteItem> getTTSListFromLocation() {

		File srcfile = new File(m_filePath, "ttslist.txt");

		if (!srcfile.exists()) {
			return null;
		}
		String liststr = "";
		try {
			BufferedReader input = new BufferedReader(new FileReader(srcfile));

			while (true) {
				String temp = input.readLine();

				if (temp == null) {
					input.close();
					break;
				}
				liststr += temp + "\n";
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		List<RouteItem> list = getTTSListFromProStr(liststr);
		return list;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// Rows are reused through the view tag, so the subviews are looked up only when a row is
		// first inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ttslist_item, null);
			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.describe = (TextView) convertView
					.findViewById(R.id.item_desc);
			holder.btn = (ImageButton) convertView.findViewById(R.id.item_btn);
			holder.mainLayout = (RelativeLayout) convertView
					.findViewById(R.id.mainlayout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RouteItem item = items.get(position);

		holder.title.setText(item.getItemTitle());
		holder.describe.setText(item.getItemDescribe());
		
		// Downloaded voices selected as tts or tts2 show a checked box, other downloaded voices an
		// empty box, and voices not yet downloaded a download icon.
		if (item.isDownloadSuccess()) {
			if (items.get(position).getId().equals(prefs.getString("tts", ""))
					|| items.get(position).getId().equals(prefs.getString("tts2", ""))) {
				holder.btn.setBackgroundResource(R.drawable.ch_list_checkbox_s);
			} else {
				holder.btn.setBackgroundResource(R.drawable.ch_list_checkbox_n);
			}
		} else {
			holder.btn.setBackgroundResource(R.drawable.ui_tts_download);
		}
		// The listener is replaced on every bind so that it always refers to the position
		// currently shown in the row.
		holder.btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				onClickSelectItemButton(position);

			}

		});

		return convertView;
	}

	/**
	 * Downloaded items go to voice selection; the others open the download dialog with the id,
	 * title and root folder.
	 */
	private void onClickSelectItemButton(int position) {
		RouteItem item = items.get(position);
		if (item.isDownloadSuccess()) {
			onClickItem(position);
		} else {

			Intent intent = new Intent(m_context, DownloadDialogActivity.class);
			intent.putExtra("ttsid", item.getId());
			intent.putExtra("ttsname", item.getItemTitle());
			intent.putExtra("filepath", m_filePath);

			m_context.startActivity(intent);
		}

	}

	/**
	 * A downloaded, unselected voice is confirmed and then stored in "tts" if that is empty,
	 * otherwise in "tts2", replacing any earlier second voice. Tapping a selected voice deselects
	 * it: "tts2" is cleared, or "tts2" is promoted into "tts". When the tapped voice is "tts" and
	 * "tts2" is empty, nothing changes, so at least one voice stays chosen.
	 */
	private void onClickItem(int position) {
		final RouteItem item = items.get(position);

		if (item.isDownloadSuccess() && !prefs.getString("tts", "").equals(item.getId()) && !prefs.getString("tts2", "").equals(item.getId())) {
			new AlertDialog.Builder(m_context)
					.setTitle("提示")
					.setMessage("确定将" + item.getItemTitle() + "设置为TTS语音吗？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									((ApplicationEx) m_context
											.getApplicationContext())
											.addActionInfo("TTSListActivity",
													"setTTS",
													item.getItemTitle());
									if(prefs.getString("tts", "").equals("")){
										prefs.edit().putString("tts", item.getId()).commit();
									}else{
										prefs.edit().putString("tts2", item.getId()).commit();
									}	
									reloadData();

								}
							}).setNegativeButton("否", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create().show();
		} else {
			if (item.getId().equals(prefs.getString("tts", ""))) {
				if (!prefs.getString("tts2", "").equals("")) {
					// Promote first, then clear, so the second voice is not lost.
					prefs.edit().putString("tts", prefs.getString("tts2", "")).commit();
					prefs.edit().putString("tts2", "").commit();
				}
			} else if (item.getId().equals(prefs.getString("tts2", ""))) {
				prefs.edit().putString("tts2", "").commit();

			}

			reloadData();
		}

	}

	/**
	 * Rescans the folders on a new thread, then REFLESH_CODE redraws the rows and updates the
	 * service's voice folder.
	 */
	public void reloadData() {
		new Thread() {
			@Override
			public void run() {
				attacheRouteItemInfo(items, m_filePath);
				handler.sendEmptyMessage(REFLESH_CODE);
			}
		}.start();
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * The position doubles as the row id, so ids are not stable across list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView title;
		TextView describe;
		ImageButton btn;
		RelativeLayout mainLayout;
	}
}
