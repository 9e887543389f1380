/*
 * Receives from CameraInterface the absolute path of each photo saved successfully.
 */
package com.brivolia.doctor.listener;

/**
 * 拍照完成回调，result 为照片保存的路径
 */
public interface CameraListener {
	void onCall(String result);
}
