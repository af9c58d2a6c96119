/*
 * Shows the user's earlier feedback in a list. The FeedbackListAdapter built in onCreate starts
 * the server fetch from its own constructor. onDestroy forwards to the adapter so that its manager
 * stops delivering results to a closed screen.
 */
package com.evleria.traffic.feedback;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.evleria.traffic.R;

public class FeedbackHistoryAct extends ListActivity {

	EditText m_view_historyList;
	FeedbackListAdapter m_adapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback_conversation_history);
		m_adapter = new FeedbackListAdapter(this); 
		setListAdapter(m_adapter);
		getViews();
		setListeners();
	}

	private void getViews() {
		
	}

	private void setListeners() {
	}

	@Override
	protected void onDestroy() {
		m_adapter.onDestroy();
		super.onDestroy();
	}
}
