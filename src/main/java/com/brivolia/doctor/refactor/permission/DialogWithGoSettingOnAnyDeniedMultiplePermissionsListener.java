/*
 * Dexter listener for a multi-permission request: once Dexter reports results, any denial pops an
 * AlertDialog built from the title, message, button text and icon gathered by Builder. Its single
 * button dismisses it and runs the optional OnConfirmClickListener. Rationale prompts are answered
 * by continuing the request at once, so the system prompt reappears with no explanation screen.
 * Instances come only from Builder.build, since the constructor is private.
 */
package com.brivolia.doctor.refactor.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;

import java.util.List;

/**
 * 与 Dexter 的 DialogOnAnyDeniedMultiplePermissionsListener 相同：有任一权限被拒绝时弹出对话框，
 * 区别是点击确认按钮后回调 OnConfirmClickListener（通常是跳转到应用设置页）
 */
public class DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener extends BaseMultiplePermissionsListener {

    /**
     * Called only after the positive button dismisses the dialog, never on back press or an
     * outside touch.
     */
    public interface OnConfirmClickListener {
        void onConfirm();
    }

    private final Context context;
    private final String title;
    private final String message;
    private final String buttonText;
    /**
     * Null when withIcon is not called; setIcon with null shows no icon.
     */
    private final Drawable icon;
    private final OnConfirmClickListener confirmClickListener;

    private DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener(Context context, String title, String message,
                                                                      String buttonText, Drawable icon,
                                                                      OnConfirmClickListener confirmClickListener) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.icon = icon;
        this.confirmClickListener = confirmClickListener;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        // Calls the base first, then shows the dialog if even one permission was denied, e.g.
        // camera granted but storage denied.
        super.onPermissionsChecked(report);
        if (!report.areAllPermissionsGranted()) {
            showDialog();
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // 曾经被拒绝过的权限再次向用户申请，否则 Dexter 会一直等待
        token.continuePermissionRequest();
    }

    private void showDialog() {
        // The context must be able to host a dialog, typically an Activity; an application Context
        // would fail when show() adds the window.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed before the callback, so the listener can open another screen
                        // without the dialog left on top.
                        dialog.dismiss();
                        if (confirmClickListener != null) {
                            confirmClickListener.onConfirm();
                        }
                    }
                })
                .setIcon(icon)
                .show();
    }

    /**
     * Collects optional dialog settings; any not set stay null and reach the dialog as null.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String buttonText;
        private Drawable icon;
        private OnConfirmClickListener confirmClickListener;

        private Builder(Context context) {
            this.context = context;
        }

        public static Builder withContext(Context context) {
            return new Builder(context);
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withButtonText(int resId) {
            // Resolved at once with the Builder's context, so an invalid id fails here rather than
            // when the dialog opens.
            this.buttonText = context.getString(resId);
            return this;
        }

        public Builder withIcon(int resId) {
            this.icon = ContextCompat.getDrawable(context, resId);
            return this;
        }

        public Builder withConfirmClickListener(OnConfirmClickListener listener) {
            this.confirmClickListener = listener;
            return this;
        }

        public DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener build() {
            return new DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener(context, title, message,
                    buttonText, icon, confirmClickListener);
        }
    }
}
