/*
 * compressImage decodes in two passes: first bounds only, to pick a power-of-two sample, then the
 * pixels. It scales to an exact 1280 long side if the image is still larger, then writes a JPEG
 * temp file. When the bounds, the decode or the write fails, it returns the original file instead.
 */
package com.brivolia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class BitmapUtil {
	/** 压缩上传图片时长边的最大像素 */
	private static final int MAX_SIDE = 1280;
	/** 压缩上传图片的 JPEG 质量 */
	private static final int JPEG_QUALITY = 80;

	/**
	 * 读取资源图片
	 */
	public static Bitmap ReadBitmapById(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * 读取本地图片文件，文件不存在或不是图片时返回 null
	 */
	public static Bitmap getBitmap(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 把图片缩到长边不超过 1280 像素并存成 JPEG 临时文件，返回这个文件用于上传；
	 * 读不出图片或写文件失败时返回原文件
	 */
	public static File compressImage(String filePath) {
		File source = new File(filePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return source;
		}
		int sampleSize = 1;
		// Doubles while the halved long side stays at least 1280; a 4000 by 3000 photo stops at 2,
		// decodes to 2000 by 1500, and is then scaled to 1280 by 960.
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return source;
		}
		int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longSide > MAX_SIDE) {
			float scale = (float) MAX_SIDE / longSide;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
			// createScaledBitmap can return the same object when sizes match, so only a distinct
			// result frees the original.
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}
		FileOutputStream out = null;
		try {
			// java.io.tmpdir 在 Android 上是应用的缓存目录
			File target = File.createTempFile("upload_", ".jpg");
			out = new FileOutputStream(target);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.flush();
			return target;
		} catch (IOException e) {
			e.printStackTrace();
			return source;
		} finally {
			// Once writing starts, the bitmap is recycled whether or not the write succeeded.
			bitmap.recycle();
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
