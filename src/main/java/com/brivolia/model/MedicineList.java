/*
 * One catalogue category: its name and the drugs listed under it.
 */
package com.brivolia.model;

import java.util.List;

/**
 * 药品目录的一个分类
 */
public class MedicineList {
    private String catalogName;
    private List<Medicine> drugs;

    public String getCatalogName() {
        return catalogName;
    }

    public List<Medicine> getDrugs() {
        return drugs;
    }
}
