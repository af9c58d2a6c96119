/*
 * Screen that downloads offline map data for one province or city and shows its progress. onCreate
 * reads the name, area code and region list from the intent, then starts a DownloadThread. The
 * thread points PreLoader at a ProvinceDownloadTask and posts a ProgressObj snapshot to m_handler
 * once a second. On the UI thread, m_handler updates the size text, marks success, and stops the
 * download when storage runs low or no network is active. Leaving through the button or onPause
 * cancels the download and, after a success, records the area code with DownloadDataRecorder.
 */
package com.evleria.traffic.mapDataDownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evleria.maplet.MapRegion;
import com.evleria.maplet.maper3.PreLoader;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.BaseActivity;
import com.evleria.traffic.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 离线下载窗口
 */
public class OfflineDownloadWindow extends BaseActivity {

    /** 反馈代码 */
    public static final int FEEDBACK_CODE = 0x0064;
    /** 下载大小的数值格式 */
    private DecimalFormat doubleformat = new DecimalFormat("#0.00");
    /** true显示，false退出界面 */
    private boolean isShow = true;
    /** 下载成功标志 */
    private boolean downloadsuccess = false;
    /** 上下文 */
    private Context mContext;
    /** 省份|城市名 */
    private String centerName = "未命名";
    /** 区域列表 */
    ArrayList<MapRegion> m_regionList = null;
    /** 区划码 */
    private String m_areacode = "";
    /** 预加载器 */
    private PreLoader mPreLoader = null;

    int centerlon = 0;// 中心位置坐标
    int centerlat = 0;// 中心位置坐标
    int dlon = 0;
    int dlat = 0;
    SharedPreferences m_settings = null;
    String m_datadir = null;
    File dataFolder = null;
    /** 标题 */
    TextView tv_title;
    /** 下载大小 */
    TextView tv_size;
    /** 进度条 */
    ProgressBar progressBar;
    /** 下载进度 */
    TextView tv_progress;
    /** 取消按钮 */
    Button btn_cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        // 没有标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        // 获取参数
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras name, areacode and region. getExtras returns null
        // when there are none.
        centerName = bundle.getString("name");
        m_areacode = bundle.getString("areacode");
        m_regionList = (ArrayList<MapRegion>) bundle.get("region");
        // 设置数据目录
        m_settings = PreferenceManager.getDefaultSharedPreferences(this);
        // A data directory saved under maper3datadir takes priority over the application's default
        // map directory.
        m_datadir = m_settings.getString("maper3datadir",((ApplicationEx) getApplication()).getMapDataDirectory());
        dataFolder = new File(m_datadir);
        // 获取界面各控件
        setContentView(R.layout.mapdatadownload);
        getViews();
        setListeners();
        // 创建预加载器
        mPreLoader = new PreLoader(this);

