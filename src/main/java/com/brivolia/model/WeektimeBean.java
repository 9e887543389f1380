/*
 * One cell of the visiting-time grid with an id, a display name and a selection flag; the
 * constructor starts the flag as an empty string, so an untouched cell is not null and is unequal
 * to "Y".
 */
package com.brivolia.model;

/**
 * 出诊时间表格的一格，selected 为 "Y" 表示已选
 */
public class WeektimeBean {
    private String id; // 时段格为其序号，标题格为空
    private String name;
    private String selected;

    public WeektimeBean(String id, String name) {
        this.id = id;
        this.name = name;
        this.selected = "";
    }

    public String getName() {
        return name;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
