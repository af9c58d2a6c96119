/*
 * Collects feedback text, an age choice, a gender choice and a star rating, then hands them to
 * FeedbackMgr. The manager posts them on a worker thread and replies through a Message to this
 * activity's handler. On result code 0 the activity opens FeedbackHistoryAct and closes itself;
 * other codes show a network dialog or an error toast. A text watcher keeps the
 * remaining-character label in step with the length filter. onDestroy sets the manager's cancel
 * flag so a late reply is skipped.
 */
package com.evleria.traffic.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evleria.traffic.BaseActivity;
import com.evleria.traffic.R;
import com.evleria.uicommon.Constant;

public class FeedbackAct extends BaseActivity {
	private static final int FEEDBACK_CODE = 1;
	private EditText m_view_edit;
	private Spinner m_spinner_age;
	private Spinner m_spinner_gender;
	private Button m_btn_commit;
	private ImageButton m_btn_listfb;
	private RatingBar m_rating;
	private TextView m_txtremain;
	private FeedbackMgr mFeedbackMgr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window features are requested before setContentView, which Android requires;
		// requesting them afterwards throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mFeedbackMgr = new FeedbackMgr(this);
		setContentView(R.layout.feedback_conversation);
		getViews();
		setListeners();
	}

	private void getViews() {
		m_view_edit = (EditText) findViewById(R.id.edit);
		m_spinner_age = (Spinner) findViewById(R.id.age);
		m_spinner_gender = (Spinner) findViewById(R.id.gender);
		m_btn_commit = (Button) findViewById(R.id.commitButton);
		m_btn_listfb = (ImageButton) findViewById(R.id.listbtn);
		m_rating = (RatingBar) findViewById(R.id.rating);
		m_txtremain = (TextView) findViewById(R.id.txtremain);
		
		// The filter and the remaining-character label share m_maxLength, so the label starts at
		// 255 and cannot go below zero while the filter caps the input.
		m_view_edit.setFilters(new InputFilter[] {

			new InputFilter.LengthFilter(m_maxLength)

			}

		);
		m_txtremain.setText(m_maxLength+"字剩余");
		
		// Only the selected positions are sent, not the labels, so the order of entries in the
		// ages and gender array resources decides the numbers the server receives.
		ArrayAdapter<CharSequence> ageAdapter = ArrayAdapter
				.createFromResource(this, R.array.ages,
						android.R.layout.simple_spinner_item);
		ageAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinner_age.setAdapter(ageAdapter);

		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter
				.createFromResource(this, R.array.gender,
						android.R.layout.simple_spinner_item);
		genderAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinner_gender.setAdapter(genderAdapter);

	}

	private void setListeners() {
		m_btn_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(0);
				String content = m_view_edit.getText().toString();
				// Only a completely empty field is rejected; text made only of spaces is still
				// submitted.
				if(content == null || content.length() == 0){
					Toast.makeText(FeedbackAct.this, "请输入反馈意见", Toast.LENGTH_LONG).show();
					return;
				}
				int genderIndex = m_spinner_gender.getSelectedItemPosition();
				int ageNumIndex = m_spinner_age.getSelectedItemPosition();
				float star = m_rating.getRating();
				// Name and tel are null, so getRequestXmlContent leaves those elements out. The
				// Message comes from this activity's handler with what set to FEEDBACK_CODE, and
				// the manager fills arg1 with its result code before sending it back.
				mFeedbackMgr.commitFeedback(null, content, genderIndex,
						ageNumIndex, star, null, handler
								.obtainMessage(FEEDBACK_CODE));
			}
		});

		m_btn_listfb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(0);
				Intent intent = new Intent();
				intent.setClass(FeedbackAct.this, FeedbackHistoryAct.class);
				startActivity(intent);
			}
		});
		
		m_view_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s != null) {
					// The label shows the room left, for example 10 typed characters give 255 - 10
					// = 245.
					m_txtremain.setText((m_maxLength - s.length()) + "字剩余");
				} else {
					m_txtremain.setText(m_maxLength + "字剩余");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}
	

	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and can show toasts, dialogs and new activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FEEDBACK_CODE:
				// arg1 is FeedbackMgr's result code; 0 means the server's status element was 0.
				if (msg.arg1 == 0) {
					Toast.makeText(
							FeedbackAct.this,
							getResources().getString(R.string.comment_suc),
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent();
					intent.setClass(FeedbackAct.this, FeedbackHistoryAct.class);
					startActivity(intent);
					// Finishing removes the submitted form, so Back from the history screen does
					// not return to it.
					finish();
				} else {
					switch (msg.arg1) {
					case FeedbackMgr.RESCODE_ERRO_NET:
						Constant.getDialog(
								FeedbackAct.this,
								getResources().getString(R.string.net_err))
								.show();
						break;
					default:
						Toast.makeText(
								FeedbackAct.this,
								getResources().getString(R.string.comment_err),
								Toast.LENGTH_LONG).show();
						break;
					}
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Field initializers run at construction, before onCreate, so this value is already 255 when
	 * getViews reads it.
	 */
	private int m_maxLength = 255;

	@Override
	public void onDestroy() {
		// A worker thread that checks the flag after this call does not send its result to the
		// handler.
		mFeedbackMgr.calcel();
		super.onDestroy();
	}
	
}
