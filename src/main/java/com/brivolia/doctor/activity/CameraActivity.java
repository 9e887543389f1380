/*
 * Runs a full-screen camera screen that returns an image path to its caller, either from a photo
 * taken with the shutter or from an image picked in the gallery. The camera is opened on a worker
 * thread with this activity as the open callback, and cameraHasOpened then starts the preview on
 * the surface view. Both exits put the path in a "path" extra and finish with RESULT_OK.
 * Cancelling the gallery picker reopens the camera. Touches and a delayed start-up step move the
 * focus indicator and play a shrinking animation on it.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivolia.doctor.camera.CameraInterface;
import com.brivolia.doctor.camera.CameraSurfaceView;
import com.brivolia.doctor.listener.CameraListener;
import com.brivolia.util.DisplayUtil;

/**
 * 拍照页面
 */
public class CameraActivity extends Activity implements CameraInterface.CamOpenOverCallback,View.OnClickListener,View.OnTouchListener{

	/**
	 * Cast from the layout in initUI; cameraHasOpened checks it for null because the camera
	 * callback may arrive from another thread.
	 */
	CameraSurfaceView surfaceView = null;
	ImageButton shutterBtn;
	private View focusIndex;
	 

	RelativeLayout rlCancel;
	RelativeLayout rlAlbum;
	
	/**
	 * Stays -1 until initViewParams reads the screen ratio, which happens before the camera thread
	 * starts, so the preview never sees -1.
	 */
	float previewRate = -1f;

	private CameraListener listener;
	private String path;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_camera);
		initUI();
		// Must run before the camera thread below starts, because that thread's callback reads
		// previewRate and the surface size set here.
		initViewParams();
		
		// 后台打开相机
		new Thread(){
			public void run(){
				CameraInterface.getInstance().doOpenCamera(CameraActivity.this);
			}
		}.start();
		
		// The camera interface calls onCall with the taken picture's result string. It is sent
		// back on the launching intent so the caller reads it under the same "path" key as a
		// gallery pick.
		listener=new CameraListener(){

			@Override
			public void onCall(String result) {
				Intent intent = getIntent();
				intent.putExtra("path", result);
				
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			
		};
		
		// All three clickable views go to onClick, and touches on the preview go to onTouch for
		// focus feedback.
		rlCancel.setOnClickListener(this);
		shutterBtn.setOnClickListener(this);
		rlAlbum.setOnClickListener(this);
		surfaceView.setOnTouchListener(this);
	}

	@Override
	public void cameraHasOpened() {
		// The preview starts here with false as its last argument. The handler's message 1
		// restarts it with true.
		if(surfaceView!=null){
			SurfaceHolder holder = surfaceView.getSurfaceHolder();
			CameraInterface.getInstance().doStartPreview(holder,previewRate,false);
		}
	}

	private void initUI(){
		surfaceView = (CameraSurfaceView)findViewById(R.id.camera_surfaceview);
		shutterBtn = (ImageButton)findViewById(R.id.btn_shutter);
		focusIndex=findViewById(R.id.focus_index);
		rlCancel=(RelativeLayout)findViewById(R.id.rl_cancel);
		rlAlbum=(RelativeLayout)findViewById(R.id.rl_album);
		
		// Shows the focus indicator 1.5 s after the views are bound and then shrinks it, so it
		// first appears after the layout is in place.
		surfaceView.postDelayed(new Runnable(){
			@Override
			public void run(){
			focusIndex.setVisibility(View.VISIBLE);
			startDismissAnimation(focusIndex,handler,1500);
			}
		},1500);
	
	}

	private void initViewParams(){
		ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
		Point p = DisplayUtil.getScreenMetrics(this);
		// Sizes the surface to the full screen metrics so the preview fills the display.
		params.width = p.x;
		params.height = p.y;
		previewRate = DisplayUtil.getScreenRate(this); //默认全屏的比例预览
		surfaceView.setLayoutParams(params);
	}

	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					SurfaceHolder holder = surfaceView.getSurfaceHolder();
					CameraInterface.getInstance().doStartPreview(holder,previewRate,true);
					break;
			}
		};
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the gallery pick started in onClick.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri uri = data.getData();
					// A URI with an authority is treated as content and resolved through the media
					// store DATA column. One without an authority is taken as a plain file path.
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						// 查询选择图片
						Cursor cursor =getContentResolver().query(uri,new String[] { MediaStore.Images.Media.DATA },null,null,null);
						// 返回 没找到选择图片（无结果、无行或无路径列）
						if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0) {
							if (cursor != null) {
								cursor.close();
							}
							Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
							return;
						}
						// 光标移动至开头 获取图片路径
						cursor.moveToFirst();
						path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						Log.i("iamge path", "path=" + path);
					} else {
						Log.i("iamge path", "path=" + uri.getPath());
						path = uri.getPath();
					}
					// The activity only finishes when a non-empty path was found, so a null or
					// empty path leaves the user on the camera screen.
					if (path != null && path.length() > 0) {
						Intent intent = new Intent();
						intent.putExtra("path", path);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Reopens the camera off the main thread, as onCreate does, after the picker is
				// cancelled.
				new Thread() {
					public void run() {
						CameraInterface.getInstance().doOpenCamera(CameraActivity.this);
					}
				}.start();
			}

		}
			
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_shutter://拍照
			// The listener is registered before each capture so the result reaches onCall.
			CameraInterface.getInstance().setCameraListener(listener);
			CameraInterface.getInstance().doTakePicture();
			
			break;
		case R.id.rl_cancel:
			finish();
			
			break;
		case R.id.rl_album://相册
			Intent albumIntent = new Intent();
			albumIntent.setAction(Intent.ACTION_PICK);
			albumIntent.setType("image/*");
			startActivityForResult(albumIntent, 1);
			
			break;
		}
	}
	
	//触摸对焦
	@Override
	public boolean onTouch(View v, final MotionEvent event) {
			Log.d("进入触摸事件", "进入触摸事件");
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(focusIndex.getLayoutParams());
			// Puts the indicator's top-left corner 60 px up and left of the touch point. A touch
			// at (200, 300) gives margins (140, 240).
			layout.setMargins((int) event.getX() - 60, (int) event.getY() - 60, 0, 0);
			focusIndex.setLayoutParams(layout);
			focusIndex.setVisibility(View.VISIBLE);
			startDismissAnimation(focusIndex,handler,800);
			// Returns false so the touch is not consumed by this listener.
			return false;
	}
	
	private void startDismissAnimation(final View view, Handler handler, int duration) {
		// Scales from three times its size down to normal around the view's centre over the given
		// duration.
		ScaleAnimation animation = new ScaleAnimation(3f, 1f, 3f, 1f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		animation.setDuration(duration);
		view.startAnimation(animation);
		// Queues the step that hides focusIndex through the supplied handler.
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				focusIndex.setVisibility(View.INVISIBLE);
			}
		}, 800L);
	}
}
