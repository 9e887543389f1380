/* Stand-in for UMeng share's ShareAction (library not served by any registry): no share SDK or
   platform app is involved; share() reports onStart then onResult for the chosen platform to the
   callback (onError if no platform was set). */
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private String text;
    private UMWeb media;
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (platform == null) {
            if (callback != null) {
                callback.onError(null, new IllegalStateException("no share platform set"));
            }
            return;
        }
        Log.i("ShareAction", activity.getClass().getSimpleName() + " shares to " + platform
                + ": text=" + text + ", media=" + media);
        if (callback != null) {
            callback.onStart(platform);
            callback.onResult(platform);
        }
    }
}
