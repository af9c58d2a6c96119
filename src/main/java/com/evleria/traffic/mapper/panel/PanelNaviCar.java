/*
 * A full-size vertical panel hosting one NaviCarView and tying that view's onResume and onPause to
 * the panel's own show and hide. The view is resumed at construction and again whenever showPanel
 * finds the panel not visible. hidePanel pauses the view only if the panel was visible, so a
 * repeated hide does not pause it twice. The remaining Panel hooks do nothing or return false.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PanelNaviCar extends Panel {
    private NaviCarView ncv;

    public PanelNaviCar(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        ncv = new NaviCarView(context);
        addView(ncv);
        // Resumed immediately so the view runs as soon as it is added.
        ncv.onResume();
    }

    @Override
    protected void showPanel() {
        // Resumes only on the transition to visible.
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            ncv.onResume();
        }
    }

    @Override
    protected boolean hidePanel() {
        // Pauses only when the panel was actually visible, then returns false either way.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
            ncv.onPause();
        }
        return false;
    }

    @Override
    protected void onPausePanel() {
        // nothing to do
    }

    @Override
    protected void onResumePanel() {
        // nothing to do

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // nothing to do

    }

    @Override
    protected boolean onActivityResult_2(int requestCode, int resultCode,
            Intent data) {
        return false;
    }
    
    @Override
	protected void reset(Message m) {
		
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

}
