/*
 * Plays short one-shot sound effects selected by a numeric play type. playSound maps each type to
 * a slot in the effect table. Those slots hold resource IDs from Constant.getBgSoundId() or,
 * without raw resources, indices into Constant.bgSound names that are read as .ogg files. playByID
 * releases the previous effect first, so only one effect plays at a time. Play type 8 also starts
 * a handler loop that fades its effect out.
 */
package com.evleria.traffic.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.evleria.uicommon.Constant;

import java.io.File;
import java.io.IOException;

public class BGSound
{
    private static final int MSG_COMMAND_BGVOL_DOWN     = 0x01;
    private Context mContext;
    private float mVolume = 1.0F;
    private MediaPlayer mPlayer = null;

    public BGSound(Context context) {
        mContext = context;
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void playSound(int mPlayType) {
        // In SD mode the slots hold 0 to n-1, so playByID uses each value as an index into
        // Constant.bgSound.
        int[] id = new int[Constant.bgSound.length];

        /* 读取音效文件ID */
        if (Constant.getRawId() != null) {
            id = Constant.getBgSoundId();
        } else {
            /* 从SD卡读取音效文件 */
            for (int i = 0; i < Constant.bgSound.length; i ++)
                id[i] = i;
        }

        // Types 5 and 14 share slot 1, 9 and 12 share slot 0, and 101 to 104 fall through to slot
        // 3; any other type plays nothing.
        switch(mPlayType) {
            case 5:
                playByID(id[1]);
                break;

            case 14:
                playByID(id[1]);
                break;

            case 9:
                playByID(id[0]);
                break;

            case 12:
                playByID(id[0]);
                break;

            case 7:                                         /* 隧道模式 */
                /* 由隧道进入普通模式的声音 */
                playByID(id[5]);
                break;

            case 8:                                         /* 隧道启动 */
                /* 由普通模式进入隧道模式的声音 */
                playByID(id[4]);
                handler.sendEmptyMessage(MSG_COMMAND_BGVOL_DOWN);
                break;

            case 101:
                /* wifi定位 */
            case 102:
                /* cell定位 */
            case 103:
                /* www网页定位 */
            case 104:
                /* 报错网页定位 */
                playByID(id[3]);
                break;

            case 1:                                         /* 关机 */
                playByID(id[2]);
                break;
        }
    }

    private void playByID(int id)
    {
        mVolume = 0.7F;

        stop();

        if (Constant.getRawId() != null) {
            mPlayer = MediaPlayer.create(mContext, id);
        } else {
            // SD playback depends on the fixed marker file existing, whichever effect is
            // requested.
            if (!(new File(Constant.rawSdPath + "ti_bg0" + ".ogg")).exists()) {
                return;
            }
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(Constant.rawSdPath + Constant.bgSound[id] + ".ogg");
                mPlayer.prepare();
            } catch (IllegalArgumentException e) {
                return ;

            } catch (IllegalStateException e) {
                return ;

            } catch (IOException e) {
                return ;
            }
        }

        mPlayer.setLooping(false);
        mPlayer.setVolume(mVolume, mVolume);
        mPlayer.start();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the fade steps run on that thread.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case MSG_COMMAND_BGVOL_DOWN:
                    // Each step lowers the volume by 0.05 and reposts itself after 300 ms; from
                    // the starting 0.7 that is about 14 steps, roughly 4 seconds. Stepping stops
                    // once the volume is below 0.05 or the player has been released.
                    if ((mPlayer != null) && (mVolume >= 0.05F)) {
                        mVolume -= 0.05F;
                        mPlayer.setVolume(mVolume, mVolume);
                        // Removing before reposting keeps at most one fade step pending.
                        handler.removeMessages(MSG_COMMAND_BGVOL_DOWN);
                        handler.sendEmptyMessageDelayed(MSG_COMMAND_BGVOL_DOWN, 300);
                    }
                    break;
            }
        }
    };
}
