/*
 * Loads network images through three tiers. The first is a memory LruCache shared by all
 * instances, the second a per-instance disk folder named images. The third is a three-thread pool
 * that downloads, decodes, stores in both caches and posts the result to the main thread.
 * showCacheBitmap checks memory before disk, and a disk hit is copied into memory.
 */
package com.brivolia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 网络图片加载：内存缓存 + 磁盘缓存，缓存里没有就在后台线程下载。
 * 缓存 key 是 url 去掉非字母数字字符后的字符串（url.replaceAll("[^\\w]", "")），
 * 调用方用同样的 key 调 showCacheBitmap。
 */
public class ImageDownLoader {
	private static final String TAG = "ImageDownLoader";
	private static final int TIMEOUT = 10000;

	/** 内存缓存，所有实例共用，使用最大可用内存的 1/8（按 KB 计算） */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};
	/**
	 * Three daemon threads; further downloads wait in the pool's unbounded queue.
	 */
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// 后台线程不阻止进程退出
			Thread t = new Thread(r, "ImageDownLoader");
			t.setDaemon(true);
			return t;
		}
	});

	private final File cacheDir;
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread whichever worker
	 * finished.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 图片加载完成回调（主线程）
	 */
	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	public ImageDownLoader(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		cacheDir = new File(dir, "images");
	}

	/**
	 * 取缓存的图片：先内存，再磁盘（读到后放回内存）；都没有返回 null
	 */
	public Bitmap showCacheBitmap(String key) {
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		File file = new File(cacheDir, key);
		if (file.exists()) {
			// A disk hit is decoded at full size and put back in memory, so the next lookup skips
			// the file.
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null) {
				memoryCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * 加载 url 的图片，结果交给 listener。已缓存时立即回调；
	 * 否则先回调 defaultBitmap（不为 null 时）作为占位，再后台下载，成功后缓存并回调下载的图片。
	 */
	public void downloadImage(final String url, Bitmap defaultBitmap, final onImageLoaderListener listener) {
		final String key = url.replaceAll("[^\\w]", "");
		// Both the memory check and any disk decode run on the caller's thread, before any
		// background work.
		Bitmap cached = showCacheBitmap(key);
		if (cached != null) {
			if (listener != null) {
				listener.onImageLoader(cached, url);
			}
			return;
		}
		// The placeholder is delivered on the caller's thread, before the download is queued.
		if (defaultBitmap != null && listener != null) {
			listener.onImageLoader(defaultBitmap, url);
		}
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmapFromUrl(url);
				// A failed download gives no callback and caches nothing, so the listener has
				// heard only the placeholder, if one was given.
				if (bitmap == null) {
					return;
				}
				memoryCache.put(key, bitmap);
				saveToDisk(key, bitmap);
				if (listener != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onImageLoader(bitmap, url);
						}
					});
				}
			}
		});
	}

	private Bitmap getBitmapFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200 is logged and returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, url + " 返回状态 " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream returns null for bytes that are not an image, which run treats like
				// a failed download.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "下载图片失败 " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void saveToDisk(String key, Bitmap bitmap) {
		// The folder is created on the first save; if that fails, the image stays only in memory.
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(cacheDir, key));
			// PNG is lossless, so the quality argument has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "保存图片缓存失败: " + e);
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
}
