/*
 * Serializable catalogue drug that can also be a category title row, told apart by the group flag.
 * Most fields have getter and setter, pinYin and fastCode are read-only, and unlike Drug the id
 * and price are strings.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 药品目录中的药品，group 为真的是分类标题
 */
public class Medicine implements Serializable {
    /**
     * A String, while Drug.drugId is an int, so moving a value between the two needs a conversion.
     */
    private String drugId;
    private String name;
    private String pinYin;
    private String fastCode;
    private String spec;
    private String supplier;
    /**
     * A string, so turning it into Drug's Double price needs parsing.
     */
    private String unitPrice;
    private String unit;
    private String usage;
    private String dosage;
    private int qty;
    private boolean group;

    /**
     * A plain entry: group is false and every field stays null or 0 until set.
     */
    public Medicine() {
    }

    /**
     * A title row: only the name is set and group becomes true.
     */
    public Medicine(String name) {
        this.name = name;
        this.group = true;
    }

    public String getDrugId() {
        return drugId;
    }

    public void setDrugId(String drugId) {
        this.drugId = drugId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinYin() {
        return pinYin;
    }

    public String getFastCode() {
        return fastCode;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getDosage() {
        return dosage;
    }

    public void setDosage(String dosage) {
        this.dosage = dosage;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public boolean isGroup() {
        return group;
    }
}
