/*
 * Background thread that tracks how many mobile-data bytes the app has received and sent, and
 * appends the totals to flowlog.txt through MainInfo. The constructor picks one counter source,
 * either per-UID TrafficStats when the platform supports it or a parse of /proc/self/net/dev, and
 * records a baseline from it. run() samples about once a second, adds the growth since the
 * baseline to running totals and moves the baseline forward. close() ends the loop.
 */
package com.evleria.traffic.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

@SuppressLint( { "NewApi", "NewApi", "NewApi" })
public class DataFlowCount extends Thread
{
    private FlowRecord curRecord;
    private FlowRecord baseRecord;
    private boolean running = false;
    private int uid;
    private static final String DEV_FILE = "/proc/self/net/dev";
    private static final int sys_version = android.os.Build.VERSION.SDK_INT;
    private boolean bTrafficStat = false;

    private long recv = 0;
    private long sent = 0;

    public DataFlowCount(Context context)
    {
        uid = android.os.Process.myUid();
        // getUidRxBytes returns TrafficStats.UNSUPPORTED when per-UID counting is unavailable, and
        // in that case the proc file is parsed instead.
        if ((8 <= sys_version) && (TrafficStats.UNSUPPORTED != TrafficStats.getUidRxBytes(uid)))
        {
            bTrafficStat = true;
        }

        baseRecord = getSysRecord();
        if (null != baseRecord)
        {
            // Without a baseline, running stays false, so run() exits at once.
            running = true;
        }
        MainInfo.GetInstance().AddFlowLog("启动程序", "flowlog.txt");
    }

    private FlowRecord getSysRecord()
    {
        return (bTrafficStat ? getTrafficStats() : readSysFile());
    }

    private FlowRecord readSysFile()
    {
        FlowRecord record = new FlowRecord();
        int i;
        //GPRS/3G
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(DEV_FILE), 500);
            String line = null;

            while (null != (line = in.readLine()))
            {
                if ((-1 != line.indexOf("rmnet")) || (-1 != line.indexOf("ppp")) || (-1 != line.indexOf("ccinet")))
                {
                    // Fields after the colon are split on single spaces, so empty tokens are
                    // skipped and j counts only real fields: field 0 is received bytes and field 8
                    // is transmitted bytes. For "rmnet0: 1000 10 0 0 0 0 0 0 500 5 ..." this adds
                    // 1000 received and 500 sent, and all matching interfaces are summed.
                    String[] neddata = line.trim().split(":")[1].trim().split(" ");
                    int j = 0;
                    for (i = 0; i < neddata.length; i++)
                    {
                        if (neddata[i].length() > 0)
                        {
                            if (j == 0)
                            {
                                record.mobileReceived += Long.parseLong(neddata[i]);
                            } else if (8 == j)
                            {
                                record.mobileSent += Long.parseLong(neddata[i]);
                            }
                            ++j;
                        }
                    }
                }
            }
            in.close();
        } catch (IOException e)
        {
            // A read error yields null. The constructor then never starts the loop, and run()
            // skips that sample.
            record = null;
        }
        return record;
    }

    private FlowRecord getTrafficStats()
    {

        FlowRecord record = new FlowRecord();
        record.mobileReceived = TrafficStats.getUidRxBytes(uid);
        record.mobileSent = TrafficStats.getUidTxBytes(uid);
        return record;
    }

    public void run()
    {

        if (8 <= sys_version)
        {
            while (running)
            {
                curRecord = getSysRecord();
                int i = 0;
                if (null != curRecord)
                {

                    long rdif = curRecord.mobileReceived - baseRecord.mobileReceived;
                    long sdif = curRecord.mobileSent - baseRecord.mobileSent;

                    // Both directions must have grown; otherwise the baseline stays and the growth
                    // is counted in a later sample. For example, from a baseline of rx 1000 / tx
                    // 500, a sample of rx 3000 / tx 500 is skipped, and a later rx 3500 / tx 700
                    // logs down 2500 and up 200.
                    if ((rdif > 0) && (sdif > 0))
                    {
                        recv += rdif;
                        sent += sdif;

                        baseRecord = curRecord;

                        MainInfo.GetInstance().AddFlowLog(
                                String.format("down:%s up:%s DOWN:%s UP:%s ALL:%s",
                                        getFlow(rdif),
                                        getFlow(sdif),
                                        getFlow(recv),
                                        getFlow(sent),
                                        getFlow(recv + sent)),
                                "flowlog.txt");
                    }
                }
                // Sleeping in ten 100 ms slices lets close() stop the thread within about 100 ms.
                while ((i++ < 10) && running)
                {
                    try
                    {
                        Thread.sleep(100);
                    } catch (Exception e)
                    {
                    }
                }
            } // while
        } // if
    }

    private String getFlow(long num)
    {
        String res;
        // Below 1 MiB the count is shown in kilobytes, otherwise in megabytes, both to two
        // decimals: 1536 gives 1.50K and 3145728 gives 3.00M.
        if (num < 1024 * 1024)
            res = String.format("%.2fK", num / 1024.0f);
        else
            res = String.format("%.2fM", num / (1024.0f * 1024));

        return res;
    }

    public void close()
    {
        running = false;

        try
        {
            interrupt();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static class FlowRecord
    {
        long mobileSent = 0;
        long mobileReceived = 0;
    }
}
