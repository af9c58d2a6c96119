/*
 * Builds the disclaimer screen in code: a scrolling title and notice, a "do not show again"
 * checkbox, and agree and exit buttons. Tapping the notice opens DisclaimerInfo. Agree logs the
 * action, opens MapActivity, stores the disclaimer preference as the inverse of the checkbox and
 * finishes. Exit logs, calls freeAppInfoStat and finishes. A registration form with a name field
 * and a split email field is built into layout_reg. mHandler reads pipe-delimited server replies
 * to store userName and eMail or to show error dialogs.
 */
package com.evleria.traffic.act;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleria.entry.service.SettingService;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.BaseActivity;
import com.evleria.traffic.MapActivity;
import com.evleria.traffic.R;
import com.evleria.uicommon.Constant;

public class Disclaimer extends BaseActivity {
	private SettingService mSettingService;
	private CheckBox cb_notShow;
	/**
	 * Default shared preferences. This activity reads and writes the keys userName, eMail and
	 * disclaimer.
	 */
	private SharedPreferences prefs;
	private LinearLayout layout_reg;
	private EditText et_name;
	private EditText et_mailUser;
	private EditText et_mailType;
	private String eMail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int text_color = Color.rgb(250, 250, 250);
		int lauout_top = 20;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSettingService = new SettingService(getApplicationContext());

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		layout.setBackgroundResource(R.color.bgSearchList);

		ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		LinearLayout layout1 = new LinearLayout(this);
		layout1.setOrientation(LinearLayout.VERTICAL);
		layout1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		LinearLayout layout_title = new LinearLayout(this);
		layout_title.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout_title.setBackgroundResource(R.drawable.bg_search_edit);
		layout_title.setGravity(Gravity.CENTER);
		TextView tv_title = new TextView(this);
		tv_title.setText("软件声明");
		tv_title.setTextSize(20);
		tv_title.setTextColor(Color.BLACK);

		LinearLayout layout_text = new LinearLayout(this);
		layout_text.setOrientation(LinearLayout.VERTICAL);
		layout_text.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		layout_text.setPadding(10, lauout_top, 0, 0);
		TextView tv = new TextView(this);

		// A missing or empty userName (default "") gets the generic greeting. Otherwise the stored
		// name is placed into the HTML notice.
		if (prefs.getString("userName", "").equals("")) {
			tv.setText(Html
					.fromHtml("\t\t尊敬的用户，本业务需要建立数据链接并提供信息推送服务，所产生的流量费用将根据您的套餐资费标准收取，详情请咨询运营商客服热线。 \n\n\n\t\t更多协议说明，请参考《<a href=\"\">畅途路况使用条款及隐私申明</a> 》，如果您确定使用本业务，即表明您同意接受此服务条款与协议。"));
		} else {
			tv.setText(Html
					.fromHtml("\t\t尊敬的 "
							+ prefs.getString("userName", "")
							+ " ，本业务需要建立数据链接并提供信息推送服务，所产生的流量费用将根据您的套餐资费标准收取，详情请咨询运营商客服热线。 \n\n\n\t\t更多协议说明，请参考《<a href=\"\">畅途路况使用条款及隐私申明</a> 》，如果您确定使用本业务，即表明您同意接受此服务条款与协议。"));
		}

