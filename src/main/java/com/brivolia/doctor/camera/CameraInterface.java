/*
 * Wraps one Camera in a process-wide singleton. The expected order is doOpenCamera, whose callback
 * then calls doStartPreview with a surface holder, then doTakePicture. The JPEG callback saves the
 * photo and hands its path to the CameraListener. doStopCamera releases the camera. mCamera and
 * isPreviewing are shared state, changed under the instance lock, and a picture is only taken
 * while the preview runs.
 */
package com.brivolia.doctor.camera;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.brivolia.doctor.listener.CameraListener;
import com.brivolia.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 相机操作（单例）：打开、预览、拍照保存、关闭
 */
public class CameraInterface {
	private static final String TAG = "CameraInterface";
	/**
	 * Created lazily by getInstance.
	 */
	private static CameraInterface mCameraInterface;

	private Camera mCamera;
	/**
	 * True from a successful startPreview until a picture is taken or the camera is stopped.
	 */
	private boolean isPreviewing = false;
	private CameraListener mListener;

	/**
	 * 相机打开完成回调
	 */
	public interface CamOpenOverCallback {
		void cameraHasOpened();
	}

	private CameraInterface() {
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized CameraInterface getInstance() {
		if (mCameraInterface == null) {
			mCameraInterface = new CameraInterface();
		}
		return mCameraInterface;
	}

	/**
	 * 打开后置摄像头，打开后回调 cameraHasOpened
	 */
	public void doOpenCamera(CamOpenOverCallback callback) {
		// Only the open runs under the lock, and the callback runs after the lock is released. On
		// failure the method returns without calling back, so the caller gets no signal.
		synchronized (this) {
			if (mCamera == null) {
				try {
					// Opens the first back-facing camera. Camera.open throws a RuntimeException
					// when the camera is busy, and returns null when there is no back camera.
					mCamera = Camera.open();
				} catch (RuntimeException e) {
					Log.e(TAG, "打开相机失败", e);
				}
			}
			if (mCamera == null) {
				return;
			}
		}
		callback.cameraHasOpened();
	}

	/**
	 * 开始预览，previewRate 为屏幕高宽比，用来选预览和照片尺寸；autoFocus 为 true 时预览后对焦一次
	 */
	public synchronized void doStartPreview(SurfaceHolder holder, float previewRate, boolean autoFocus) {
		if (mCamera == null) {
			return;
		}
		// A running preview is stopped before its parameters are changed.
		if (isPreviewing) {
			mCamera.stopPreview();
			isPreviewing = false;
		}
		try {
			Camera.Parameters params = mCamera.getParameters();
			params.setPictureFormat(PixelFormat.JPEG);
			Camera.Size previewSize = closestSize(params.getSupportedPreviewSizes(), previewRate);
			if (previewSize != null) {
				params.setPreviewSize(previewSize.width, previewSize.height);
			}
			Camera.Size pictureSize = closestSize(params.getSupportedPictureSizes(), previewRate);
			if (pictureSize != null) {
				params.setPictureSize(pictureSize.width, pictureSize.height);
			}
			mCamera.setParameters(params);
			// 竖屏拍摄
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			isPreviewing = true;
			if (autoFocus) {
				// Focuses once and ignores the result, because the callback is null.
				mCamera.autoFocus(null);
			}
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "开始预览失败", e);
		}
	}

	public void setCameraListener(CameraListener listener) {
		mListener = listener;
	}

	/**
	 * 拍照，照片存好后把路径交给 CameraListener
	 */
	public synchronized void doTakePicture() {
		if (mCamera != null && isPreviewing) {
			// Takes no picture without a running preview. Only the JPEG callback is supplied.
			mCamera.takePicture(null, null, mJpegPictureCallback);
		}
	}

	/**
	 * 停止预览并释放相机
	 */
	public synchronized void doStopCamera() {
		if (mCamera != null) {
			// Setting mCamera to null lets the next doOpenCamera open the camera again.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			isPreviewing = false;
		}
	}

	private Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The camera stops previewing after a shot, so the flag is cleared to match.
			synchronized (CameraInterface.this) {
				// 拍照后相机停止预览
				isPreviewing = false;
			}
			String path = savePicture(data);
			if (path == null) {
				// 保存失败，继续预览以便重拍
				synchronized (CameraInterface.this) {
					// Restarts the preview after a failed save so the user can shoot again.
					camera.startPreview();
					isPreviewing = true;
				}
			} else if (mListener != null) {
				mListener.onCall(path);
			}
		}
	};

	/**
	 * 把 JPEG 数据存到 brivolia/camera 目录，返回文件路径，失败返回 null
	 */
	private String savePicture(byte[] data) {
		if (data == null) {
			return null;
		}
		// The file is named by the current time in milliseconds, in the camera directory given by
		// FileUtil.
		File file = new File(FileUtil.getFileDirPathByType("camera"), System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
			// The path is returned only after the write and flush succeed. The stream is closed in
			// finally on either outcome.
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "保存照片失败", e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 取宽高比（长边/短边）最接近 rate 的尺寸，同比例时取较大的
	 */
	private static Camera.Size closestSize(List<Camera.Size> sizes, float rate) {
		// Returning null leaves the camera's current size unchanged.
		if (sizes == null || rate <= 0) {
			return null;
		}
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size s : sizes) {
			// The ratio is long side over short side, so it does not depend on orientation. With
			// rate 1.78, 1280x720 (about 1.778) beats 640x480 (1.333). Then 1920x1080 ties within
			// 0.01 and replaces it because its area is larger.
			float r = (float) Math.max(s.width, s.height) / Math.min(s.width, s.height);
			float diff = Math.abs(r - rate);
			// Differences within 0.01 count as a tie, and the larger area wins.
			if (best == null || diff < bestDiff - 0.01f
					|| (Math.abs(diff - bestDiff) <= 0.01f && s.width * s.height > best.width * best.height)) {
				best = s;
				bestDiff = diff;
			}
		}
		return best;
	}
}
