/*
 * Empty class with no fields or methods, so an instance carries nothing beyond its type.
 */
package com.brivolia.doctor.refactor.income.password.event;

public class IncomePasswordRemoveEvent {
}