        // The thread starts last because run uses mPreLoader and m_handler writes to the views,
        // and both must exist first.
        downloadThread = new DownloadThread();
        downloadThread.start();
    }

    /**
     * 是否存储空间已满
     * 
     * @return true存储空间已满
     */
    private boolean isStorageFull() {
        boolean full = false;
        if (dataFolder != null && dataFolder.exists()) {
            StatFs sfs = new StatFs(dataFolder.getPath());
            // The product is computed as long, and 5,000,000 bytes or less counts as full. For
            // example, 1,000 free blocks of 4,096 bytes give 4,096,000, so the method returns
            // true. A missing data folder returns false.
            if (sfs.getAvailableBlocks() * (long) sfs.getBlockSize() <= 5000000L) {
                full = true;
            }
        }
        return full;
    }

    /**
     * 获取界面各控件
     */
    private void getViews() {
        tv_title = (TextView) findViewById(R.id.title);
        tv_size = (TextView) findViewById(R.id.totalsize);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        tv_progress = (TextView) findViewById(R.id.progress);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        tv_title.setText("正在下载" + centerName + "的数据");
        tv_size.setText("请稍等....");
    }

    /**
     * 设置监听器
     */
    private void setListeners() {
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // After a success, this button is relabelled as the finish button, so tapping it
                // both stops the download and saves the record before closing.
                onClickOKButton();
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any move away from the screen stops the download and closes it. onDestroy then calls
        // cancelPreload again.
        onClickOKButton();
        finish();
    }

    /**
     * 处理确定按钮事件
     */
    private void onClickOKButton() {
        // isShow is cleared first, so messages still queued in m_handler stop updating the views.
        isShow = false;
        downloadThread.cancelPreload();
        // Only a finished download is recorded. A cancelled or partial one leaves no record for
        // this area code.
        if (downloadsuccess) {
            DownloadDataRecorder dataRecorder = DownloadDataRecorder.getInstance(OfflineDownloadWindow.this, m_datadir);
            dataRecorder.addRecord(m_areacode, true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isShow = false;
        downloadThread.cancelPreload();
    }

    private DownloadThread downloadThread = null;

    /**
     * 进度信息
     */
    private class ProgressObj {
        /** 总共需要下载的Mesh块 */
        public long total;
        /** 已下载的mesh块 */
        public long download;
        /** 已下载的数据大小(bytes) */
        public float downloadSize;
    }

    /**
     * Runs the downloader off the UI thread and reports on it. Only cancelPreload ends its loop.
     */
    private class DownloadThread extends Thread {

        /**
         * Set by cancelPreload from the UI thread. The polling loop exits at its next check after
         * the flag is set.
         */
        private boolean m_bStoped = false;

        @Override
        public void run() {
            ProvinceDownloadTask task = new ProvinceDownloadTask(m_regionList);
            mPreLoader.setRange(task);
            mPreLoader.setTimeInterval(0);

            mPreLoader.startFullSpeedDownload("http://mapserver.example:8084");

            // Each pass sends a new Message holding a fresh snapshot, so the handler never sees a
            // ProgressObj that this thread is still changing.
            while (!m_bStoped) {
                Message msg = new Message();
                ProgressObj p = new ProgressObj();
                p.total = mPreLoader.getDownloadTotalMeshCnt();
                p.download = mPreLoader.getDownloadMeshCnt();
                p.downloadSize = mPreLoader.getCurrentDownloadSize();
                msg.obj = p;
                m_handler.sendMessage(msg);
                try {
                    // One snapshot per second. An interrupt is only printed, and polling goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (!m_bStoped) {
                Message msg = new Message();
                ProgressObj p = new ProgressObj();
                p.total = mPreLoader.getDownloadTotalMeshCnt();
                p.download = mPreLoader.getDownloadMeshCnt();
                msg.obj = p;
                m_handler.sendMessage(msg);
            }
        }

        public void cancelPreload() {
            // The downloader is stopped before the flag is set, so the last poll reports counts
            // taken after the stop.
            mPreLoader.stopFullSpeedDownload();
            m_bStoped = true;
        }
    }

    /**
     * 数据下载消息
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after isShow is cleared are dropped without touching the views.
            if (isShow) {
                ProgressObj p = (ProgressObj) msg.obj;
                // The completed state below is entered only when the downloaded mesh count, cast
                // to int, equals exactly 100.
                int progress = (int) p.download;
                // The cast applies before the shift, so 1,048,576 bytes or more shows megabytes.
                // For example, 1,572,864 gives 1 and shows 1.50M, while 512,000 gives 0 and shows
                // 500.00k.
                if ((int) p.downloadSize >> 20 > 0) {//大于1M显示M
                    String size = doubleformat.format(p.downloadSize / (1024f * 1024));
                    tv_progress.setText("已下载：" + size + "M");
                } else {//小于1M显示K
                    String size = doubleformat.format(p.downloadSize / 1024f);
                    tv_progress.setText("已下载：" + size + "k");
                }
                if (100 == progress) {
                    downloadsuccess=true;
                    progressBar.setVisibility(View.INVISIBLE);
                    tv_size.setText("下载完成");
                    btn_cancel.setText("完成");
                }
                // Storage is checked on every tick, even after completion. A low-space result
                // cancels the thread and clears isShow, so this message is the last one shown.
                if (isStorageFull()) {
                    progressBar.setVisibility(View.INVISIBLE);
                    tv_size.setText("存储空间不足");
                    btn_cancel.setText("取消");
                    downloadThread.cancelPreload();
                    isShow = false;
                }else{
                    ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    // A null active network means no connection. The download is cancelled, and
                    // later progress messages are ignored.
                    if(activeNetInfo==null){
                        progressBar.setVisibility(View.INVISIBLE);
                        tv_size.setText("网络链接错误，请检查网络");
                        btn_cancel.setText("取消");
                        downloadThread.cancelPreload();
                        isShow = false;
                    }
                }
            }
        }
    };
}
