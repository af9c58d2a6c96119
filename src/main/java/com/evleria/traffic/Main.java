/*
 * Runs the startup screen. It checks the device's IMSI against a registration server, stores the
 * outcome as a registered flag and user name in SettingService, then starts ExportRawThread. When
 * that thread reports completion, the screen moves on. onCreate starts registration and the
 * welcome download and schedules a 15-second timeout on mHandler. mHandler turns each result code
 * or server reply into settings and, in most branches, starts the export. exportRaw then opens the
 * next screen.
 */
package com.evleria.traffic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.evleria.download.service.CheckUpdateManager;
import com.evleria.entry.service.SettingService;
import com.evleria.register.ExportRawThread;
import com.evleria.register.RegisterThread;
import com.evleria.traffic.act.Disclaimer;
import com.evleria.traffic.service.MainInfo;
import com.evleria.uicommon.Constant;

public class Main extends BaseActivity {

	private SettingService mSettingService;

	private RegisterThread registerThread;

	private ExportRawThread exportRawThread;

	/**
	 * Cleared in onDestroy so that late thread replies or the delayed timeout message are ignored
	 * once the activity is gone.
	 */
	private boolean isShow = true;

	/**
	 * Set by startRegisterThread; exportRaw later uses it to choose between the map screen and the
	 * disclaimer.
	 */
	private String imsi = null;

