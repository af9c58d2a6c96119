/*
 * Builds the app's settings screen from one of two preference layouts, chosen by whether the
 * stored user name is blank or equals the fixed name literal. Checkbox changes are written to the
 * in-memory Setting object and logged through ApplicationEx. The name and e-mail dialogs
 * double-URL-encode their input and pass it to startThread, which runs a RegisterThread. That
 * thread reports back through mHandler, which stores the server-confirmed values in both
 * SettingService and Setting. The reset dialog writes default values to both and then recreates
 * the activity.
 */
package com.evleria.traffic.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.text.Selection;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evleria.download.service.CheckUpdateManager;
import com.evleria.entry.Setting;
import com.evleria.entry.service.SettingService;
import com.evleria.register.RegisterThread;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.BasePreferenceActivity;
import com.evleria.traffic.R;
import com.evleria.traffic.service.MainInfo;
import com.evleria.uicommon.Constant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SettingActivity extends BasePreferenceActivity {
	private SettingService mSettingService;
	private Setting mSettings;
	private EditText et_name, et_email;
	private String mName, mEmail;
	private Dialog nameDialog, mailDialog;
	/**
	 * Cleared in onDestroy so that a RegisterThread reply arriving after the activity is gone does
	 * not open dialogs on it.
	 */
	private boolean isShow = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingService = new SettingService(this);
		// Listeners and dialogs below read and update this one Setting instance rather than
		// re-reading SettingService each time.
		mSettings = mSettingService.getSettings();
		String userName = mSettings.getUserName();
		// A blank or literal name selects the no_imsi layout; the null checks on userName and
		// eMail further down allow for that layout lacking those entries.
		if(userName.equals("匿名用户") || userName.equals("")){
			addPreferencesFromResource(R.xml.no_imsi_preferences);
		}else{
			addPreferencesFromResource(R.xml.preferences);
		}
		
		// 背景音乐 -----------------------------------------------
		CheckBoxPreference bg_music = (CheckBoxPreference) findPreference("bg_music");
		// Returning true accepts the change, so the checkbox keeps its new state; returning false
		// would revert it.
		bg_music.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Boolean musicOn = (Boolean) newValue;
				mSettings.setBg_music(musicOn);
				((ApplicationEx)getApplication()).addActionInfo( "SettingActivity", "bgMusic", "" + musicOn);
				return true;
			}
		});
		
		// 自动播放 -----------------------------------------------
		findPreference("auto_play").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Boolean autoplay = (Boolean) newValue;
						mSettings.setAuto_play(autoplay);
						((ApplicationEx)getApplication()).addActionInfo( "SettingActivity", "autoplay", "" + autoplay+"");
						return true;
					}
				});

		// 常亮 -------------------------------------------
		CheckBoxPreference always = (CheckBoxPreference) findPreference("always");
		always.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						mSettings.setAlways((Boolean) newValue);
						// Besides storing the flag, the new value goes to Constant so the
						// screen-on behaviour can follow it.
						Constant.setScreen((Boolean) newValue);
						((ApplicationEx)getApplication()).addActionInfo( "SettingActivity", "always",
								"" + newValue);
						return true;
					}
				});
		
		// 系统复位 ---------------------------------------
		PreferenceScreen reset = (PreferenceScreen) findPreference("reset");
		reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				reset();
				return true;
			}
		});

		// 电话客服 ------------------------------------
		PreferenceScreen call = (PreferenceScreen) findPreference("call");
		call.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// ACTION_CALL starts the call directly instead of opening the dialer, and Android
				// requires the CALL_PHONE permission for it.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
				startActivity(intent);
				return true;
			}
		});
		
		// 版本升级 ------------------------------------
		PreferenceScreen update = (PreferenceScreen) findPreference("update");
		update.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				CheckUpdateManager.checkUpdate(true,0);
				Toast.makeText(SettingActivity.this, "正在检查新版本，请稍候", Toast.LENGTH_LONG).show();
				return true;
			}
		});
		
		// 设置用户名 ---------------------------------------
		PreferenceScreen userNamePreference = (PreferenceScreen) findPreference("userName");
		if(userNamePreference != null)
		{
			userNamePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					setUserName();
					return true;
				}
			});
		}
		// 邮箱设置 ----------------------------------------
		PreferenceScreen Email = (PreferenceScreen) findPreference("eMail");
		if(Email != null)
		{
			Email.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					setEmail();
					return true;
				}
			});
		}
		
		// Even when the full layout has these entries, they stay disabled until a real name
		// exists.
		if(mSettingService.getUserName().equals("匿名用户") || mSettingService.getUserName().equals("")){
			if(userNamePreference != null)
				userNamePreference.setEnabled(false);
			if(Email != null)
				Email.setEnabled(false);
		}
	}
	
	/**
	 * Shows a yes/no dialog; only "yes" resets anything, and "no" just closes it.
	 */
	private void reset() {
		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("是否恢复到初始设置？")
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Each default is written to SettingService and then mirrored into
								// mSettings, so both stay in step without a reload.
								mSettingService.updateShowBGMusic(true);
								mSettingService.updateShowDisclaimer(true);
								mSettingService.updateAutoPlay(true);
								mSettingService.updateShowAllwaysScreenOn(true);
								mSettingService.setAddrDescribe(0);
								mSettings.setBg_music(true);
								mSettings.setDisclaimer(true);
								mSettings.setAuto_play(true);
								mSettings.setAlways(true);
								mSettings.setAddrDescribe(0);
								MainInfo.GetInstance().SetBusInfo(true);
								// A RemoteException from the traffic service is only printed; the
								// remaining reset steps still run.
								try {
									((ApplicationEx)getApplication()).getmTrafficService().setPlayerOn(true);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								// Recreating the activity rebuilds the preference screen, so the
								// checkboxes show the reset values.
								recreate();
								((ApplicationEx)getApplication()).addActionInfo( "SettingActivity", "reset", "");
							}
				})
				.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
				}).create().show();
	}
	
	/**
	 * Builds the name input dialog and keeps it in nameDialog so mHandler can show it again when
	 * the server rejects the name.
	 */
	private void setUserName(){
		LinearLayout layout_name = new LinearLayout(SettingActivity.this);
		layout_name.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout_name.setPadding(10, 10, 10, 10);
		et_name = new EditText(SettingActivity.this);
		et_name.setSingleLine(true);
		et_name.setText(mSettings.getUserName());
		// Puts the cursor after the prefilled name so that typing appends to it.
		Selection.setSelection(et_name.getText(), et_name.length());
		et_name.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout_name.addView(et_name);
		nameDialog = new AlertDialog.Builder(SettingActivity.this)
				.setTitle("请输入用户名")
				.setView(layout_name)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Checks run in order: blank input, then special characters, then
								// a trimmed length over five characters. For example, "abcdef" (6)
								// is rejected and "abcde" (5) is submitted.
								if(et_name.getText().toString() != null && !et_name.getText().toString().trim().equals("")){
									if(Constant.checkSpecialChar(et_name.getText().toString())){
										Constant.getDialog(SettingActivity.this, 
												getResources().getString(R.string.user_name_error)).show();
									}else if(et_name.getText().toString().trim().length() > 5){
										Constant.getDialog(SettingActivity.this, 
												getResources().getString(R.string.re_input_user_name)).show();
									}else{
										Constant.getProgressDialog(
												SettingActivity.this, "正在提交，请稍候");
										try {
											// Encoding twice turns, for example, "@" into "%40"
											// and then into "%2540".
											mName = URLEncoder.encode(URLEncoder.encode(et_name.getText().toString().trim(), "UTF-8") , "UTF-8");
											mEmail = mSettings.geteMail();
											// A stored e-mail without "@" is replaced by "@"
											// before it is sent.
											if(!(mEmail.contains("@")) || mEmail == null || mEmail.equals("")){	
												mEmail = "@";
											}
											startThread(mName, URLEncoder.encode(URLEncoder.encode(mEmail.trim(), "UTF-8") , "UTF-8"));
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									}
								}else{
									Constant.getDialog(
											SettingActivity.this, 
											getResources().getString(R.string.input_null)).show();
								}
							}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
				}).create();
		
		nameDialog.show();
	}
	
	
	/**
	 * Shows the e-mail input dialog. Unlike the name dialog, it performs no format or length check
	 * beyond rejecting blank input.
	 */
	private void setEmail(){
		LinearLayout layout_email = new LinearLayout(SettingActivity.this);
		layout_email.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout_email.setPadding(10, 10, 10, 10);
		et_email = new EditText(SettingActivity.this);
		et_email.setSingleLine(true);
		et_email.setText(mSettings.geteMail());
		Selection.setSelection(et_email.getText(), et_email.length());
		et_email.setLayoutParams(new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout_email.addView(et_email);
		mailDialog = new AlertDialog.Builder(SettingActivity.this)
				.setTitle("请输入邮箱地址")
				.setView(layout_email)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if(et_email.getText().toString() != null && !et_email.getText().toString().trim().equals("")){
									Constant.getProgressDialog(
											SettingActivity.this, "正在提交，请稍候");
									try {
										// The name sent with an e-mail change is the currently
										// stored user name, encoded twice.
										mName = URLEncoder.encode(URLEncoder.encode(mSettings.getUserName(), "UTF-8"));
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									mEmail = et_email.getText().toString().trim();
									// The e-mail goes into mSettings before the request is made;
									// the handler overwrites it only when a code 0 reply includes
									// an e-mail field.
									mSettings.seteMail(mEmail);
									try {
										startThread(mName, URLEncoder.encode(URLEncoder.encode(mEmail, "UTF-8")));
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}else{
									Constant.getDialog(
											SettingActivity.this, 
											getResources().getString(R.string.input_null)).show();
								}
								
								
							}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
				}).create();
		mailDialog.show();
	}

	/**
	 * Receives RegisterThread results on the UI thread. It first closes the shared progress
	 * dialog, then shows a dialog chosen by the message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isShow) {
				if (Constant.progressDialog != null) {
					Constant.progressDialog.dismiss();
					Constant.progressDialog = null;
				}
				// what == 532 shows the net_err dialog; otherwise msg.obj is read as a
				// "|"-separated reply whose first field is the result code.
				if (msg.what == 532) {
					Constant.getDialog(
							SettingActivity.this,
							SettingActivity.this.getResources().getString(
									R.string.net_err)).show();
				} else if (msg.obj != null) {
					String obj = msg.obj.toString();
					String code = obj.split("\\|")[0];
					if (code.equals("110")) {
						// For code 110, a second field of "1" shows the nickname error; any other
						// value shows the e-mail error.
						if ("1".equals(obj.split("\\|")[1])) {
							Constant.getDialog(
									SettingActivity.this,
									SettingActivity.this.getResources()
											.getString(
													R.string.nickname_sensitive_words_error))
									.show();
						} else {
							Constant.getDialog(
									SettingActivity.this,
									SettingActivity.this.getResources()
											.getString(
													R.string.email_sensitive_words_error))
									.show();
						}
					} else if (code.equals("0")) {
						// et_name and et_email are non-null only once their dialog has been opened
						// in this activity. A reply such as "0|Tom|" splits into ["0","Tom"]
						// because String.split drops trailing empty fields, so only the name is
						// stored.
						if(et_name != null&& obj.split("\\|").length >= 2){
							String name = obj.split("\\|")[1];
							mSettingService.setUserName(name);
							mSettings.setUserName(name);
						}
						if(et_email != null&& obj.split("\\|").length >= 3){
							String email = obj.split("\\|")[2];
							mSettingService.setEmail(email);
							mSettings.seteMail(email);
						}
						Constant.getDialog(
								SettingActivity.this,
								SettingActivity.this.getResources().getString(
										R.string.updat_suc)).show();
					} else if (code.equals("1")) {
						// When this dialog is dismissed, the name dialog reopens with the text the
						// user entered still in it.
						Dialog dialog = Constant.getDialog(
										SettingActivity.this,
										SettingActivity.this.getResources()
												.getString(
														R.string.user_name_presence));
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					        @Override
					        public void onDismiss(DialogInterface dialog) {
					    		nameDialog.show();
					        }
					    });
						dialog.show();
					} else {
						Constant.getDialog(
								SettingActivity.this,
								SettingActivity.this.getResources().getString(
										R.string.updat_err)).show();
					}
				}
			}
		}

	};

	/**
	 * Puts the already-encoded values and Constant.getIMSI() into the request URL and starts a
	 * RegisterThread with mode 2, which reports back through mHandler.
	 */
	private void startThread(String name, String email) {
		String url = null;
		try {
			url = "http://register.example:8082/UserRegister/CardRegister?type=2&nickname="+name+"&email="+email+"&imsi="+Constant.getIMSI();
		} catch (Exception e) {
			e.printStackTrace();
		}
		RegisterThread registerThread = new RegisterThread(SettingActivity.this,
				url, 2, mHandler);
		registerThread.start();

	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so any later handler message is ignored.
		isShow = false;
		super.onDestroy();
	}
}
