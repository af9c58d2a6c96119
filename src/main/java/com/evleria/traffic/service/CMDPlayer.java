/*
 * Queues announcement texts and speaks them one at a time through a MediaPlayer, lowering the
 * TTSPlayer volume while each one plays. commandPlay adds a text to extList unless the same text
 * is already queued, and starts the handler loop if it is idle. Each loop message pops the oldest
 * text into mCommand, has commandStart synthesize and play it, and then reposts itself.
 * stopCommand ends the loop and frees the player.
 */
package com.evleria.traffic.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.evleria.tts.TTSEngine;

import java.util.ArrayList;
import java.util.List;

public class CMDPlayer
{
    public static final int MSG_TYPE_GPS            = 1;
    public static final int MSG_TYPE_WELCOME        = 2;
    public static final int MSG_TYPE_NEARDIST       = 3;
    public static final int MSG_TYPE_NETERROFFROAD  = 4;
    public static final int MSG_TYPE_NETERROR       = 5;

    private static final int MSG_COMMAND_SETVOLDOWN = 0x01;
    private static final int MSG_COMMAND_SETVOLUP   = 0x02;
    private static final int MSG_COMMAND_PLAYLOOP   = 0x03;
    private int ttsID = 65536;
    private Context mContext;
    private MediaPlayer mCommPlayer;
    private TTSPlayer mPlayer;
    private String mCommand = null;
    private Object mCommandLock = new Object();
    private boolean mRunning = false;
    private List<Command> extList = new ArrayList<Command>();
    
    static class Command
    {
    	String text;
    	int type;
    	
    	@Override
    	public boolean equals(Object o)
    	{
    		// Only the text is compared, so a queued text with a different type still counts as a
    		// duplicate in commandPlay.
    		return text.equals(((Command)o).text);
    	}
    }

    public CMDPlayer(Context context, TTSPlayer ttsPlayer) {
        mContext = context;
        mPlayer = ttsPlayer;
    }

    private boolean getNextTrafInfo()
    {
        Command extInfo = null;
        boolean result = false;

        synchronized (extList)
        {
            // Takes from the head, so texts play in the order commandPlay queued them.
            extInfo = extList.isEmpty() ? null : extList.remove(0);
        }

        if (null != extInfo)
        {
            synchronized (mCommandLock)
            {
                mCommand = extInfo.text;
                result = true;
            }
        }

        return result;
    }

    public void stopCommand()
    {
        mRunning = false;
        handler.removeMessages(MSG_COMMAND_PLAYLOOP);
        if (mCommPlayer != null) {
            try {
                mCommPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mCommPlayer.release();
            mCommPlayer = null;
        }
    }

    public void commandPlay(String text, int type)
    {
    	Command cmd;
    	synchronized (extList)
    	{
	    	cmd = new Command();
	    	cmd.text = text;
	    	cmd.type = type;
	    	if (!extList.contains(cmd) )
	    	{
	    		extList.add(cmd);
	    	}
    	}
    	
    	// Only a call made while idle posts a loop message; later calls just enqueue, and the
    	// running loop picks the text up.
    	if (!mRunning) {
    		mRunning = true; 
    		
    		handler.sendEmptyMessage(MSG_COMMAND_PLAYLOOP);
    	}
    }
  
    private void commandStart(String text)
    {
        /* 控制导航语音音量 */
        handler.removeMessages(MSG_COMMAND_SETVOLDOWN);
        handler.sendEmptyMessage(MSG_COMMAND_SETVOLDOWN);

        // The file read back below is named after ttsID, which never changes here, so every
        // announcement reuses the same file name in the app's data directory.
        TTSEngine.generate(TTSPlayer.resetDescription(text), ttsID);
        String dir = "/data/data/" + mContext.getPackageName();
        final String ttsResFile = dir + "/" + ttsID + ".wav";

        if (mCommPlayer == null) {
            mCommPlayer = new MediaPlayer();
            mCommPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        int duration = 0;
        // Any failure leaves duration at 0, so the volume restore fires at once.
        try {
            mCommPlayer.reset();
            mCommPlayer.setDataSource(ttsResFile);
            mCommPlayer.prepare();
            mCommPlayer.start();
            duration = mCommPlayer.getDuration();
        } catch (Exception e) {
        }

        handler.removeMessages(MSG_COMMAND_SETVOLUP);
        handler.sendEmptyMessageDelayed(MSG_COMMAND_SETVOLUP, duration);
        
        // This post is cancelled by the removeMessages in the loop handler that called
        // commandStart, so the effective gap comes from the text length set there.
        handler.sendEmptyMessageDelayed(MSG_COMMAND_PLAYLOOP, duration + 1000);
    }

    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_COMMAND_SETVOLDOWN:
                    // 0.2 lowers the navigation voice during an announcement, and SETVOLUP
                    // restores it to 1.0.
                    if (mPlayer != null)
                        mPlayer.setVolume(0.2F, 0.2F);
                    break;
                case MSG_COMMAND_SETVOLUP:
                    if (mPlayer != null)
                        mPlayer.setVolume(1.0F, 1.0F);
                    break;
                case MSG_COMMAND_PLAYLOOP:
                	if (mRunning)
                	{
                		if (getNextTrafInfo())
                			commandStart(mCommand);
	                	handler.removeMessages(MSG_COMMAND_PLAYLOOP);
	                	// Sets the next poll to 300 ms per character plus 2000 ms; for example, 20
	                	// characters gives 8000 ms. With an empty queue, mCommand keeps the last
	                	// text, so polling continues at that interval until stopCommand.
	                	handler.sendEmptyMessageDelayed(MSG_COMMAND_PLAYLOOP, mCommand.length() * 300 + 2000);
                	}
                	break;
            }
        }
    };
}
