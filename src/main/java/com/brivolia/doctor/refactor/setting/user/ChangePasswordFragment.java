/*
 * Collects the old password, the new one and its repeat on a password-change screen, checks them
 * locally, and only then sends a change request through the inherited netEngine. The three
 * EditText fields are filled by the generated binding class, so they can be used only after
 * binding has run on the inflated layout. A successful reply posts a logout event on the default
 * EventBus instead of updating this screen. A server-side rejection shows the reply's message as a
 * toast.
 */
package com.brivolia.doctor.refactor.setting.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.eventbus.SubscribedEvent;
import com.brivolia.doctor.refactor.core.fragment.BaseFragment;
import com.brivolia.doctor.refactor.core.net.request.ResponseListener;
import com.brivolia.doctor.refactor.core.util.ToastUtil;
import com.brivolia.doctor.refactor.setting.user.model.ChangePasswordResponse;

import org.greenrobot.eventbus.EventBus;

public class ChangePasswordFragment extends BaseFragment {
    private static final String TAG = "ChangePasswordFragment";

    @BindView(R.id.et_old_password)
    EditText mOldPassword;
    @BindView(R.id.et_new_password)
    EditText mNewPassword;
    @BindView(R.id.et_repeat_new_password)
    EditText mRepeatNewPassword;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }


    /**
     * Closes the whole hosting activity, not just this fragment.
     */
    @OnClick(R.id.toback)
    public void goBack() {
        getActivity().finish();
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so each tap shows one toast:
     * empty old, empty new, empty repeat, mismatch, then length.
     */
    @OnClick(R.id.btn_submit_change_password)
    void onSubmit(){
        String oldPassword = mOldPassword.getText().toString();
        String newPassword = mNewPassword.getText().toString();
        String repeatPassword = mRepeatNewPassword.getText().toString();
        if (TextUtils.isEmpty(oldPassword)) {
            ToastUtil.showShort("请输入原密码");
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            ToastUtil.showShort("请输入新密码");
            return;
        }
        if (TextUtils.isEmpty(repeatPassword)) {
            ToastUtil.showShort("请再次输入新密码");
            return;
        }
        if (!newPassword.equals(repeatPassword)) {
            ToastUtil.showShort("新密码两次输入不一致,请重新输入");
            return;
        }
        // Length is checked after the match test and counts characters, so "abc12" typed twice
        // passes every earlier check and is rejected here because 5 < 6.
        if (newPassword.length() < 6) {
            ToastUtil.showShort("新密码长度至少6位");
            return;
        }
        // The account number is read from SPData at submit time and sent with both passwords,
        // along with the base fragment's request tag.
        netEngine.changePassword(new ResponseListener<ChangePasswordResponse>() {
            // Posting Logout hands the follow-up to EventBus subscribers; nothing on this screen
            // changes here.
            @Override
            public void onSuccess(ChangePasswordResponse response) {
                // 注销
                EventBus.getDefault().post(new SubscribedEvent.Logout());
            }

            // Shows the message text exactly as given in the server reply.
            @Override
            public void onFail(ChangePasswordResponse response) {
                ToastUtil.showShort(response.message);
            }

            @Override
            public void onError(VolleyError e) {

            }
        }, requestCancelTag, SPData.getAccountNo(getActivity()), oldPassword, newPassword);

    }
}
