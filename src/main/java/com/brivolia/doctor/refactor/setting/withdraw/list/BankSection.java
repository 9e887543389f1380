/*
 * A section holding a list of bank accounts, one row per account, with the add footer shown in
 * normal mode and hidden in edit mode.
 */
package com.brivolia.doctor.refactor.setting.withdraw.list;

import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.refactor.income.summarize.model.BankAccount;
import com.brivolia.doctor.refactor.third.sectionrecyclerview.SectionParameters;

import java.util.ArrayList;
import java.util.List;

public class BankSection extends AbstractEditableSection {

    private List<BankAccount> dataSet = new ArrayList<>();

    BankSection(SectionClickListener sectionClickListener) {
        super(WithdrawWayEnum.BANK, sectionClickListener, SectionParameters.builder().headerResourceId(R.layout.withdraw_way_list_section_header).itemResourceId(R.layout.withdraw_way_list_item).footerResourceId(R.layout.withdraw_way_list_add_btn).build());
    }

    public void updateDataSet(List<BankAccount> dataSet) {
        this.dataSet.clear();
        // Copies into its own list, so later changes to the caller's list do not change the rows
        // until the next update.
        this.dataSet.addAll(dataSet);
        // In edit mode the footer stays hidden; onEnterNormalMode shows it later.
        if (!isInEditMode) {
            setHasFooter(true);
        }
    }

    @Override
    public int getContentItemsTotal() {
        return dataSet.size();
    }

    @Override
    BankAccount getTargetPositionData(int position) {
        return dataSet.get(position);
    }

    @Override
    protected void onEnterEditMode() {
        setHasFooter(false);
    }

    @Override
    protected void onEnterNormalMode() {
        setHasFooter(true);
    }
}