		tv.setTextColor(Color.WHITE);
		// The whole TextView is the tap target. The anchor inside it is not made clickable on its
		// own because no LinkMovementMethod is set here.
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Disclaimer.this, DisclaimerInfo.class));
			}
		});

		layout_reg = new LinearLayout(this);
		layout_reg.setOrientation(LinearLayout.VERTICAL);
		layout_reg.setPadding(10, 10, 10, 10);

		TextView tv_name = new TextView(this);
		tv_name.setText("用户名：");
		tv_name.setTextColor(Color.WHITE);
		et_name = new EditText(this);
		et_name.setSingleLine(true);
		et_name.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		LinearLayout layout_mailAdr = new LinearLayout(this);
		layout_mailAdr.setOrientation(LinearLayout.HORIZONTAL);
		layout_mailAdr.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		TextView tv_mail = new TextView(this);
		tv_mail.setText("邮箱：");
		tv_mail.setTextColor(Color.WHITE);
		et_mailUser = new EditText(this);
		et_mailUser.setSingleLine(true);
		et_mailUser.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.2f));
		// The user part, the @ sign and the domain part share one horizontal row, sized by weights
		// 1.2, 2.0 and 1.2.
		TextView tv_at = new TextView(this);
		tv_at.setText("@");
		tv_at.setTextColor(Color.WHITE);
		tv_at.setTextSize(22);
		tv_at.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2.0f));
		et_mailType = new EditText(this);
		et_mailType.setSingleLine(true);
		et_mailType.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.2f));

		layout_reg.addView(tv_name);
		layout_reg.addView(et_name);
		layout_reg.addView(tv_mail);
		layout_mailAdr.addView(et_mailUser);
		layout_mailAdr.addView(tv_at);
		layout_mailAdr.addView(et_mailType);
		layout_reg.addView(layout_mailAdr);

		layout_title.addView(tv_title);
		layout_text.addView(tv);
		layout1.addView(layout_title);

		prefs.getString("userName", "").equals("");

		layout1.addView(layout_text);
		sv.addView(layout1);

		LinearLayout layout_check = new LinearLayout(this);
		layout_check.setGravity(Gravity.LEFT);
		cb_notShow = new CheckBox(this);
		// The box starts checked, so by default agreeing stores disclaimer = false.
		cb_notShow.setChecked(true);
		TextView tv_check = new TextView(this);
		tv_check.setText("不再显示");
		tv_check.setTextColor(text_color);
		// For the name 匿名用户 the checkbox is not shown. It still exists and stays checked, so
		// agreeing still stores false.
		if (!prefs.getString("userName", "").equals("匿名用户")) {
			layout_check.addView(cb_notShow);
			layout_check.addView(tv_check);
		}

		LinearLayout layout_btn = new LinearLayout(this);
		Button btn_agree = new Button(this);
		btn_agree.setText("同意");
		btn_agree
				.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
						1.0f));
		btn_agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((ApplicationEx) getApplication()).addActionInfo(
						"Disclaimer", "agree", "TrafPlayer");
				startActivity(new Intent(Disclaimer.this, MapActivity.class));

				// Stored as the inverse of the checkbox: checked writes false, unchecked writes
				// true.
				prefs.edit().putBoolean("disclaimer", !cb_notShow.isChecked())
						.commit();
				finish();
			}
		});
		Button btn_cancle = new Button(this);
		btn_cancle.setText(R.string.ui_exit);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((ApplicationEx) getApplication()).addActionInfo(
						"Disclaimer", "disagree", "");
				((ApplicationEx) getApplication()).freeAppInfoStat();

				finish();
			}
		});
		btn_cancle
				.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
						1.0f));
		layout_btn.addView(btn_agree);
		layout_btn.addView(btn_cancle);

		// Weights 1, 5 and 5 split the vertical space among the scroll area, the checkbox row and
		// the button row.
		layout.addView(sv, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));
		layout.addView(layout_check, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 5.0f));
		layout.addView(layout_btn, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 5.0f));
		addContentView(layout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
	}

	/**
	 * Every message first dismisses and clears the shared Constant.progressDialog. what 532 shows
	 * a network error. Otherwise obj is split on "|": "110|1" gives the nickname sensitive-word
	 * error, and "110" with any other second field gives the email error. "0|name" stores the name
	 * and eMail, opens MapActivity, sets disclaimer and finishes. "1" reports that the name is
	 * taken, and any other code gives a registration error.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Constant.progressDialog != null) {
				Constant.progressDialog.dismiss();
				Constant.progressDialog = null;
			}
			if (msg.what == 532) {
				Constant
						.getDialog(Disclaimer.this,
								getResources().getString(R.string.net_err))
						.show();
			} else if (msg.obj != null) {
				String obj = msg.obj.toString();
				String code = obj.split("\\|")[0];
				if (code.equals("110")) {
					if ("1".equals(obj.split("\\|")[1])) {
						Constant
								.getDialog(
										Disclaimer.this,
										getResources()
												.getString(
														R.string.nickname_sensitive_words_error))
								.show();
					} else {
						Constant
								.getDialog(
										Disclaimer.this,
										getResources()
												.getString(
														R.string.email_sensitive_words_error))
								.show();
					}
				} else if (code.equals("0")) {
					String name = obj.split("\\|")[1];
					prefs.edit().putString("userName", name).commit();
					prefs.edit().putString("eMail", eMail).commit();
					startActivity(new Intent(Disclaimer.this, MapActivity.class));
					// Same inverse rule as the agree button: checked stores false, unchecked
					// stores true.
					if (cb_notShow.isChecked()) {
						prefs.edit().putBoolean("disclaimer", false).commit();
					} else {
						prefs.edit().putBoolean("disclaimer", true).commit();
					}
					finish();
				} else if (code.equals("1")) {
					Constant
							.getDialog(
									Disclaimer.this,
									getResources()
											.getString(
													R.string.user_name_presence))
							.show();
				} else {
					Constant
							.getDialog(Disclaimer.this,
									getResources().getString(R.string.reg_err))
							.show();
				}
			}
		}
	};
}
