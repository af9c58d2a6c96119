/*
 * A bottom-aligned grid menu whose icon-and-label entries each trigger one action: exit dialog,
 * settings screen, share or weather playback through the traffic service, the destination manager
 * panel, a traffic report dialog, or stopping navigation. Two index-aligned icon/label array pairs
 * define the menu sets. showPanel copies one pair into IDs/texts according to the application's
 * map mode, and both the adapter and the click listener read whichever pair is current. A
 * selection, a back-key release or an unhandled touch does not hide the view directly; it posts
 * MESSAGE_PANEL_HIDE for PANEL_MODE_MENU to the map activity's handler.
 */
package com.evleria.traffic.mapper.panel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evleria.traffic.R;
import com.evleria.traffic.act.SettingActivity;
import com.evleria.traffic.act.UploadView;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.service.ITIService;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIInfoList;
import com.evleria.uicommon.Constant;

import java.util.ArrayList;
import java.util.List;

public class PanelMenu extends Panel {
    /**
     * Icon set for the main map mode. Each drawable id is also the key the click switch acts on
     * and the adapter's item id, and entry i is labelled by texts1[i].
     */
    private static final int[] IDs1 = { R.drawable.icon_menu_report,
            R.drawable.icon_menu_set, R.drawable.icon_menu_exit, };

    /**
     * Icon set for every map mode other than MAP_MODE_MAIN, index-aligned with texts2 (six entries
     * each).
     */
    private static final int[] IDs2 = { R.drawable.icon_menu_weather,
            R.drawable.icon_menu_spider, R.drawable.icon_menu_des,
            R.drawable.icon_menu_report, R.drawable.icon_menu_set,
            R.drawable.icon_menu_stop, };

    /**
     * Labels for IDs1 in the same order. getView reads texts[position] for positions up to
     * IDs.length, so the two arrays must have equal length.
     */
    private static final String[] texts1 = { "上报", "设置",
            "退出", };

    private static final String[] texts2 = { "天气播报", "分享播报", "目的地", "上报",
            "设置", "中止", };

    /**
     * The active icon/label pair. showPanel swaps the two together, and the adapter and click
     * listener read them.
     */
    private int[] IDs;
    private String[] texts;
    private View view;
    private GridView mGridView;

    /**
     * Fetched from MainInfo on the first share or weather tap and then kept. While MainInfo
     * returns null, those taps do nothing but hide the menu.
     */
    private ITIService mTrafficService = null;
    private TIInfoList mPlayList = null;

    public PanelMenu(Context context) {
        super(context);

        init();
    }

    /**
     * Starts with the main-mode set so the adapter has data at once. The panel stays GONE until
     * showPanel runs.
     */
    private void init() {
        IDs = IDs1;
        texts = texts1;

        setGravity(Gravity.BOTTOM);
        view = LayoutInflater.from(mContext).inflate(R.layout.menu, null);
        this.addView(view, new LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setVisibility(View.GONE);

        mGridView = (GridView) view.findViewById(R.id.myGrid);
        // A transparent selector removes the grid's default highlight; per-cell feedback comes
        // from panel_menu_selector, set in getView.
        mGridView.setSelector(new ColorDrawable(0));
        // Landscape uses six columns, so the six-item set fits on one row. Portrait uses three:
        // IDs2's six entries give two rows of three, and IDs1 gives one row.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            mGridView.setNumColumns(6);
        else
            mGridView.setNumColumns(3);
        mGridView.setAdapter(new PanelMenuAdapter());
        mGridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // The switch keys on the drawable id, not the position, so one case serves
                        // both sets. For example, report is position 0 in IDs1 and position 3 in
                        // IDs2.
                        switch (IDs[position]) {
                        case R.drawable.icon_menu_exit:
                            showDialog(0);
                            break;
                        case R.drawable.icon_menu_set:
                            Intent intent = new Intent(mContext,
                                    SettingActivity.class);
                            // Launched through the application's map activity rather than through
                            // mContext.
                            mApplication.getMapAct().startActivity(intent);
                            break;
                        case R.drawable.icon_menu_spider:
                            if (mTrafficService == null) {
                                mTrafficService = MainInfo.GetInstance()
                                        .getTrafficService();
                            }
                            if (mTrafficService != null) {
                                try {
                                    // Share clears the service's share queue, then refills it from
                                    // the current play list. Without a play list, a toast asks for
                                    // a destination and the queue stays cleared. A null or empty
                                    // list is replaced by one placeholder line, so addShareInfo
                                    // always gets at least one entry.
                                    mPlayList = mTrafficService.getPlayList();
                                    mTrafficService.resetShareInfo();

                                    if (mPlayList == null) {
                                        Toast.makeText(mContext, "请先选择有效目的地",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        List<String> sl = mPlayList
                                                .getShareInfo();
                                        if (sl == null || sl.size() <= 0) {
                                            sl = new ArrayList<String>();
                                            sl.add("当前没有分享信息");
                                        }
                                        mTrafficService.addShareInfo(sl);
                                    }

                                } catch (RemoteException e) {
                                }
                            }
                            break;
                        case R.drawable.icon_menu_weather:
                            if (mTrafficService == null) {
                                mTrafficService = MainInfo.GetInstance()
                                        .getTrafficService();
                            }
                            if (mTrafficService != null) {
                                try {
                                    // Weather follows the same steps as share: read the play list,
                                    // reset the weather queue, then add the list's weather lines
                                    // or a single placeholder line.
                                    mPlayList = mTrafficService.getPlayList();

                                    mTrafficService.resetWeatherInfo();
                                    if (mPlayList == null) {
                                        Toast.makeText(mContext, "请先选择有效目的地",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        List<String> wl = mPlayList
                                                .getWeatherInfo();

                                        if (wl == null || wl.size() <= 0) {
                                            wl = new ArrayList<String>();
                                            wl.add("当前没有天气信息");
                                        }
                                        mTrafficService.addWeatherInfo(wl);
                                    }
                                } catch (RemoteException e) {
                                }
                            }
                            break;
                        case R.drawable.icon_menu_des:
                            // Asks the map activity to show the destination-manager panel. Both
                            // messages go to the same handler, which processes them in order, so
                            // this show is handled before the menu hide posted below.
                            Message message = new Message();
                            message.what = HandleMsg.MESSAGE_PANEL_SHOW;
                            message.arg1 = PanelManager.PANEL_MODE_DEST_MANAGER;
                            mApplication.getMapAct().getHandler()
                                    .sendMessage(message);
                            break;
                        case R.drawable.icon_menu_report:
                            // A new UploadView and dialog are built on each tap.
                            Dialog ud = Constant.getViewDialog(
                                    mContext,
                                    new UploadView(mContext),
                                    "交通信息上报");
                            ud.show();
                            break;
                        case R.drawable.icon_menu_stop:
                            // Stops navigation through the application object.
                            mApplication.stopNavi();
                            break;
                        default:
                            break;
                        }
                        // hide the menu panel after any selection
                        Message messages = new Message();
                        // The hide request is sent after every tap, including an unmatched id, so
                        // the menu always closes once an item is chosen.
                        messages.what = HandleMsg.MESSAGE_PANEL_HIDE;
                        messages.arg1 = PanelManager.PANEL_MODE_MENU;
                        mApplication.getMapAct().getHandler()
                                .sendMessage(messages);
                    }
                });
    }

