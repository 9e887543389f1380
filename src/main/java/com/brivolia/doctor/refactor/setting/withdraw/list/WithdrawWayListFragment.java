/*
 * Runs the screen that lists the user's withdrawal accounts in three sections: bank cards, then
 * WeChat, then Alipay. Accounts are fetched from the server and pushed into the sections, and
 * tapping a row in normal mode sends modifyDefaultWithdrawAccount for it and reloads. An edit
 * toggle shows delete controls. Deletions change the local lists at once, but their ids collect in
 * a buffer and are sent in one request when edit mode is left or back is pressed. A non-empty
 * buffer keeps the screen in edit mode until that request succeeds.
 */
package com.brivolia.doctor.refactor.setting.withdraw.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.brivolia.doctor.activity.NewBankActivity;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.fragment.BaseFragment;
import com.brivolia.doctor.refactor.core.model.IgnoreResponseBodyModel;
import com.brivolia.doctor.refactor.core.net.request.SimpleResponseListener;
import com.brivolia.doctor.refactor.core.util.ToastUtil;
import com.brivolia.doctor.refactor.income.summarize.model.BankAccount;
import com.brivolia.doctor.refactor.setting.withdraw.edit.SetWechatOrAlipayActivity;
import com.brivolia.doctor.refactor.setting.withdraw.model.BankListResponse;
import com.brivolia.doctor.refactor.third.sectionrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class WithdrawWayListFragment extends BaseFragment implements AbstractEditableSection.SectionClickListener {

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.edit_mode)
    TextView editMode;

    /**
     * Screen-level mode; the sections keep their own flags, which refreshShowMode brings in line
     * with this one.
     */
    private boolean isInEditMode = false;
    private SectionedRecyclerViewAdapter sectionAdapter;
    private BankSection bankSection;
    private WechatAlipaySection alipaySection, wechatSection;
    /**
     * Local copies of the fetched accounts; removals edit these directly before anything is sent.
     */
    List<BankAccount> bankAccounts = new ArrayList<>();

    BankAccount aliPay;
    BankAccount wechatPay;

    /**
     * Ids of removed accounts, each followed by a comma; empty means nothing is waiting to be
     * sent.
     */
    StringBuilder deleteBankCardIDs = new StringBuilder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_withdraw_way_list, container, false);
    }

    @OnClick(R.id.edit_mode)
    public void changeShowMode() {
        if (!isInEditMode) {
            enterEditMode();
        } else {
            enterNormalMode();
        }
    }

    /**
     * With pending deletions this only starts the request and leaves the mode unchanged; once the
     * buffer is empty, the success callback calls back in to switch modes.
     */
    private void enterNormalMode() {
        if (checkNeedSubmit()) {
            submitDeleteInfo();
        } else {
            isInEditMode = false;
            refreshShowMode();
        }
    }

    private void enterEditMode() {
        isInEditMode = true;
        refreshShowMode();
    }

    @OnClick(R.id.toback)
    public void handleGoBackEvent() {
        // Back first submits pending deletions; after a successful submit the screen stays open in
        // normal mode, so a further press is needed to finish.
        if (checkNeedSubmit()) {
            submitDeleteInfo();
        } else if (isInEditMode) {
            enterNormalMode();
        } else {
            getActivity().finish();
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public boolean checkNeedSubmit() {
        // TextUtils.isEmpty treats a null or zero-length buffer as empty.
        if (TextUtils.isEmpty(deleteBankCardIDs)) {
            return false;
        }

        return true;
    }

    private void submitDeleteInfo() {
        showLoading();
        netEngine.deleteBankCard(SPData.getAccountNo(getActivity()),
                deleteBankCardIDs.toString(),
                new SimpleResponseListener<BankListResponse>() {
                    // The response body is not read, because the rows already show the removals
                    // made locally.
                    @Override
                    public void onSuccess(BankListResponse response) {
                        // Cleared before enterNormalMode; otherwise that call would find pending
                        // deletions and submit the same ids again instead of switching mode.
                        deleteBankCardIDs.setLength(0);
                        enterNormalMode();
                        hideLoading();
                        ToastUtil.showShort("更新成功");
                    }

                    // On failure or error, the buffer and edit mode are kept, so pressing the mode
                    // button or back sends the same ids again.
                    @Override
                    public void onFail(BankListResponse response) {
                        super.onFail(response);
                        hideLoading();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        super.onError(error);
                        hideLoading();
                    }
                }, this);
    }

    private void refreshShowMode() {
        editMode.setText(isInEditMode ? "完成" : "编辑");
        updateSectionsShowMode();
    }

    /**
     * Every section gets the mode first, then one full rebind lets each row pick up the new mode
     * for its delete control, check mark and click handling.
     */
    private void updateSectionsShowMode() {
        if (isInEditMode) {
            bankSection.enterEditMode();
            alipaySection.enterEditMode();
            wechatSection.enterEditMode();
        } else {
            bankSection.enterNormalMode();
            alipaySection.enterNormalMode();
            wechatSection.enterNormalMode();
        }

        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up accounts added in the activities started by
        // addWithdrawWay. It waits while deletions are pending, so removed accounts stay off the
        // screen until they are submitted (nothing can be added in edit mode).
        if (!checkNeedSubmit()) {
            loadWithdrawTypeData();
        }
    }

    /**
     * The sections must exist before the first load, which onResume starts after this runs.
     */
    private void initView() {
        sectionAdapter = new SectionedRecyclerViewAdapter();
        bankSection = new BankSection(this);
        alipaySection = new WechatAlipaySection(WithdrawWayEnum.ALI_PAY, this);
        wechatSection = new WechatAlipaySection(WithdrawWayEnum.WECHAT_PAY, this);

        // Sections appear in the order they are added: bank, WeChat, then Alipay.
        sectionAdapter.addSection(bankSection);
        sectionAdapter.addSection(wechatSection);
        sectionAdapter.addSection(alipaySection);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(sectionAdapter);

    }

    private void loadWithdrawTypeData() {
        netEngine.fetchBankAccounts(SPData.getAccountNo(getActivity()),
                new SimpleResponseListener<BankListResponse>() {
                    @Override
                    public void onSuccess(BankListResponse bankListResponse) {
                        bankAccounts.clear();
                        bankAccounts.addAll(bankListResponse.bankAccounts);

                        // Only the first Alipay account and the first WeChat account are kept; an
                        // empty list clears that section.
                        aliPay = bankListResponse.aliAccounts.size() == 0 ? null : bankListResponse.aliAccounts.get(0);
                        wechatPay = bankListResponse.wechatAccounts.size() == 0 ? null : bankListResponse.wechatAccounts.get(0);

                        updateList();
                    }
                }, this);
    }

    /**
     * The sections copy or store what they receive, then one notifyDataSetChanged redraws all
     * three.
     */
    private void updateList() {
        bankSection.updateDataSet(bankAccounts);

        alipaySection.updateDataSet(aliPay);
        wechatSection.updateDataSet(wechatPay);

        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void addWithdrawWay(WithdrawWayEnum way) {
        Intent intent;
        switch (way) {
            case BANK:
                intent = new Intent(getActivity(), NewBankActivity.class);
                break;
            case WECHAT_PAY:
                intent = SetWechatOrAlipayActivity.newInstance(getActivity(), SetWechatOrAlipayActivity.WECHAT_PAY);
                break;
            case ALI_PAY:
                intent = SetWechatOrAlipayActivity.newInstance(getActivity(), SetWechatOrAlipayActivity.ALI_PAY);
                break;

            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    public void onChangeDefaultWithdrawWay(WithdrawWayEnum way, BankAccount bankAccount) {
        // Reachable only from rows tapped in normal mode; on success the whole list is fetched
        // again, so the check marks follow what the server now returns.
        netEngine.modifyDefaultWithdrawAccount(SPData.getAccountNo(getActivity()), bankAccount.bankAccountId,
                new SimpleResponseListener<IgnoreResponseBodyModel>() {
                    @Override
                    public void onSuccess(IgnoreResponseBodyModel ignoreResponseBodyModel) {
                        loadWithdrawTypeData();
                    }
                }, this);
    }

    @Override
    public void removeWithdrawWay(WithdrawWayEnum way, BankAccount bankAccount) {
        switch (way) {
            case BANK:
                // Matches by bankNo rather than by reference; the loop breaks right after remove,
                // which keeps the for-each iterator from being used on the changed list.
                for (BankAccount account : bankAccounts) {
                    if (account.bankNo.equals(bankAccount.bankNo)) {
                        handleDeleteBankcardID(account);
                        bankAccounts.remove(account);
                        break;
                    }
                }
                break;
            case ALI_PAY:
                // The Alipay section shows a row only while its account is non-null, so a delete
                // tap there finds aliPay set.
                handleDeleteBankcardID(aliPay);
                aliPay = null;
                break;
            case WECHAT_PAY:
                handleDeleteBankcardID(wechatPay);
                wechatPay = null;
                break;
        }

        // Pushes the shortened data to the sections; in edit mode they keep their footers hidden.
        updateList();
    }

    // 记录一下删除项
    private void handleDeleteBankcardID(BankAccount account) {
        // For example, deleting accounts with ids 12 and then 34 leaves "12,34," with a trailing
        // comma.
        deleteBankCardIDs.append(account.bankAccountId).append(",");
    }
}
