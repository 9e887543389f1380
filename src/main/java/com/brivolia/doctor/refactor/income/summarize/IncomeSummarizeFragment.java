/*
 * Income overview screen that fetches the account's income summary on every resume and fills in
 * the total, balance, six category cells and the rules list. The account number is read in
 * onViewCreated, before the first onResume fetch needs it. The password-setup tip and button
 * follow the stored income password, re-checked at view setup and whenever an
 * IncomePasswordChangeEvent arrives over EventBus. Switching between cumulative and monthly totals
 * goes through a bottom selection activity. Its result is sent to the server, and a successful
 * change triggers a fresh fetch.
 */
package com.brivolia.doctor.refactor.income.summarize;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.brivolia.doctor.activity.BalanceDetailActivity;
import com.brivolia.doctor.activity.BottomSelectDialogActivity;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.activity.WithdrawActivity;
import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.fragment.BaseFragment;
import com.brivolia.doctor.refactor.core.net.request.ResponseListener;
import com.brivolia.doctor.refactor.core.util.ToastUtil;
import com.brivolia.doctor.refactor.income.password.setting.IncomePasswordSettingActivity;
import com.brivolia.doctor.refactor.income.password.setting.event.IncomePasswordChangeEvent;
import com.brivolia.doctor.refactor.income.summarize.adapter.EncourageRuleAdapter;
import com.brivolia.doctor.refactor.income.summarize.adapter.RuleModel;
import com.brivolia.doctor.refactor.income.summarize.model.ChangeIncomeShowTypeResponse;
import com.brivolia.doctor.refactor.income.summarize.model.IncomeSummarizeResponse;
import com.brivolia.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IncomeSummarizeFragment extends BaseFragment {
    @BindView(R.id.income_summarize_first_items)
    View mIncomeSummarizeItemsFirst;            // 基本收入：诊疗费、咨询费、平台奖励三种类型

    @BindView(R.id.income_summarize_second_items)
    View mIncomeSummarizeItemsSecond;           // 加分收入，环保节能奖,处方合规奖，人文沟通奖
    @BindView(R.id.encourageRuleContainer)
    RecyclerView mEncourageRuleContainer;       // 接口返回

    @BindView(R.id.tv_total_income)
    TextView mTotalIncome;                      // 接口返回

    @BindView(R.id.balance_tv)
    TextView mBalance;

    @BindView(R.id.income_tips)
    View incomeTipsView;

    @BindView(R.id.income_password_set_btn)
    View incomePasswordBtn;

    @BindView(R.id.income_type_desc)
    TextView incomeTypeDesc;

    @BindView(R.id.btnWithdraw)
    Button mWithdraw;

    /**
     * Read from SPData in initData; every network call here sends it, so it has to be set before
     * requestData runs.
     */
    String accountNo;

    /**
     * Request code that identifies the display-type picker's result in onActivityResult.
     */
    private static final int REQUEST_SELECT_INCOME_SHOW_TYPE = 0x3e9;

    /**
     * Filled by hand in findAndInitViews rather than by binding, because every category cell
     * reuses the same child ids.
     */
    TextView mInterrogationMoney, mInterrogationTimes;              // 问诊部分 变化的数字
    TextView mConsultingMoney, mConsultingTimes;                    // 咨询部分 变化的数字
    TextView mEncourageMoney, mEncourageTimes;                      // 奖励部分 变化的数字
    TextView mEnvironmentalProtectionMoney, mEnvironmentalProtectionTimes;  // 环保节能 变化数字
    TextView mMakePrescriptionMoney, mMakePrescriptionTimes;                // 处方合规 变化数字
    TextView mCommunicationMoney, mCommunicationTimes;                      // 人文沟通 变化数字

    /**
     * Titles in display order: indices 0 to 2 label the first container's cells, and 3 to 5 label
     * the second's.
     */
    String[] mIncomeCategoryTitles = new String[]{"诊疗费", "咨询费", "平台奖励", "环保节能奖", "处方合规奖", "人文沟通奖",};
    EncourageRuleAdapter mAdapter;
    /**
     * Last successful summary; goWithdraw reads its balance, so it stays null until a fetch
     * succeeds.
     */
    IncomeSummarizeResponse mIncomeSummarizeModel;

    private static final String TAG = "IncomeSummarizeFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so password change events reach the
        // fragment for its whole lifetime, not only while it is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.income_summarize_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findAndInitViews();
        initData();
    }

    private void initData() {
        accountNo = SPData.getAccountNo(getActivity());
    }

    @OnClick(R.id.income_password_set_btn)
    public void goSetIncomePassword() {
        startActivity(IncomePasswordSettingActivity.newIntent(requireActivity(), IncomePasswordSettingActivity.STEP.SETTING));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on each resume refreshes the figures after the user comes back from the
        // withdraw, detail or password screens.
        requestData();
    }

    private void requestData() {
        netEngine.fetchIncomeSummarize(accountNo, new ResponseListener<IncomeSummarizeResponse>() {
            @Override
            public void onSuccess(IncomeSummarizeResponse model) {
                // Cached before drawing, so a later withdraw tap uses the same data the screen
                // shows.
                mIncomeSummarizeModel = model;
                refreshView(model);
            }

            @Override
            public void onFail(IncomeSummarizeResponse response) {
                // A server-side failure shows its error message, while network errors in onError
                // are dropped silently.
                ToastUtil.showShort(response.errorMsg);
            }

            @Override
            public void onError(VolleyError e) {
            }
        }, requestCancelTag);
    }

    private void refreshView(IncomeSummarizeResponse model) {
        refreshTotalArea(model);
        refreshCategoryArea(model);
        refreshTipsArea(model);
    }

    private void refreshTotalArea(IncomeSummarizeResponse model) {
        // amtShowType: 0 累计收入, 其它 当月收入
        double total = (model.amtShowType == 0 ? model.totalIncome : model.monthIncome).floatValue();
        // The total above comes from type 0 showing totalIncome and any other type, such as 1,
        // showing monthIncome; the label below is picked by the same test.
        mTotalIncome.setText(NumberUtils.numberFormat(Double.valueOf(total)));

        if (model.amtShowType == 0) {
            incomeTypeDesc.setText("累计收入（元）");
        } else {
            incomeTypeDesc.setText("当月收入（元）");
        }

        mBalance.setText(NumberUtils.numberFormat(Double.valueOf(model.accountBalance.floatValue())));

        // availWithdraw drives both the enabled state and the text color: green when withdrawal is
        // allowed, white otherwise.
        mWithdraw.setEnabled(model.availWithdraw);

        int colorRes = model.availWithdraw ? R.color.green_default : R.color.white;
        mWithdraw.setTextColor(getResources().getColor(colorRes));
    }

    private void refreshTipsArea(IncomeSummarizeResponse model) {
        // Reward rules come first, in server order, and the withdraw tip is added as the last row
        // only when present; the new list replaces whatever the adapter held before.
        List<RuleModel> rules = new ArrayList<>();
        for (String encourageRule : model.moneyRewards) {
            rules.add(new RuleModel(RuleModel.RULE_TYPE.RULE_ENCORAGE, encourageRule));
        }
        if (model.withdrawTip != null) {
            rules.add(new RuleModel(RuleModel.RULE_TYPE.RULE_ADVANCE, model.withdrawTip));
        }

        mAdapter.setRules(rules);
    }

    /**
     * The three base categories are number-formatted, while the three bonus amounts come from
     * model getters and are shown as plain String.valueOf text.
     */
    private void refreshCategoryArea(IncomeSummarizeResponse model) {
        // 设置问诊部分
        mInterrogationMoney.setText(NumberUtils.numberFormat(Double.valueOf(model.inquiryFeeIncome.floatValue())));
        mInterrogationTimes.setText(buildShowTimes(model.inquiryFeeNum.floatValue()));

        // 设置咨询部分
        mConsultingMoney.setText(NumberUtils.numberFormat(Double.valueOf(model.questionIncome.floatValue())));
        mConsultingTimes.setText(buildShowTimes(model.questionNum.floatValue()));

        // 设置奖励部分
        mEncourageMoney.setText(NumberUtils.numberFormat(Double.valueOf(model.luckyMoneyIncome.floatValue())));
        mEncourageTimes.setText(buildShowTimes(model.luckyMoneyNum.floatValue()));

        // 设置环保节能部分
        mEnvironmentalProtectionMoney.setText(String.valueOf(model.getEnvironmentProtectionMoney()));
        mEnvironmentalProtectionTimes.setText(buildShowTimes(model.prescriptionNum.floatValue()));

        // 设置处方合规
        mMakePrescriptionMoney.setText(String.valueOf(model.getMakePrescriptionMoney()));
        mMakePrescriptionTimes.setText(buildShowTimes(model.prescriptionNum.floatValue()));

        // 设置沟通人文
        mCommunicationMoney.setText(String.valueOf(model.getCommunicationMoney()));
        mCommunicationTimes.setText(buildShowTimes(model.prescriptionNum.floatValue()));
    }

    /**
     * Drops the fraction through the int cast, so 3.9 becomes "3次" and 0 becomes "0次".
     */
    private String buildShowTimes(float times) {
        int wholeTimes = (int) times;

        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(wholeTimes));
        sb.append("次");
        return sb.toString();
    }

    /**
     * Each category cell contains the same item_top, item_center and item_bottom ids, so every
     * lookup starts from that cell's own view to reach its children; this is why the CutPasteId
     * lint warning is suppressed.
     */
    @SuppressLint("CutPasteId")
    private void findAndInitViews() {
        // 设置“收入总览”内的3类收入的标题,以及标题下面两行的占位TextView
        View item = mIncomeSummarizeItemsFirst.findViewById(R.id.item_first);
        TextView tv_itemName = item.findViewById(R.id.item_top);
        tv_itemName.setText(mIncomeCategoryTitles[0]);
        mInterrogationMoney = item.findViewById(R.id.item_center);
        mInterrogationTimes = item.findViewById(R.id.item_bottom);

        item = mIncomeSummarizeItemsFirst.findViewById(R.id.item_second);
        tv_itemName = item.findViewById(R.id.item_top);
        tv_itemName.setText(mIncomeCategoryTitles[1]);
        mConsultingMoney = item.findViewById(R.id.item_center);
        mConsultingTimes = item.findViewById(R.id.item_bottom);

        item = mIncomeSummarizeItemsFirst.findViewById(R.id.item_third);
        tv_itemName = item.findViewById(R.id.item_top);
        tv_itemName.setText(mIncomeCategoryTitles[2]);
        mEncourageMoney = item.findViewById(R.id.item_center);
        mEncourageTimes = item.findViewById(R.id.item_bottom);

        // 设置“加分收入”内的3类收入的标题，以及标题下面两行的占位TextView
        item = mIncomeSummarizeItemsSecond.findViewById(R.id.item_first);
        tv_itemName = item.findViewById(R.id.item_top);
        tv_itemName.setText(mIncomeCategoryTitles[3]);
        mEnvironmentalProtectionMoney = item.findViewById(R.id.item_center);
        mEnvironmentalProtectionTimes = item.findViewById(R.id.item_bottom);

        item = mIncomeSummarizeItemsSecond.findViewById(R.id.item_second);
        tv_itemName = item.findViewById(R.id.item_top);
        tv_itemName.setText(mIncomeCategoryTitles[4]);
        mMakePrescriptionMoney = item.findViewById(R.id.item_center);
        mMakePrescriptionTimes = item.findViewById(R.id.item_bottom);

        item = mIncomeSummarizeItemsSecond.findViewById(R.id.item_third);
        tv_itemName = item.findViewById(R.id.item_top);
        tv_itemName.setText(mIncomeCategoryTitles[5]);
        mCommunicationMoney = item.findViewById(R.id.item_center);
        mCommunicationTimes = item.findViewById(R.id.item_bottom);

        // The adapter is attached here, before onResume's fetch can reach refreshTipsArea and use
        // mAdapter.
        mEncourageRuleContainer.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new EncourageRuleAdapter();
        mEncourageRuleContainer.setAdapter(mAdapter);

        // Sets the password tip state once at view creation; later changes arrive through the
        // event handler below.
        refreshPasswordRelatedView();
    }

    /**
     * MAIN_ORDERED delivers the event on the main thread, queued to run after the posting call
     * returns, so the visibility changes happen on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onReceiveIncomePasswordChangeEvent(IncomePasswordChangeEvent event) {
        refreshPasswordRelatedView();
    }

    private void refreshPasswordRelatedView() {
        // The tip and the setup button are visible only while no income password is stored; once
        // one exists, GONE removes both from the layout.
        final int visibility = TextUtils.isEmpty(SPData.getIncomePassword()) ? View.VISIBLE : View.GONE;
        incomeTipsView.setVisibility(visibility);
        incomePasswordBtn.setVisibility(visibility);
    }

    @OnClick(R.id.toback)
    public void finish() {
        getActivity().finish();
    }

    @OnClick(R.id.detail_tv)
    public void goDetail() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), BalanceDetailActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.btnWithdraw)
    public void goWithdraw() {
        // Passes the balance as text; this needs a successful fetch first, because
        // mIncomeSummarizeModel is null until then.
        startActivity(WithdrawActivity.newIntent(getActivity(), String.valueOf(mIncomeSummarizeModel.accountBalance)));
    }

    @OnClick(R.id.income_select_btn)
    public void changeIncomeShowType() {
        // Item order must match the parsing in onActivityResult, where the first label maps to
        // type 0 and the other to type 1.
        ArrayList<String> list = new ArrayList<>();
        list.add("累计收入");
        list.add("当月收入");

        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", list);
        intent.setClass(requireContext(), BottomSelectDialogActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_INCOME_SHOW_TYPE);
        getActivity().overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores results from other request codes and results that come back without data.
        if (requestCode != REQUEST_SELECT_INCOME_SHOW_TYPE || data == null) {
            return;
        }

        // Only the exact label 累计收入 selects 0; any other content maps to 1, the monthly view.
        final int amtShowType = data.getStringExtra("content").equals("累计收入") ? 0 : 1;
        changeIncomeShowType(amtShowType);
    }

    /**
     * @param amtShowType 显示类型，0 累计收入 / 1 当月收入
     */
    private void changeIncomeShowType(int amtShowType) {
        // The server stores the chosen type, and the screen changes only after requestData fetches
        // the summary again with the new amtShowType.
        netEngine.changeIncomeShowType(accountNo, amtShowType, new ResponseListener<ChangeIncomeShowTypeResponse>() {
            @Override
            public void onSuccess(ChangeIncomeShowTypeResponse response) {
                ToastUtil.showShort("切换收入显示类型成功");
                requestData();  // 更新页面显示
            }

            @Override
            public void onFail(ChangeIncomeShowTypeResponse response) {
                ToastUtil.showShort("切换收入显示类型失败");
            }

            @Override
            public void onError(VolleyError e) {
            }
        }, requestCancelTag);
    }

    /**
     * Takes no arguments; the fragment loads its account number from SPData itself.
     */
    public static Fragment newInstance() {
        return new IncomeSummarizeFragment();
    }
}
