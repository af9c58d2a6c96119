/*
 * Plays one background music track at a time, taken either from resource IDs supplied by Constant
 * or, when Constant.getRawId() is null, from .ogg files under Constant.rawSdPath. start() builds
 * the playlist on first use, picks the next entry and plays it once at volume 0.3. stop() releases
 * the player so that the next start() moves on to the following track. setVolume() adjusts a
 * playing track.
 */
package com.evleria.traffic.service;

import android.content.Context;
import android.media.MediaPlayer;

import com.evleria.uicommon.Constant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BGMusic
{
    private Context mContext;
    private float mVolume = 1.0F;
    private MediaPlayer mPlayer = null;

    public BGMusic(Context context)
    {
        mContext = context;
    }

    public void start()
    {
        // A held player is never replaced, so stop() has to run before start() can pick the next
        // track.
        if (mPlayer != null) {
            return;
        }

        mVolume = 0.3F;
        /* 读取音乐文件ID */
        if (Constant.getRawId() != null) {
            mPlayer = MediaPlayer.create(mContext, getBgMusic());
        } else {
            /* 从SD卡读取音乐文件 */
            if (!(new File("/sdcard/antRaw/ti_bg0.ogg")).exists()) {
                // If the fixed marker file is absent, nothing plays and mPlayer stays null, so a
                // later start() tries again.
                return;
            }
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(getBgMusicPath());
                mPlayer.prepare();
            } catch (IllegalArgumentException e) {
                // On any of these failures mPlayer stays assigned but unstarted, so later start()
                // calls return at the guard until stop() runs.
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

    public void stop()
    {
        if (mPlayer != null) {
            // release() frees the native player, and clearing the reference lets start() create a
            // fresh one.
            mPlayer.release();
            mPlayer = null;
        }
    }

    private int[] playlist = null;
    List<String> mListBgMusic;
    /**
     * Shared by the resource-ID playlist and the SD path list. Whichever loader runs first sets
     * m_bLoadBGMusic, and the other loader then returns at its flag check.
     */
    private int bgmusicIdx = 0;
    private boolean m_bLoadBGMusic = false;

    private int getBgMusic() {
        loadBGMusic();
        if (bgmusicIdx >= playlist.length)
            bgmusicIdx = 0;
        // Post-increment returns the current entry and then advances, wrapping at the end: with
        // three IDs, successive calls yield entries 0, 1, 2, 0.
        return playlist[bgmusicIdx++];
    }

    public float getVolume()
    {
        return mVolume;
    }

    private String getBgMusicPath() {
        loadBGMusicSd();
        if (bgmusicIdx >= mListBgMusic.size())
            bgmusicIdx = 0;
        return mListBgMusic.get(bgmusicIdx++);
    }

    public void setVolume(float volume)
    {
        mVolume = volume;
        if (mPlayer != null) {
            mPlayer.setVolume(mVolume, mVolume);
        }
    }

    private void loadBGMusicSd() {
        if (m_bLoadBGMusic)
            return ;

        /* SD卡中声音 */
        mListBgMusic = new ArrayList<String>();
        for (int i = 0; i < Constant.bgMusic.length; i ++) {
            String path = Constant.rawSdPath + Constant.bgMusic[i] + ".ogg";
            mListBgMusic.add(path);
        }
        bgmusicIdx = 0;
        m_bLoadBGMusic = true;
    }

    private void loadBGMusic() {
        if (m_bLoadBGMusic)
            return;

        if (Constant.getBgMusicId() != null) {
            playlist = Constant.getBgMusicId();
            bgmusicIdx = 0;
            m_bLoadBGMusic = true;
            return;
        }

    }
}