    @Override
    protected void showPanel() {
        // The set is chosen anew on each show: the three-item set in MAP_MODE_MAIN, the six-item
        // set in any other mode.
        if (mApplication.getMapMode() == Constant.MAP_MODE_MAIN) {
            IDs = IDs1;
            texts = texts1;
        } else {
            IDs = IDs2;
            texts = texts2;
        }

        if (this.getVisibility() != View.VISIBLE) {
            this.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean hidePanel() {
        // Returns true without changing visibility.
        return true;
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected boolean onMenuItemSelected(int featureId, MenuItem item) {
        return false;
    }

    @Override
    protected boolean onActivityResult_2(int requestCode, int resultCode,
            Intent data) {
        return false;
    }

    @Override
    public boolean dispatchPanelKeyEvent(KeyEvent e) {
        // A back-key release while visible is consumed and becomes a hide request. Any other
        // event, including the back key's down action, goes to the standard View dispatch, and
        // that result is returned.
        boolean result = true;

        if (this.getVisibility() == View.VISIBLE
                && e.getAction() == KeyEvent.ACTION_UP
                && e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Message message = new Message();
            message.what = HandleMsg.MESSAGE_PANEL_HIDE;
            message.arg1 = PanelManager.PANEL_MODE_MENU;
            mApplication.getMapAct().getHandler().sendMessage(message);
        } else
            result = super.dispatchKeyEvent(e);

        return result;
    }

    @Override
    protected void reset(Message m) {
        // nothing to do
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch the inflated menu layout does not handle, such as one on the panel outside the
        // grid, posts a hide request. The event is still passed to the panel's own handler
        // afterwards.
        if (!view.onTouchEvent(event)) {
            Message message = new Message();
            message.what = HandleMsg.MESSAGE_PANEL_HIDE;
            message.arg1 = PanelManager.PANEL_MODE_MENU;
            mApplication.getMapAct().getHandler().sendMessage(message);
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Keeps the column count in step with orientation, using the same 6/3 rule as init.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            mGridView.setNumColumns(6);
        else
            mGridView.setNumColumns(3);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPausePanel() {
        // nothing to do
    }

    @Override
    protected void onResumePanel() {
        // nothing to do
    }

    /**
     * Adapter over the current IDs/texts pair. The count and item ids both come from IDs.
     */
    private class PanelMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return IDs.length;
        }

        @Override
        public Object getItem(int position) {
            // Both the item and the id are the drawable id itself.
            return IDs[position];
        }

        @Override
        public long getItemId(int position) {
            return IDs[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh menu_grid view is inflated on every call. When convertView is null, it is
            // wrapped in a new centred LinearLayout that fills the grid cell. Otherwise the
            // recycled wrapper's own icon and text views are looked up and used instead.
            View view = LayoutInflater.from(mContext).inflate(
                    R.layout.menu_grid, null);
            ImageView icon = (ImageView) view
                    .findViewById(R.id.menu_grid_icon);
            TextView text = (TextView) view.findViewById(R.id.menu_grid_text);

            LinearLayout layout = null;
            if (convertView == null) {
                layout = new LinearLayout(mContext);
                layout.setGravity(Gravity.CENTER);
                layout.setLayoutParams(new GridView.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
                layout.addView(view);
            } else {
                layout = (LinearLayout) convertView;
                icon = (ImageView) layout.findViewById(R.id.menu_grid_icon);
                text = (TextView) layout.findViewById(R.id.menu_grid_text);
            }

            // Background, label, colour and icon are all set on every call, so a recycled cell
            // shows the entry for its new position.
            layout.setBackgroundResource(R.drawable.panel_menu_selector);
            text.setText(texts[position]);
            text.setTextColor(Color.WHITE);
            icon.setImageResource(IDs[position]);

            return layout;
        }
    }
}
