/*
 * Activity that shows exactly one fragment, supplied by the subclass through createFragment and
 * added straight into android.R.id.content on a fresh start.
 */
package com.brivolia.doctor.refactor.core.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 只显示一个 Fragment 的 Activity，Fragment 由子类 createFragment 提供，直接放在 android.R.id.content 中
 */
public abstract class SingleFragmentActivity<T extends Fragment> extends AbstractBaseActivity {

    protected abstract T createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 页面重建时 FragmentManager 会自己恢复 Fragment
        if (savedInstanceState == null) {
            // Without this guard a recreated activity would hold two overlapping copies of the
            // fragment.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, createFragment())
                    .commit();
        }
    }
}
