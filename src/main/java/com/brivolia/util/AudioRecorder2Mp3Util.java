/*
 * Holds at most one MediaRecorder for the file fixed at construction: startRecording creates and
 * starts it, and stopRecording stops, releases and clears it, so the pair can be repeated for a
 * new take.
 */
package com.brivolia.util;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * 录音到调用方给的文件。
 * 注意：这里没有 mp3 编码器，录音用 MediaRecorder 以 AAC（MPEG-4 容器）写入给定的文件名，
 * 文件名即使以 .mp3 结尾，内容也是 AAC。
 */
public class AudioRecorder2Mp3Util {
	private static final String TAG = "AudioRecorder2Mp3Util";

	private final String filePath;
	private MediaRecorder recorder;

	public AudioRecorder2Mp3Util(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * 开始录音，成功返回 true
	 */
	public boolean startRecording() {
		// A second start while recording returns true and leaves the running recorder alone.
		if (recorder != null) {
			return true;
		}
		MediaRecorder r = new MediaRecorder();
		try {
			r.setAudioSource(MediaRecorder.AudioSource.MIC);
			r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			r.setOutputFile(filePath);
			r.prepare();
			r.start();
			recorder = r;
			return true;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "录音失败: " + e);
			// A failure before start releases the half-built recorder and leaves the field null,
			// so a later start can retry.
			r.release();
			return false;
		}
	}

	/**
	 * 停止录音，录音写入构造时给的文件；录音过短等原因没有写出有效数据时返回 false
	 */
	public boolean stopRecording() {
		if (recorder == null) {
			return false;
		}
		try {
			recorder.stop();
			return true;
		} catch (RuntimeException e) {
			Log.e(TAG, "停止录音失败: " + e);
			return false;
		} finally {
			// Release and clear run even when stop throws, so a new start is possible afterwards.
			recorder.release();
			recorder = null;
		}
	}
}
