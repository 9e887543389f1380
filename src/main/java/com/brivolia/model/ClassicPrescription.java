/*
 * A list entry that is either a prescription or a letter group title, told apart by the group
 * flag.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 经典处方（常用方），group 为真的是字母分组标题
 */
public class ClassicPrescription implements Serializable {
    private String prescriptionId;
    private String name;
    private String firstLetter;
    private boolean group;

    /**
     * Leaves group false, giving a normal prescription entry.
     */
    public ClassicPrescription() {
    }

    /**
     * Builds a title row: only the name is set and group becomes true, while prescriptionId and
     * firstLetter stay null.
     */
    public ClassicPrescription(String name) {
        this.name = name;
        this.group = true;
    }

    public String getPrescriptionId() {
        return prescriptionId;
    }

    public String getName() {
        return name;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public boolean isGroup() {
        return group;
    }
}
