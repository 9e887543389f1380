/*
 * Provides the surface that CameraInterface previews into, exposing its holder for doStartPreview.
 * It registers itself as the callback of its own holder, and only surfaceDestroyed acts: it stops
 * the shared camera so it is released when the surface goes away.
 */
package com.brivolia.doctor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 相机预览视图，界面销毁时关闭相机
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mSurfaceHolder;

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSurfaceHolder = getHolder();
		// Registered in the constructor so the destroy event is never missed.
		mSurfaceHolder.addCallback(this);
	}

	public SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// This stops the shared singleton camera, not a camera owned by this view.
		CameraInterface.getInstance().doStopCamera();
	}
}
