/*
 * Two-button confirmation dialog whose tag, texts and cancelability travel in the arguments Bundle
 * set by newInstance, so they come back when the fragment is recreated. onCreate applies
 * cancelability and onCreateDialog builds the AlertDialog. Each button looks up the listener at
 * click time through getListener, parent fragment first and then activity, and passes back the
 * tag.
 */
package com.brivolia.doctor.refactor.core.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

/**
 * 确认对话框。点击结果连同 tag 回调给实现了 OnDialogClickListener 的父 Fragment，否则回调给所在 Activity
 */
public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Bundle keys shared by newInstance and the reading code; renaming one side alone loses that
     * value.
     */
    private static final String TAG_KEY = "tag";
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";
    private static final String OK_KEY = "ok";
    private static final String CANCEL_KEY = "cancel";
    private static final String CANCELABLE_KEY = "cancelable";

    public interface OnDialogClickListener {
        void onDialogClickOK(String tag);

        void onDialogClickCancel(String tag);
    }

    /**
     * @param tag        回调时带回，用于区分是哪个对话框
     * @param cancelable 能否通过返回键或点击外部关闭
     */
    public static ConfirmDialogFragment newInstance(String tag, String title, String message,
                                                    String okText, String cancelText, boolean cancelable) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TAG_KEY, tag);
        bundle.putString(TITLE_KEY, title);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putString(OK_KEY, okText);
        bundle.putString(CANCEL_KEY, cancelText);
        bundle.putBoolean(CANCELABLE_KEY, cancelable);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments rather than set by the caller, so it is applied again on
        // recreation; a missing key reads as false, making the dialog not cancelable.
        setCancelable(getArguments().getBoolean(CANCELABLE_KEY));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        final String tag = bundle.getString(TAG_KEY);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(bundle.getString(TITLE_KEY))
                .setMessage(bundle.getString(MESSAGE_KEY))
                .setPositiveButton(bundle.getString(OK_KEY), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resolved on every click instead of cached, so after recreation the click
                        // reaches the current host; if neither host implements the interface the
                        // button just closes the dialog.
                        OnDialogClickListener listener = getListener();
                        if (listener != null) {
                            listener.onDialogClickOK(tag);
                        }
                    }
                })
                .setNegativeButton(bundle.getString(CANCEL_KEY), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnDialogClickListener listener = getListener();
                        if (listener != null) {
                            listener.onDialogClickCancel(tag);
                        }
                    }
                })
                .create();
    }

    private OnDialogClickListener getListener() {
        // The parent fragment wins, so a dialog shown from a fragment's child manager reports to
        // that fragment even when the activity also implements the interface.
        if (getParentFragment() instanceof OnDialogClickListener) {
            return (OnDialogClickListener) getParentFragment();
        }
        if (getActivity() instanceof OnDialogClickListener) {
            return (OnDialogClickListener) getActivity();
        }
        return null;
    }
}
