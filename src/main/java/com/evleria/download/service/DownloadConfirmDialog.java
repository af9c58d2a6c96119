/*
 * Shows a dialog-styled activity built entirely in code, with no layout resource. It reads a title
 * and a body string from the launching intent's extras. It stacks an icon-and-title row, a thin
 * grey divider, the body text and a grey button bar, and closes itself when the single button is
 * tapped. Nothing is handed back to the caller: showing the text and finishing is its whole
 * effect.
 */
package com.evleria.download.service;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DownloadConfirmDialog extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String title = getIntent().getStringExtra(
				DownloadConstants.EXTRA_SHOWDIALOG_TITLE);
		String body = getIntent().getStringExtra(
				DownloadConstants.EXTRA_SHOWDIALOG_BODY);

		// Window features are requested here, before setContentView further down, because the
		// framework accepts feature requests only before content is set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		LinearLayout title_linearLayout = new LinearLayout(this);
		title_linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		title_linearLayout
				.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		title_linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		title_linearLayout.setPadding(10, 10, 10, 10);

		// The icon is a fixed 30 by 30 pixel view whose image comes from the static
		// DownloadConstants.APPICON field, the same field DownloadPromptDialog uses.
		ImageView icon = new ImageView(this);
		icon.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
		icon.setBackgroundResource(DownloadConstants.APPICON);

		TextView tv_title = new TextView(this);
		tv_title.setText(title);
		tv_title.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv_title.setTextSize(20);
		tv_title.setTextColor(Color.WHITE);
		tv_title.setPadding(10, 0, 0, 0);

		title_linearLayout.addView(icon);
		title_linearLayout.addView(tv_title);
		root.addView(title_linearLayout);// END titleLayout

		// An empty LinearLayout 2 pixels high with a grey background stands in for a divider line
		// between the title row and the body.
		LinearLayout halvingLine = new LinearLayout(this);
		halvingLine.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 2));
		halvingLine.setBackgroundColor(0xff565656);
		halvingLine.setPadding(0, 10, 0, 0);
		root.addView(halvingLine);

		TextView tv_resBody = new TextView(this);
		tv_resBody.setText(body);
		tv_resBody.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv_resBody.setPadding(10, 10, 10, 10);
		tv_resBody.setTextColor(Color.WHITE);
		root.addView(tv_resBody);

		// The button bar gets the same grey as the divider and centres its single button.
		LinearLayout bottomLine = new LinearLayout(this);
		bottomLine.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		bottomLine.setGravity(Gravity.CENTER);
		bottomLine.setPadding(10, 6, 10, 0);
		bottomLine.setOrientation(LinearLayout.HORIZONTAL);
		bottomLine.setBackgroundColor(0xff565656);
		Button btn_ok = new Button(this);
		btn_ok.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		btn_ok.setText("确定");
		bottomLine.addView(btn_ok);
		root.addView(bottomLine);

		setContentView(root);

		// 按钮监听
		btn_ok.setOnClickListener(new View.OnClickListener()
		{

			// Tapping the button only closes the activity; no result or message is sent anywhere.
			public void onClick(View v)
			{
				finish();
			}
		});
	}

}
