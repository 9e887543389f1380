/*
 * Process-wide singleton pairing an LruCache of bitmaps, bounded by an eighth of the heap, with a
 * set of URLs being downloaded. The set is guarded by this object's lock, while LruCache locks
 * itself. Only recordDownloadFailure removes a URL, so a URL added with addDownloadingUrl stays
 * marked after it finishes.
 */
package com.brivolia.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;

/**
 * 头像等图片的内存缓存（单例），按 key（通常是账号）存取；
 * 另记下正在下载的 url，避免同一图片被重复下载。
 */
public class ImageCache {
	private static ImageCache instance;

	private final LruCache<String, Bitmap> cache;
	private final Set<String> downloadingUrls = new HashSet<String>();

	private ImageCache() {
		// 使用最大可用内存的 1/8，按 KB 计算
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * 没有缓存时返回 null
	 */
	public Bitmap getBitmap(String key) {
		if (key == null) {
			return null;
		}
		return cache.get(key);
	}

	/**
	 * 缓存图片；bitmap 为 null 时不缓存
	 */
	public void save(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		cache.put(key, bitmap);
	}

	public synchronized boolean isDownloading(String url) {
		return downloadingUrls.contains(url);
	}

	public synchronized void addDownloadingUrl(String url) {
		downloadingUrls.add(url);
	}

	/**
	 * 下载失败：去掉下载中标记，以后可以重新下载
	 */
	public synchronized void recordDownloadFailure(String url) {
		downloadingUrls.remove(url);
	}
}
