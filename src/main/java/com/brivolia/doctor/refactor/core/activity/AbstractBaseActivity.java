/*
 * Gets the shared NetEngine in onCreate. onDestroy cancels every request tagged with
 * requestCancelTag and closes the loading dialog. showLoading and hideLoading share one lazily
 * created dialog per activity.
 */
package com.brivolia.doctor.refactor.core.activity;

import android.os.Bundle;

import com.brivolia.doctor.refactor.core.net.NetEngine;
import com.brivolia.view.DialogLoading;

/**
 * Activity 基类：提供网络请求入口和加载框，退出时取消以本页面为 tag 的请求
 */
public abstract class AbstractBaseActivity extends AbstractPortraitActivity {

    protected NetEngine netEngine;
    /**
     * Defaults to the activity. A subclass may replace it, and only requests tagged with this same
     * object are cancelled.
     */
    protected Object requestCancelTag = this;

    private DialogLoading loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        netEngine = NetEngine.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        netEngine.cancelRequestByTag(requestCancelTag);
        // The dialog is dismissed before super.onDestroy, so it is not left on a window that is
        // going away.
        hideLoading();
        super.onDestroy();
    }

    public void showLoading() {
        // Created on the first show and reused afterwards.
        if (loadingDialog == null) {
            loadingDialog = new DialogLoading(this);
        }
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