	/**
	 * 用户验证结果处理句柄
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (!isShow) {
				return;
			}
			// Cancels the pending 15-second timeout as soon as any result arrives, so the timeout
			// branch does not run the flow a second time.
			removeMessages(255);
			if (registerThread != null) {
				registerThread.onStop();
			}
			// A new export thread is built for each message; it is started in every branch except
			// the re-registration reply "2".
			exportRawThread = new ExportRawThread(Main.this, exportRaw);

			if (msg.what == 1) {// imsi 为空 进行匿名登陆
				mSettingService.setRegisted(false);
				mSettingService.setUserName("匿名用户");
				exportRawThread.start();
			} else if (msg.what == 255) {// 注册线程超时
				mSettingService.setRegisted(false);
				mSettingService.setUserName("匿名用户");
				// 数据请求：请求验证用户超时
				Toast.makeText(
						Main.this,
						"验证失败：" + getResources().getString(R.string.net_timeout),
						Toast.LENGTH_LONG).show();
				((ApplicationEx) getApplication()).setNetErrVoice(true, 3);
				exportRawThread.start();
			} else if (msg.what == 532) {// 网络请求失败
				mSettingService.setRegisted(false);
				mSettingService.setUserName("匿名用户");
				// 网络连接失败
				Toast.makeText(Main.this,
						"验证失败：" + getResources().getString(R.string.net_err), Toast.LENGTH_LONG)
				.show();
				((ApplicationEx) getApplication()).setNetErrVoice(true, 1);
				exportRawThread.start();
			} else if (msg.what == 541) {// 服务器内部错误
				mSettingService.setRegisted(false);
				mSettingService.setUserName("匿名用户");
				// 服务器内部错误
				Toast.makeText(Main.this,
						"验证失败：" + getResources().getString(R.string.serv_err), Toast.LENGTH_LONG)
				.show();
				((ApplicationEx) getApplication()).setNetErrVoice(true, 2);
				exportRawThread.start();
			} else if (msg.what == 538) {// 数据请求超时
				mSettingService.setRegisted(false);
				mSettingService.setUserName("匿名用户");
				// 数据请求：请求验证用户超时
				Toast.makeText(
						Main.this,
						"验证失败：" + getResources().getString(R.string.net_timeout),
						Toast.LENGTH_LONG).show();
				((ApplicationEx) getApplication()).setNetErrVoice(true, 3);
				exportRawThread.start();
			} else {// 服务器请求数据
				if (msg.obj != null) {
					// Replies are pipe-separated, e.g. "1|abcde" splits to ["1", "abcde"]; info[0]
					// and result both hold the first field.
					String[] info = msg.obj.toString().split("\\|");
					String res = msg.obj.toString();
					String result = msg.obj.toString().split("\\|")[0];
					// Compares the whole reply, so only a bare "2" matches, not "2|x".
					if (res.equals("2")) { // 返回 2 时以 imsi 后五位为昵称重新注册
						mSettingService.setUserName("");
						mSettingService.setRegisted(false);

						String imsi = Constant.getIMSI();
						// Takes the last five characters of the IMSI, e.g. a 15-character IMSI
						// gives substring(10, 15); an IMSI shorter than five characters makes
						// substring throw.
						String nickName = Constant.getIMSI().substring(
								Constant.getIMSI().length() - 5,
								Constant.getIMSI().length());
						String urlStr = "http://app1.register-host.example:8082/UserRegister/CardRegister?type=" + 1 + "&imsi=" + imsi + "&nickname=" + nickName + "&email=@";
						// Reports back to mHandler with type 1, so the server's reply to this
						// registration re-enters this same handler.
						RegisterThread registerThreadregister = new RegisterThread(
								Main.this, urlStr, 1, mHandler);
						registerThreadregister.start();

						// Returns without starting the export; it starts when the reply from the
						// new registration thread arrives.
						return;
					} else if (info.length >= 2 && info[0].equals("1")) {// 注册成功返回 1|昵称
						mSettingService.setRegisted(true);
						String nickName = msg.obj.toString().split("\\|")[1];
						mSettingService.setUserName(nickName);
					} else if (result.equals("0")) {// 返回 0|昵称
						// Requires a second field after the pipe; the registered flag keeps its
						// current value.
						String nickName = msg.obj.toString().split("\\|")[1];
						mSettingService.setUserName(nickName);
					} else {// 其他返回 页面提示
						mSettingService.setRegisted(false);
						mSettingService.setUserName("匿名用户");
						// 服务器内部错误
						Toast.makeText(
								Main.this,
								"验证失败："
								+ getResources().getString(
										R.string.serv_err),
										Toast.LENGTH_LONG).show();
					}
				}
				exportRawThread.start();
			}
		}
	};

	/**
	 * 导出完成后进入下一个界面
	 */
	private Handler exportRaw = new Handler() {

		public void handleMessage(Message msg) {

			if (!isShow) {
				return;
			}

			if (exportRawThread != null) {
				exportRawThread.onStop();
			}

			// Only 539 moves on; any other code leaves the startup screen showing.
			if (msg.what == 539) {

				// A non-empty IMSI opens the map directly, otherwise the disclaimer is shown
				// first.
				if (imsi != null && !"".equals(imsi)) {
					startActivity(new Intent(Main.this, MapActivity.class));
				} else {
					startActivity(new Intent(Main.this, Disclaimer.class));
				}

				// Finishing removes the startup screen from the back stack.
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CheckUpdateManager.checkUpdate(false, 10000);
		((ApplicationEx) getApplication()).initAppInfoStat(this);
		MainInfo.GetInstance().SetContext(this);
		MainInfo.GetInstance().setUserLog(false);
		// 弹出启动界面
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mSettingService = new SettingService(getApplicationContext());
		TextView tv_versionName = (TextView) findViewById(R.id.tv_version);
		tv_versionName.setText(Constant.getSoftVersion());
		// 启动注册线程
		startRegisterThread();
		// 启动欢迎界面下载
		startWelComeThread();

		mHandler.sendEmptyMessageDelayed(255, 15000);
	}

	private void startRegisterThread() {

		// 获得IMSI
		imsi = Constant.getIMSI();
		if (imsi == null || "".equals(imsi)) {
			MainInfo.GetInstance().AddLog("用户验证：  imsi 为空   或不能取得");
			// With no IMSI, message 1 arrives after 2000 ms and takes the anonymous-login branch.
			mHandler.sendEmptyMessageDelayed(1, 2000);
			return;
		}
		MainInfo.GetInstance().AddLog("用户验证：  imsi 不为空");
		// 生成注册url
		String urlStr = "http://app1.register-host.example:8082/UserRegister/CardRegister?type=3&imsi="
			+ imsi;
		// Type 3 request; the thread posts its result to mHandler.
		registerThread = new RegisterThread(this, urlStr, 3, mHandler);
		registerThread.start();
	}

	/**
	 * 启动欢迎界面下载
	 */
	private void startWelComeThread() {
		// 获取欢迎页坐标
		int lon = mSettingService.getLocationLon();
		// The stored coordinates are passed to the application, which runs the welcome download.
		int lat = mSettingService.getLocationLat();
		((ApplicationEx) getApplication()).startWelComeThread(lon, lat);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.isShow = false;
	}

}
