/*
 * A titled option with a selection value that this class never reads from outside input.
 */
package com.brivolia.model;

/**
 * 医嘱选项，selected 为空串表示未选
 */
public class AdviceVO {
    private String title;
    private String selected;

    public AdviceVO(String title) {
        this.title = title;
        // Starts as the empty string rather than null.
        this.selected = "";
    }

    public String getTitle() {
        return title;
    }

    public String getSelected() {
        return selected;
    }
}
