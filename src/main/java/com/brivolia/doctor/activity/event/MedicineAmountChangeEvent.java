package com.brivolia.doctor.activity.event;

/***
 *         药品数量发生变化的Event
 */
public class MedicineAmountChangeEvent
{

}
