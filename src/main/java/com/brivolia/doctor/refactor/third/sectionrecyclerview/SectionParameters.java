/*
 * Holds the layout resources one section uses for its rows, put together through the nested
 * Builder: call builder(), set the layouts, then build(). The adapter in this package reads the
 * three fields directly when it inflates header, item and footer views.
 */
package com.brivolia.doctor.refactor.third.sectionrecyclerview;

import android.support.annotation.LayoutRes;

/**
 * Section 的布局：item 布局必填，header / footer 布局为 null 表示没有
 */
public class SectionParameters {

    final Integer headerResourceId;
    /**
     * A primitive, so an item layout never set on the builder reaches the adapter as 0.
     */
    final int itemResourceId;
    final Integer footerResourceId;

    /**
     * Private, so instances come only from Builder.build(); the values are copied here, so later
     * builder calls do not change an instance already built.
     */
    private SectionParameters(Builder builder) {
        this.headerResourceId = builder.headerResourceId;
        this.itemResourceId = builder.itemResourceId;
        this.footerResourceId = builder.footerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Boxed, so unless headerResourceId(...) is called the built parameters carry null here;
         * the footer field behaves the same way.
         */
        private Integer headerResourceId;
        private int itemResourceId;
        private Integer footerResourceId;

        private Builder() {
        }

        public Builder headerResourceId(@LayoutRes int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public Builder itemResourceId(@LayoutRes int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder footerResourceId(@LayoutRes int footerResourceId) {
            this.footerResourceId = footerResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
