/*
 * Plays audio through one shared MediaPlayer owned by a single instance. One listener receives
 * onStop both when playback finishes and just before a new file starts, so whoever showed the
 * previous clip as playing can reset it. Call setEventListener for the new clip only after play,
 * or the listener of the clip being replaced is never told.
 */
package com.tencent.qcloud.timchat.utils;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 语音播放
 */
public class MediaUtil {

    private final String TAG = "MediaUtil";

    private MediaPlayer player;
    private EventListener eventListener;

    private static MediaUtil instance = new MediaUtil();

    private MediaUtil() {
        player = new MediaPlayer();
        // Natural end of playback is reported through the same onStop callback.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (eventListener != null) {
                    eventListener.onStop();
                }
            }
        });
    }

    public static MediaUtil getInstance() {
        return instance;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * 播放，先通知上一个播放已停止
     */
    public void play(FileInputStream inputStream) {
        try {
            // Tells the current listener first, so a clip that is still playing is reported as
            // stopped before it is replaced.
            if (eventListener != null) {
                eventListener.onStop();
            }
            // reset is needed because the player is reused, and setDataSource is only allowed in
            // the idle state.
            player.reset();
            // Reads from the stream's file descriptor; the caller keeps the stream and must keep
            // it open.
            player.setDataSource(inputStream.getFD());
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(TAG, "play error:" + e);
        }
    }

    public void stop() {
        // stop does not call the listener; only a completed or replaced clip triggers onStop.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    /**
     * 播放停止的回调
     */
    public interface EventListener {

        void onStop();
    }
}
