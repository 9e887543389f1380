/* Stand-in for afinal's FinalHttp (library not served by any registry): downloads a URL to a
   file with HttpURLConnection on a background thread and reports progress, success or failure
   to the AjaxCallBack on the main looper. */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {

    private static final int TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 200;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
        new Thread("FinalHttp-download") {
            @Override
            public void run() {
                // The callback's onStart is never called in this stub, while afinal calls onStart
                // before the transfer begins.
                runDownload(url, new File(target), callBack);
            }
        }.start();
    }

    private void runDownload(String url, final File file, final AjaxCallBack<File> callBack) {
        HttpURLConnection conn = null;
        int status = 0;
        boolean writing = false;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                final int code = status;
                final String msg = conn.getResponseMessage();
                post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(new IOException("HTTP " + code + " " + msg), code, msg);
                    }
                });
                return;
            }
            final long total = conn.getContentLength();
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = conn.getInputStream();
            writing = true;
            OutputStream out = new FileOutputStream(file);
            long current = 0;
            long lastReport = 0;
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    current += n;
                    long now = SystemClock.uptimeMillis();
                    // Progress goes out every 200 ms whatever the callback's settings; afinal
                    // sends onLoading only when the callback has progress turned on, at the rate
                    // the callback sets.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        postLoading(callBack, total, current);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            postLoading(callBack, total, current);
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(file);
                }
            });
        } catch (final IOException | RuntimeException e) {
            if (writing) {
                file.delete();
            }
            final int code = status;
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onFailure(e, code, e.getMessage());
                }
            });
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void postLoading(final AjaxCallBack<File> callBack, final long total, final long current) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current);
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
