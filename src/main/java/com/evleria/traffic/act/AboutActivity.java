/*
 * Shows the About screen. It sizes the app icon from the screen width, shows the version string
 * and clickable site and mail links, and lists the map and traffic data suppliers. A handler
 * closes the activity on message 0, but only while isActivityAlive is true. onDestroy clears that
 * flag.
 */
package com.evleria.traffic.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleria.traffic.BaseActivity;
import com.evleria.traffic.R;
import com.evleria.uicommon.Constant;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {

	/** 消息Handler MSG 关闭activity */
	public static final int MSG_HANDLER_ACT_FINISH = 0;

	/** activity 是否存活 */
	private boolean isActivityAlive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		ImageView icon = (ImageView) findViewById(R.id.about_iv_icon);
		// The icon is square with side = screen width / 1.875, so a 480 px wide screen gives 256
		// px.
		LinearLayout.LayoutParams iconlp = new LinearLayout.LayoutParams(
				(int) (Constant.getScreenWidth(AboutActivity.this) / 1.875) ,(int) (Constant.getScreenWidth(AboutActivity.this) / 1.875) );
		icon.setLayoutParams(iconlp);
		icon.setBackgroundResource(R.drawable.ic_launcher);
		TextView tv_version = (TextView) findViewById(R.id.about_tv_version);
		tv_version.setText("畅途路况" + Constant.getSoftVersion());

		TextView tv_url = (TextView) findViewById(R.id.about_tv_link);
		tv_url.setText(Html
				.fromHtml("<a href=\"http://www.roadinfo.example/\">http://www.roadinfo.example/</a> "));
		// LinkMovementMethod makes the anchors from fromHtml respond to taps. Without it the link
		// text shows but does nothing when tapped.
		tv_url.setMovementMethod(LinkMovementMethod.getInstance());
		TextView tv_mail = (TextView) findViewById(R.id.about_tv_servermail);
		tv_mail.setText(Html
				.fromHtml("服务邮箱：<a href=\"mailto:service@roadinfo.example\">service@roadinfo.example</a>"));
		tv_mail.setMovementMethod(LinkMovementMethod.getInstance());

		TextView tv_mdp = (TextView) findViewById(R.id.about_tv_mapdata);
		tv_mdp.setText("地图数据供应商：畅途科技公司");

		TextView tv_tdp = (TextView) findViewById(R.id.about_tv_trafficdata);
		tv_tdp.setText("交通数据供应商：畅途科技公司");
	}

	/**
	 * 标记activity已销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Once this flag is cleared, m_oHandler ignores messages that arrive after the activity is
		// destroyed.
		isActivityAlive = false;
	}

	private Handler m_oHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (isActivityAlive) {
				// Only MSG_HANDLER_ACT_FINISH is handled; any other what value is dropped.
				switch (msg.what) {
				case MSG_HANDLER_ACT_FINISH:
					finish();
					break;
				}
			}
		}
	};
}
