/*
 * Describes one block of a sectioned RecyclerView: header and footer presence start from whether
 * SectionParameters gives their layout ids, and getSectionItemsTotal adds one row for each present
 * one to the subclass's content count. Subclasses must create and bind item holders; the header
 * and footer holder methods throw unless overridden when those layouts are set.
 */
package com.brivolia.doctor.refactor.third.sectionrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * SectionedRecyclerViewAdapter 中的一段：可选的 header、getContentItemsTotal() 个 item、可选的 footer
 */
public abstract class Section {

    final SectionParameters parameters;

    private boolean hasHeader;
    private boolean hasFooter;

    public Section(SectionParameters parameters) {
        this.parameters = parameters;
        // Fixed at construction: there is no setter for the header, so a section without
        // headerResourceId never shows one.
        this.hasHeader = parameters.headerResourceId != null;
        this.hasFooter = parameters.footerResourceId != null;
    }

    final boolean hasHeader() {
        return hasHeader;
    }

    final boolean hasFooter() {
        return hasFooter;
    }

    /**
     * 没有 footer 布局时设置为 true 无效
     */
    public final void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter && parameters.footerResourceId != null;
    }

    /**
     * 本段 item 的个数（不含 header、footer）
     */
    public abstract int getContentItemsTotal();

    /**
     * 本段在 adapter 中占的总行数
     */
    final int getSectionItemsTotal() {
        // Example: header present, 3 items, footer hidden gives 1 + 3 + 0 = 4 rows.
        return (hasHeader ? 1 : 0) + getContentItemsTotal() + (hasFooter ? 1 : 0);
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * @param position 在本段 item 中的位置，从 0 开始
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("You need to implement getHeaderViewHolder() if you set headerResourceId");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        throw new UnsupportedOperationException("You need to implement getFooterViewHolder() if you set footerResourceId");
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }
}
