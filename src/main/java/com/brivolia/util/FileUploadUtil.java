/*
 * All three public entry points funnel into upload. It checks the file, picks a name and content
 * type, then streams one multipart part of fixed length: a header block, the raw file bytes and a
 * closing boundary. The response is read only after the request body is fully written and closed,
 * and an opened connection is disconnected on every exit.
 */
package com.brivolia.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * 文件上传：以 multipart/form-data 把一个文件（表单字段名 file）POST 到 url，返回服务器响应体。
 * 在调用线程上同步执行；文件不存在、网络出错或服务器返回非 2xx 时返回 null。
 */
public class FileUploadUtil {
	private static final String TAG = "FileUploadUtil";
	private static final String FIELD_NAME = "file";
	private static final String LINE_END = "\r\n";
	private static final String CHARSET = "UTF-8";
	private static final int TIMEOUT = 30000;

	/**
	 * 上传文件，服务器看到的文件名为 fileName
	 */
	public static String uploadFile(String requestUrl, String filePath, String fileName) {
		return upload(requestUrl, new File(filePath), fileName);
	}

	/**
	 * 上传文件，文件名取本地文件名
	 */
	public static String uploadFile(String requestUrl, File file) {
		// Precondition: file is non-null, because its name is read before upload's null check.
		return upload(requestUrl, file, file.getName());
	}

	/**
	 * 上传图片（与 uploadFile 相同的表单上传）
	 */
	public static String uploadForumPicFile(String requestUrl, String filePath, String fileName) {
		return upload(requestUrl, new File(filePath), fileName);
	}

	private static String upload(String requestUrl, File file, String fileName) {
		if (file == null || !file.isFile()) {
			Log.e(TAG, "上传文件不存在: " + file);
			return null;
		}
		// An empty or null name falls back to the local file name, so the part header carries a
		// filename.
		if (fileName == null || fileName.length() == 0) {
			fileName = file.getName();
		}
		// Random boundary, so it is unlikely to appear inside the file bytes; it is four dashes
		// followed by the UUID's 32 hex digits.
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		// Guessed from the extension, for example image/jpeg for a .jpg name; unknown extensions
		// send application/octet-stream.
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(requestUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			byte[] head = ("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"" + FIELD_NAME + "\"; filename=\""
					+ fileName + "\"" + LINE_END
					+ "Content-Type: " + contentType + LINE_END
					+ LINE_END).getBytes(CHARSET);
			byte[] tail = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes(CHARSET);
			// The length is declared up front as header plus file size plus trailer; if the file
			// changes size mid-upload, the write or close throws an IOException.
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			try {
				out.write(head);
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
				out.write(tail);
				out.flush();
			} finally {
				out.close();
			}

			int code = conn.getResponseCode();
			// Any status outside 200 to 299 returns null without reading the body.
			if (code < 200 || code >= 300) {
				Log.e(TAG, requestUrl + " 返回状态 " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// The whole body is buffered in memory and decoded as UTF-8.
			return new String(body.toByteArray(), CHARSET);
		} catch (IOException e) {
			Log.e(TAG, "上传失败 " + requestUrl + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
