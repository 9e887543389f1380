/*
 * Hosts standalone fragment screens in one activity: a static navigate method puts an int type
 * into the launch Intent, and createFragment reads it back to decide which fragment to build.
 */
package com.brivolia.doctor.refactor.core.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.brivolia.doctor.refactor.setting.user.ChangePasswordFragment;

/**
 * 承载各个独立 Fragment 页面，由 navigateToXxx 指定显示哪一个
 */
public class FragmentContainerActivity extends SingleFragmentActivity<Fragment> {

    private static final String FRAGMENT_TYPE_KEY = "fragment_type_key";

    private static final int TYPE_CHANGE_PASSWORD = 1;

    /**
     * 修改登录密码
     */
    public static void navigateToChangePassword(Context context) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra(FRAGMENT_TYPE_KEY, TYPE_CHANGE_PASSWORD);
        context.startActivity(intent);
    }

    @Override
    protected Fragment createFragment() {
        // A missing extra yields -1, which matches no type and so falls through to the exception
        // below.
        int type = getIntent().getIntExtra(FRAGMENT_TYPE_KEY, -1);
        if (type == TYPE_CHANGE_PASSWORD) {
            return ChangePasswordFragment.newInstance();
        }
        throw new IllegalArgumentException("unknown fragment type " + type);
    }
}
