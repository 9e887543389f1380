/*
 * Read-only entry with a title, an icon resource id and an unread flag.
 */
package com.brivolia.model;

/**
 * 发现页条目
 */
public class DiscoverFragmentItemBean {
    private String title;
    private int iconID;
    private boolean hasUnRead;

    public String getTitle() {
        return title;
    }

    public int getIconID() {
        return iconID;
    }

    public boolean isHasUnRead() {
        return hasUnRead;
    }
}
