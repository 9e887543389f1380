/*
 * Mutable, serializable drug line within a prescription, with a name, spec, supplier, price, unit,
 * quantity and usage fields. Every field has a setter and all but itemId have a getter.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 处方中的药品
 */
public class Drug implements Serializable {
    /**
     * itemId and drugId are primitives, so unset ids read 0.
     */
    private int itemId;
    private int drugId;
    private String drugName;
    private String spec;
    private String supplier;
    /**
     * A Double, so an unset price is null and any total computed from it with qty needs a null
     * check first; qty itself is an int and reads 0.
     */
    private Double unitPrice;
    private String unit;
    private int qty;
    /**
     * usage, dosage and specialUsage are free strings, and nothing here checks their content or
     * keeps them consistent.
     */
    private String usage;
    private String dosage;
    private String specialUsage;
    /**
     * Stored and returned as given; this class does not interpret its value.
     */
    private String opt;

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getDrugId() {
        return drugId;
    }

    public void setDrugId(int drugId) {
        this.drugId = drugId;
    }

    public String getDrugName() {
        return drugName;
    }

    public void setDrugName(String drugName) {
        this.drugName = drugName;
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

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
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

    public String getSpecialUsage() {
        return specialUsage;
    }

    public void setSpecialUsage(String specialUsage) {
        this.specialUsage = specialUsage;
    }

    public String getOpt() {
        return opt;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }
}
