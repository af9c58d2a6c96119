/*
 * Fetches the user's feedback history through FeedbackMgr and shows each entry's content and
 * formatted send time as a list row. The constructor starts the request, passing a message from
 * the handler, and opens a progress dialog. The reply comes back to the handler as FEEDBACK_CODE.
 * The handler closes the dialog, then either replaces m_list and refreshes the list on success, or
 * shows an error dialog chosen by arg1.
 */
package com.evleria.traffic.feedback;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evleria.traffic.R;
import com.evleria.uicommon.Constant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FeedbackListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private FeedbackMgr mFeedbackMgr;
	private List<FeedbackObj> m_list = new ArrayList<FeedbackObj>();
	private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final int FEEDBACK_CODE = 1;
	Context m_context;
	
	/**
	 * Construction time, used to decide whether a network error is shown with the timeout message.
	 */
	private Long timestamp;
	
	public FeedbackListAdapter(Context context) {
		m_context = context;
		mInflater = LayoutInflater.from(context);
		mFeedbackMgr = new FeedbackMgr(context);
		timestamp = System.currentTimeMillis();
		// The handler field is already set here, because Java runs field initializers before the
		// constructor body, whatever their position in the source.
		mFeedbackMgr.getMyFeedbacks(handler.obtainMessage(FEEDBACK_CODE));
		Constant.getProgressDialog(context, "正在获取历史评价记录,请稍后");
		
	}
	
	
	@Override
	public int getCount() {
		return m_list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; otherwise its cached ViewHolder
		// avoids repeated findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.feedback_conversation_history_item, null);
			holder = new ViewHolder();

			holder.content = (TextView) convertView
					.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.sendtime);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.content.setText(m_list.get(position).getContent());
		// Entries without a time show an empty string instead of a formatted date.
		holder.time.setText(m_list.get(position).getTime() == null ? "" : dateformat.format(m_list.get(position).getTime()));
		return convertView;
	}

	static class ViewHolder {
		TextView content;
		TextView time;
	}

	public void onDestroy() {
		mFeedbackMgr.calcel();
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FEEDBACK_CODE:
				// Closes the shared progress dialog on every reply, whether it succeeded or
				// failed.
				if(Constant.progressDialog!=null){
					Constant.progressDialog.cancel();
					Constant.progressDialog = null;
				}
				if(msg.arg1 == 0){
					@SuppressWarnings("unchecked")
					List<FeedbackObj> list = (List<FeedbackObj>)msg.obj;
					// A null or empty result keeps the rows already shown.
					if(list!=null && list.size()>0){
						m_list.clear();
						m_list.addAll(list);
						FeedbackListAdapter.this.notifyDataSetChanged();
					}
				}else{
					// Only after more than 5 seconds (5000 ms) does a network error get the
					// timeout message. An error at 3 seconds falls through to the later checks
					// instead.
					if(FeedbackMgr.RESCODE_ERRO_NET == msg.arg1 && (System.currentTimeMillis()-timestamp)>5*1000){
						Constant.getDialog(m_context, m_context
								.getResources().getString(
									R.string.net_timeout)).show();
					}else if(FeedbackMgr.RESCODE_ERRO_SERVER == msg.arg1){
						Constant.getDialog(m_context, m_context
								.getResources().getString(
									R.string.serv_err)).show();
					}else if(FeedbackMgr.RESCODE_ERRO_OTHER == msg.arg1){
						Constant.getDialog(m_context, m_context
							.getResources().getString(
								R.string.serv_err)).show();
					}else{
						Constant.getDialog(m_context, m_context
								.getResources().getString(
										R.string.net_err)).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
}
