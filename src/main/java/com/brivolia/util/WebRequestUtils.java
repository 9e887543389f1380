/*
 * Sends form-encoded POST and plain GET requests over HttpURLConnection, either on the caller's
 * thread or on a cached pool of daemon threads. The private request method does all network work
 * and returns the UTF-8 body or null. runAsync turns null into onFailure and posts every callback
 * through one main-looper Handler, so progress calls arrive before the final result.
 */
package com.brivolia.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 网络请求工具（单例）
 * synPost 在当前线程发送表单 POST 并返回响应体；asynPost/asynGet 在后台线程请求，
 * 结果在主线程交给 CallBack，onSuccess/onFailure 都带回请求的 url，调用方据此区分请求。
 */
public class WebRequestUtils {
	private static final String TAG = "WebRequestUtils";
	private static final String CHARSET = "UTF-8";

	private static WebRequestUtils instance;

	/**
	 * Bound to the main looper, so every callback runs on the UI thread in the order it was
	 * posted.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// 后台线程不阻止进程退出
			Thread t = new Thread(r, "WebRequest");
			t.setDaemon(true);
			return t;
		}
	});
	// 连接和读取超时（毫秒）
	private volatile int timeout = 10000;

	/**
	 * 请求回调，都在主线程调用
	 */
	public interface CallBack<T> {
		/** 读取响应时的进度：count 总字节数（未知为 -1），current 已读字节数 */
		void onLoading(long count, long current);

		/** 请求成功：url 请求地址，t 响应内容 */
		void onSuccess(String url, T t);

		/** 请求失败：参数为请求地址 */
		void onFailure(String url);
	}

	private WebRequestUtils() {
	}

	public static synchronized WebRequestUtils getInstance(Context context) {
		if (instance == null) {
			instance = new WebRequestUtils();
		}
		return instance;
	}

	/**
	 * 设置之后所有请求的连接和读取超时（毫秒）
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * 同步 POST（application/x-www-form-urlencoded，UTF-8），返回响应体；失败返回 null
	 */
	public String synPost(String url, Map<String, String> params) {
		try {
			// Runs on the calling thread; on the main thread Android by default rejects network
			// I/O with an unchecked exception that this catch does not handle. Null params still
			// send a POST with an empty body.
			return request(url, encodeParams(params), null);
		} catch (IOException e) {
			Log.e(TAG, "POST " + url + " 失败: " + e);
			return null;
		}
	}

	/**
	 * 异步 POST，结果在主线程回调
	 */
	public void asynPost(final String url, final Map<String, String> params, final CallBack<String> callBack) {
		// The body is encoded on the caller's thread, so later edits to the map do not change the
		// request.
		final String body = encodeParams(params);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				runAsync(url, body, callBack);
			}
		});
	}

	/**
	 * 异步 GET，结果在主线程回调
	 */
	public void asynGet(final String url, final CallBack<String> callBack) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				runAsync(url, null, callBack);
			}
		});
	}

	private void runAsync(final String url, String body, final CallBack<String> callBack) {
		String result = null;
		try {
			// Non-2xx codes and I/O errors both give null here, while an empty 2xx body gives ""
			// and counts as success.
			result = request(url, body, callBack);
		} catch (IOException e) {
			Log.e(TAG, "请求 " + url + " 失败: " + e);
		}
		if (callBack == null) {
			return;
		}
		final String data = result;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (data != null) {
					callBack.onSuccess(url, data);
				} else {
					callBack.onFailure(url);
				}
			}
		});
	}

	/**
	 * body 为 null 时发 GET，否则发 POST；非 2xx 返回 null
	 */
	private String request(String url, String body, final CallBack<String> progress) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept-Charset", CHARSET);
			if (body != null) {
				byte[] bytes = body.getBytes(CHARSET);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				// Content-Length is the encoded byte count, so the connection streams the body
				// without buffering it.
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(bytes);
					out.flush();
				} finally {
					out.close();
				}
			} else {
				conn.setRequestMethod("GET");
			}
			int code = conn.getResponseCode();
			// e.g. a 404 or 500 returns null; a redirect the connection does not follow on its own
			// also fails here.
			if (code < 200 || code >= 300) {
				Log.e(TAG, url + " 返回状态 " + code);
				return null;
			}
			// This is -1 when the server sends no length, which matches the count value that
			// onLoading documents.
			final long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try {
				byte[] b = new byte[8192];
				int len;
				while ((len = in.read(b)) != -1) {
					buffer.write(b, 0, len);
					// Each read posts once and captures its own byte count, so a 20000-byte body
					// read in full buffers reports 8192, 16384, then 20000.
					if (progress != null) {
						final long current = buffer.size();
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								progress.onLoading(total, current);
							}
						});
					}
				}
			} finally {
				in.close();
			}
			return new String(buffer.toByteArray(), CHARSET);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Builds key=value pairs joined by &, skips null keys and sends null values as empty; e.g.
	 * {a="1 2", b=null} gives "a=1+2&b=" in map iteration order.
	 */
	private static String encodeParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(value, CHARSET));
			}
		} catch (IOException e) {
			// UTF-8 总是可用
		}
		return sb.toString();
	}
}
