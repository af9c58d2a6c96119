/*
 * Shows the full terms and privacy text from the string resource DisclaimerInfo under a centred
 * black title. Everything is built in code inside a ScrollView, so long text can scroll.
 * Disclaimer opens this screen when its notice text is tapped.
 */
package com.evleria.traffic.act;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evleria.traffic.BaseActivity;
import com.evleria.traffic.R;

public class DisclaimerInfo extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int text_color = Color.rgb(250, 250, 250);
		int lauout_top = 20;
		
		ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// The background is set on the ScrollView rather than the inner layout, so it fills the
		// screen even when the text is short.
		sv.setBackgroundResource(R.color.bgSearchList);
		
		LinearLayout layout_title = new LinearLayout(this);
		layout_title.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout_title.setBackgroundResource(R.drawable.bg_search_edit);
		layout_title.setGravity(Gravity.CENTER);
		TextView tv_title = new TextView(this);
		tv_title.setText("畅途路况使用条款及隐私申明");
		tv_title.setTextSize(20);
		tv_title.setTextColor(Color.BLACK);
		
		LinearLayout layout_text = new LinearLayout(this);
		layout_text.setOrientation(LinearLayout.VERTICAL);
		layout_text.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Padding is 10 px on the left and 20 px on top, with none on the right or bottom.
		layout_text.setPadding(10, lauout_top, 0,0);
		TextView tv = new TextView(this);
		tv.setText(R.string.DisclaimerInfo);	
		tv.setTextColor(Color.WHITE);

		layout_title.addView(tv_title);
		layout_text.addView(tv);
		layout.addView(layout_title);
		layout.addView(layout_text);
		// A ScrollView may hold only one direct child, so the title and text are first wrapped in
		// layout.
		sv.addView(layout);
		addContentView(sv, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

}
