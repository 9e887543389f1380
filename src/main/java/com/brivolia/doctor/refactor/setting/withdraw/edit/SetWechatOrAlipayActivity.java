/*
 * Lets the user save an Alipay or WeChat withdrawal account, with the pay type passed in the
 * starting Intent. onCreate binds the views, reads the type and sets the title, account label and
 * hint to match it. Submit checks the two inputs, shows a loading indicator and calls the matching
 * netEngine method. Success closes the screen, while failure or error shows a save-failed toast,
 * and every path hides the loader first.
 */
package com.brivolia.doctor.refactor.setting.withdraw.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.activity.AbstractBaseActivity;
import com.brivolia.doctor.refactor.core.net.request.SimpleResponseListener;
import com.brivolia.doctor.refactor.core.util.ToastUtil;
import com.brivolia.doctor.refactor.setting.withdraw.model.BankListResponse;

/**
 * 设置微信/支付宝账号
 */

public class SetWechatOrAlipayActivity extends AbstractBaseActivity {

    /**
     * Extra key shared by newInstance and onCreate; both must use it for the pay type to arrive.
     */
    private static final String PAY_TYPE_KEY = "pay_type_key";
    /**
     * Only ALI_PAY is tested for; every other value, WECHAT_PAY included, selects the WeChat texts
     * and endpoint.
     */
    public static final int ALI_PAY = 0;
    public static final int WECHAT_PAY = 1;

    @BindView(R.id.toobar_title)
    TextView toolbarTitle;
    @BindView(R.id.account_title)
    TextView tvNumTitle;
    @BindView(R.id.account_et)
    EditText tvNum;

    @BindView(R.id.name_hint)
    TextView tvNameTitle;
    @BindView(R.id.name_et)
    EditText tvName;
    private int payType;

    public static Intent newInstance(Context context, int payType) {
        Intent intent = new Intent(context, SetWechatOrAlipayActivity.class);
        intent.putExtra(PAY_TYPE_KEY, payType);
        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wechat_or_alipay);
        ButterKnife.bind(this);
        // A missing extra falls back to ALI_PAY, so an Intent built without newInstance opens the
        // Alipay variant, while a value such as 5 takes the WeChat branch.
        payType = getIntent().getIntExtra(PAY_TYPE_KEY, ALI_PAY);
        initView();
    }

    @OnClick(R.id.toback)
    public void onClickFinish(){
        finish();
    }

    private void initView() {
        // set toolbar title
        toolbarTitle.setText(payType == ALI_PAY ? "设置支付宝提现账号" : "设置微信提现账号");
        tvNumTitle.setText(payType == ALI_PAY ? "支付宝账号:" : "微信账号:");
        tvNum.setHint(payType == ALI_PAY ? "请填写支付宝提现账号" : "请填写微信提现账号");
    }

    /**
     * The account is checked before the name, and only emptiness is tested, so input made only of
     * spaces passes.
     */
    @OnClick(R.id.btn_submit)
    public void onClickSubmit(){
        String account = tvNum.getText().toString();
        String name = tvName.getText().toString();
        if (TextUtils.isEmpty(account)){
            ToastUtil.showShort("请填写提现账号");
            return;
        }
        if (TextUtils.isEmpty(name)){
            ToastUtil.showShort("请填写账户姓名");
            return;
        }
        doSubmite(account, name);
    }

    /**
     * showLoading runs before the branch, so each callback in both listeners must call
     * hideLoading, and each does so before finishing or showing a toast.
     */
    private void doSubmite(String account, String name) {
        showLoading();
        if (payType==ALI_PAY){
            // Both endpoints reply with BankListResponse, but its contents are never read; only
            // the success or failure outcome matters.
            netEngine.setAlipayAccount(SPData.getAccountNo(this), account, name, new SimpleResponseListener<BankListResponse>(){
                @Override
                public void onSuccess(BankListResponse response) {
                    hideLoading();
                    finish();
                }

                @Override
                public void onFail(BankListResponse response) {
                    // The base listener's handling runs first; then the loader is hidden and a
                    // generic toast is shown instead of any server message.
                    super.onFail(response);
                    hideLoading();
                    ToastUtil.showShort("保存失败");
                }

                @Override
                public void onError(VolleyError e) {
                    super.onError(e);
                    hideLoading();
                    ToastUtil.showShort("保存失败");
                }
            }, this);
        }else {
            netEngine.setWechatPayAccount(SPData.getAccountNo(this), account, name,
                    new SimpleResponseListener<BankListResponse>() {
                @Override
                public void onSuccess(BankListResponse response) {
                    hideLoading();
                    finish();
                }

                @Override
                public void onFail(BankListResponse response) {
                    super.onFail(response);
                    hideLoading();
                    ToastUtil.showShort("保存失败");
                }

                @Override
                public void onError(VolleyError e) {
                    super.onError(e);
                    hideLoading();
                    ToastUtil.showShort("保存失败");
                }
            }, this);
        }
    }
}
