/*
 * Base for a list section that shows withdrawal accounts of one kind, with a header, rows and an
 * optional add footer, and that switches between a normal and an edit mode. Subclasses own the
 * data and supply getContentItemsTotal and getTargetPositionData. The bind methods here fetch each
 * row's account through getTargetPositionData and pass it the current mode. Clicks from rows and
 * the footer go to the shared SectionClickListener, tagged with this section's way. The mode flag
 * is read only when rows are bound, so callers must rebind, for example through
 * notifyDataSetChanged, after changing it.
 */
package com.brivolia.doctor.refactor.setting.withdraw.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.refactor.income.summarize.model.BankAccount;
import com.brivolia.doctor.refactor.third.sectionrecyclerview.Section;
import com.brivolia.doctor.refactor.third.sectionrecyclerview.SectionParameters;

public abstract class AbstractEditableSection extends Section {

    protected boolean isInEditMode = false;
    private SectionClickListener sectionClickListener;
    private WithdrawWayEnum way;

    public AbstractEditableSection(WithdrawWayEnum way, SectionClickListener sectionClickListener,
                                   SectionParameters sectionParameters) {
        super(sectionParameters);
        this.sectionClickListener = sectionClickListener;
        this.way = way;
        // The footer starts hidden; subclasses decide when to show it, once data is set or the
        // mode changes.
        setHasFooter(false);
    }

    /**
     * Returns the account for a row index within this section; the valid indexes run up to the
     * count the subclass reports from getContentItemsTotal.
     */
    abstract BankAccount getTargetPositionData(int position);
    /**
     * Sets the flag before the hook, so overrides already see edit mode.
     */
    public void enterEditMode() {
        isInEditMode = true;
        onEnterEditMode();
    }

    protected void onEnterEditMode() {
    }

    public void enterNormalMode() {
        isInEditMode = false;
        onEnterNormalMode();
    }

    protected void onEnterNormalMode() {

    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(way, view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        ((HeaderViewHolder) holder).bind();
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).bind(getTargetPositionData(position), isInEditMode);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(way, view, sectionClickListener);
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new FooterViewHolder(way, view, sectionClickListener);
    }

    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
        ((FooterViewHolder) holder).bind();
    }

    /**
     * Implemented by the hosting screen; each call carries the way of the section where the click
     * happened.
     */
    interface SectionClickListener {
        void addWithdrawWay(WithdrawWayEnum way);
        void onChangeDefaultWithdrawWay(WithdrawWayEnum way, BankAccount bankAccount);
        void removeWithdrawWay(WithdrawWayEnum way, BankAccount bankAccount);
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.withdraw_way_list_add_btn_desc)
        TextView addBtn;
        @BindView(R.id.withdraw_way_list_add_item_icon)
        ImageView addItemIcon;

        private SectionClickListener listener;
        private WithdrawWayEnum way;

        FooterViewHolder(WithdrawWayEnum way, View view, SectionClickListener listener) {
            super(view);
            this.listener = listener;
            this.way = way;
            ButterKnife.bind(this, view);
        }

        @OnClick(R.id.withdraw_way_list_add_item)
        void onClickWithdrawWayBtn() {
            listener.addWithdrawWay(way);
        }

        /**
         * BANK sets no icon here, so that footer keeps whatever icon the layout provides; the
         * other two ways swap in their own icon.
         */
        public void bind() {
            addBtn.setText(way.sectionAddBtnDesc);
            switch (way) {
                case BANK:
                    break;
                case ALI_PAY:
                    addItemIcon.setImageResource(R.drawable.icon_alipay);
                    break;
                case WECHAT_PAY:
                    addItemIcon.setImageResource(R.drawable.icon_wechat_pay);
                    break;
            }
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.withdraw_way_list_section_header)
        TextView header;

        private String title;

        HeaderViewHolder(WithdrawWayEnum way, View view) {
            super(view);

            ButterKnife.bind(this, view);

            // The title is read once at construction, since a holder's way never changes.
            title = way.sectionTitle;
        }

        void bind() {
            header.setText(title);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.withdraw_way_list_item_info)
        TextView itemInfo;
        @BindView(R.id.withdraw_way_list_item_delete)
        View delete;
        @BindView(R.id.withdraw_way_list_item_container)
        View container;

        WithdrawWayEnum way;
        private SectionClickListener listener;

        ItemViewHolder(WithdrawWayEnum way, View itemView, SectionClickListener listener) {
            super(itemView);
            this.way = way;
            this.listener = listener;
            ButterKnife.bind(this, itemView);
        }

        void bind(final BankAccount bankAccount, final boolean isInEditMode) {
            // Shows the name with the number in brackets; for example, bankName "Bank A" and
            // bankNo "1234" give "Bank A(1234)".
            itemInfo.setText(String.format("%s(%s)", bankAccount.bankName, bankAccount.bankNo));

            delete.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
            // Listeners are replaced on every bind, so a recycled holder acts on the account it
            // now shows and not on an earlier one.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.removeWithdrawWay(way, bankAccount);
                }
            });

            // The check mark appears only in normal mode and only on the default account; passing
            // 0 for the end drawable removes it when a holder is reused.
            final boolean isCurrentWithdrawWay = !isInEditMode && bankAccount.isDefaultWithdrawWay();
            itemInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    isCurrentWithdrawWay ? R.drawable.icon_gou : 0, 0);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isInEditMode is the value captured at bind time, so taps on rows bound in
                    // edit mode do nothing until the rows are bound again.
                    if (!isInEditMode) {
                        listener.onChangeDefaultWithdrawWay(way, bankAccount);
                    }
                }
            });
        }
    }
}
