/*
 * Hosts a single fragment in R.id.fragmentContainer, selected through the nested enum. onCreate
 * sets the layout, binds views and immediately shows the withdraw-way list entry. replace builds
 * the fragment by reflection from the enum's class and commits a replace transaction. If
 * construction throws, the stack trace is printed and the container is left unchanged.
 */
package com.brivolia.doctor.refactor.setting.withdraw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import butterknife.ButterKnife;

import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.refactor.core.activity.AbstractBaseActivity;
import com.brivolia.doctor.refactor.setting.withdraw.list.WithdrawWayListFragment;

/**
 * 管理用户的银行卡/支付宝/微信账号
 */

public class WithdrawWayManageActivity extends AbstractBaseActivity {

    public static Intent newIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WithdrawWayManageActivity.class);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.withdraw_manager_activity);
        ButterKnife.bind(this);
        initFragment();
    }

    private void initFragment() {
        replace(WithdrawWayManageFragment.WITHDRAW_WAY_LIST);
    }

    private void replace(WithdrawWayManageFragment fragment) {
        Fragment newFragment = null;
        try {
            newFragment = getFragment(fragment);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
        // Reached when reflection failed; returning here avoids passing null to the transaction.
        if (newFragment == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, newFragment).commit();
    }

    /**
     * Class.newInstance needs an accessible no-argument constructor on a concrete class; otherwise
     * it throws one of the two declared exceptions.
     */
    private Fragment getFragment(WithdrawWayManageFragment fragmentType) throws IllegalAccessException, InstantiationException {
        return (Fragment) fragmentType.fragmentClazz.newInstance();
    }

    /**
     * Each constant maps to the Fragment subclass it creates; the raw Class result is cast to
     * Fragment after instantiation.
     */
    enum WithdrawWayManageFragment {
        WITHDRAW_WAY_LIST(WithdrawWayListFragment.class);
        private Class fragmentClazz;

        WithdrawWayManageFragment(Class fragmentClazz) {
            this.fragmentClazz = fragmentClazz;
        }
    }
}
