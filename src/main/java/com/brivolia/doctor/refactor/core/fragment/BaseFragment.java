/*
 * Base for fragments that take the shared NetEngine in onCreate, bind views with ButterKnife once
 * the view exists, and show a lazily created loading dialog. View teardown hides the dialog and
 * unbinds; fragment destruction cancels pending requests tagged with requestCancelTag.
 */
package com.brivolia.doctor.refactor.core.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.brivolia.doctor.refactor.core.net.NetEngine;
import com.brivolia.view.DialogLoading;

/**
 * Fragment 基类：在 onViewCreated 中绑定 ButterKnife，提供网络请求入口和加载框，
 * 销毁时取消以本 Fragment 为 tag 的请求
 */
public abstract class BaseFragment extends Fragment {

    protected NetEngine netEngine;
    /**
     * Defaults to this fragment; requests sent with another tag are left running in onDestroy
     * unless a subclass changes this value.
     */
    protected Object requestCancelTag = this;

    private Unbinder unbinder;
    private DialogLoading loadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        netEngine = NetEngine.getInstance(requireContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        // Dismissed before unbinding so no loading dialog stays on screen after the fragment's
        // views are gone.
        hideLoading();
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        netEngine.cancelRequestByTag(requestCancelTag);
        super.onDestroy();
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new DialogLoading(requireActivity());
        }
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
