/*
 * Serializable category holding a boxed id and a name, both read-only and null unless written
 * directly.
 */
package com.brivolia.scrollhuadong;

import java.io.Serializable;

/**
 * 文章分类(频道)
 */
public class ChannelItem implements Serializable {
	private Integer catalogId;
	private String catalogName;

	public Integer getCatalogId() {
		return catalogId;
	}

	public String getCatalogName() {
		return catalogName;
	}
}
