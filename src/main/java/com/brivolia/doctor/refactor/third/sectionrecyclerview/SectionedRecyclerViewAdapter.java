/*
 * Shows several sections in one RecyclerView as a single flat list, in the order addSection
 * received them. For each adapter position it walks the sections and steps past each section's
 * getSectionItemsTotal() until the position falls inside one, then picks header, item or footer
 * from the offset within that section. getItemViewType packs the section index and that kind into
 * one int. onCreateViewHolder unpacks it to inflate the layout named in the section's parameters
 * and asks the section for a holder, and onBindViewHolder repeats the walk to hand the holder back
 * to the same section.
 */
package com.brivolia.doctor.refactor.third.sectionrecyclerview;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 把多个 Section 按添加顺序依次显示的 Adapter。
 * viewType = 段序号 * 3 + 类型（header / item / footer），由此找到创建 ViewHolder 的 Section
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private static final int VIEW_TYPE_COUNT = 3;

    /**
     * List order is display order, and a section's index here is part of every view type it
     * produces, so inserting or removing sections shifts the view types of the sections after it.
     */
    private final List<Section> sections = new ArrayList<>();

    /**
     * Only appends; this method calls no notify method on the adapter.
     */
    public void addSection(Section section) {
        sections.add(section);
    }

    @Override
    public int getItemCount() {
        // Sum of every section's row count; a section that reports 0 adds no positions and is
        // never matched by the walks below.
        int count = 0;
        for (Section section : sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                // Example: the third section (index 2) with a footer at this position gives 2 * 3
                // + 2 = 8.
                return i * VIEW_TYPE_COUNT + typeInSection(section, position - start);
            }
            start += total;
        }
        // Reached when the position is at or beyond the total from getItemCount().
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Integer division gets the section index back and the remainder gets the row kind,
        // reversing getItemViewType; 8 gives section 8 / 3 = 2 and kind 8 % 3 = 2, the footer.
        Section section = sections.get(viewType / VIEW_TYPE_COUNT);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType % VIEW_TYPE_COUNT) {
            case VIEW_TYPE_HEADER:
                return section.getHeaderViewHolder(inflate(inflater, section.parameters.headerResourceId, parent));
            case VIEW_TYPE_FOOTER:
                return section.getFooterViewHolder(inflate(inflater, section.parameters.footerResourceId, parent));
            // Covers VIEW_TYPE_ITEM.
            default:
                return section.getItemViewHolder(inflate(inflater, section.parameters.itemResourceId, parent));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int positionInSection = position - start;
                switch (typeInSection(section, positionInSection)) {
                    case VIEW_TYPE_HEADER:
                        section.onBindHeaderViewHolder(holder);
                        break;
                    case VIEW_TYPE_FOOTER:
                        section.onBindFooterViewHolder(holder);
                        break;
                    default:
                        // Items are numbered from 0 within the section, so a leading header shifts
                        // them by one. Example: start 4, position 6, header present, gives offset
                        // 2 and binds item 1.
                        section.onBindItemViewHolder(holder, positionInSection - (section.hasHeader() ? 1 : 0));
                        break;
                }
                // Stops at the first section that contains the position, matching getItemViewType.
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * The header check comes first, so in a one-row section that has both a header and a footer,
     * that row is the header. Offsets are 0-based, so the footer is at total - 1.
     */
    private int typeInSection(Section section, int positionInSection) {
        if (section.hasHeader() && positionInSection == 0) {
            return VIEW_TYPE_HEADER;
        }
        if (section.hasFooter() && positionInSection == section.getSectionItemsTotal() - 1) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_ITEM;
    }

    private View inflate(LayoutInflater inflater, int layoutResId, ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the view itself.
        return inflater.inflate(layoutResId, parent, false);
    }
}
