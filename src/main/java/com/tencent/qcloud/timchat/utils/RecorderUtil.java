/*
 * Records microphone audio as AAC in an MPEG-4 file at one fixed cache path, so each recording
 * overwrites the last. startRecording and stopRecording go in pairs, and the time between them
 * gives the length. getTimeInterval is only meaningful after stopRecording.
 */
package com.tencent.qcloud.timchat.utils;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

/**
 * 录音工具，录到缓存目录的tempAudio
 */
public class RecorderUtil {

    private static final String TAG = "RecorderUtil";

    private String mFileName = null;
    private MediaRecorder mRecorder = null;
    private long startTime;
    private long timeInterval;
    private boolean isRecording;

    public RecorderUtil() {
        // The path is fixed when the object is made, so every recording made with it goes to the
        // same file.
        mFileName = FileUtil.getCacheFilePath("tempAudio");
    }

    /**
     * 开始录音，正在录音时先释放上一次的
     */
    public void startRecording() {
        // The path can only be null if the cache directory lookup gave nothing usable.
        if (mFileName == null) return;
        // isRecording is true only after a start that succeeded, so a second start releases the
        // running recorder first.
        if (isRecording) {
            mRecorder.release();
            mRecorder = null;
        }
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The start time is taken before prepare, so the measured length includes the prepare
        // time.
        startTime = SystemClock.elapsedRealtime();
        try {
            mRecorder.prepare();
            mRecorder.start();
            isRecording = true;
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    /**
     * 停止录音，录音不足一秒时不调用stop（会抛异常）
     */
    public void stopRecording() {
        // With no recorder, nothing happens and the last length is kept.
        if (mFileName == null || mRecorder == null) return;
        // Elapsed realtime does not jump when the wall clock is changed.
        timeInterval = SystemClock.elapsedRealtime() - startTime;
        try {
            // After 800 ms stop is skipped and the recorder is only released; after 1500 ms it is
            // stopped, then released.
            if (timeInterval > 1000) {
                mRecorder.stop();
            }
            mRecorder.release();
            mRecorder = null;
            isRecording = false;
        } catch (Exception e) {
            Log.e(TAG, "release() failed");
        }
    }

    public String getFilePath() {
        return mFileName;
    }

    /**
     * 录音时长, 秒
     */
    public long getTimeInterval() {
        // Integer division rounds down, so 2500 ms gives 2 and anything under 1000 ms gives 0.
        return timeInterval / 1000;
    }
}
