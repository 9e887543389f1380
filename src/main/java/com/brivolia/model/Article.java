/*
 * Serializable article data (id, title, source, creation time as a string, pic3 and a page URL)
 * read only through getters.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 资讯文章
 */
public class Article implements Serializable {
    /**
     * Integer, so an absent id is null rather than 0.
     */
    private Integer articleId;
    private String title;
    private String source;
    private String createdOn;
    private String pic3;
    private String pageUrl;

    public Integer getArticleId() {
        return articleId;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public String getPic3() {
        return pic3;
    }

    public String getPageUrl() {
        return pageUrl;
    }
}
