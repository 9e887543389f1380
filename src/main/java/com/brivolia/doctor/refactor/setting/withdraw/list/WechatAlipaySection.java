/*
 * A section for a single Alipay or WeChat account, chosen by the way passed in. It shows one row
 * when an account is set and none otherwise, and it offers the add footer only in normal mode
 * while no account exists.
 */
package com.brivolia.doctor.refactor.setting.withdraw.list;

import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.refactor.income.summarize.model.BankAccount;
import com.brivolia.doctor.refactor.third.sectionrecyclerview.SectionParameters;

public class WechatAlipaySection extends AbstractEditableSection {

    private BankAccount account;

    public WechatAlipaySection(WithdrawWayEnum way, AbstractEditableSection.SectionClickListener sectionClickListener) {
        super(way, sectionClickListener,
                SectionParameters.builder()
                        .headerResourceId(R.layout.withdraw_way_list_section_header)
                        .itemResourceId(R.layout.withdraw_way_list_item)
                        .footerResourceId(R.layout.withdraw_way_list_add_btn).build());
    }

    public void updateDataSet(BankAccount account) {
        this.account = account;
        if (!isInEditMode) {
            // A null account gives zero rows and, outside edit mode, a footer for adding one.
            setHasFooter(this.account == null);
        }
    }

    @Override
    protected void onEnterEditMode() {
        setHasFooter(false);
    }

    @Override
    protected void onEnterNormalMode() {
        setHasFooter(account == null);
    }

    @Override
    public int getContentItemsTotal() {
        return account == null ? 0 : 1;
    }

    /**
     * Every position maps to the one account; with at most one row, the index is always 0.
     */
    @Override
    BankAccount getTargetPositionData(int position) {
        return account;
    }
}
