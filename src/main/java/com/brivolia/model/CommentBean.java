/*
 * Serializable patient comment with its creation time as a string, an integer rate and the text.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 患者评价
 */
public class CommentBean implements Serializable {
    private String createdOn;
    private int rate;
    private String content;

    public String getCreatedOn() {
        return createdOn;
    }

    public int getRate() {
        return rate;
    }

    public String getContent() {
        return content;
    }
}
