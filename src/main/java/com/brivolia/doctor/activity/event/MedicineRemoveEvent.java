/*
 * Carries the removed Drug in a public field set by its constructor.
 */
package com.brivolia.doctor.activity.event;

import com.brivolia.model.Drug;

/**
 * 药品被删除的Event
 *
 */
public class MedicineRemoveEvent
{
    public Drug drug;

    public MedicineRemoveEvent(Drug drug)
    {
        this.drug = drug;
    }

}
