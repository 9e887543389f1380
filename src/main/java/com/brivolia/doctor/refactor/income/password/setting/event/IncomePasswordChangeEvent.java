package com.brivolia.doctor.refactor.income.password.setting.event;

/**
 * 表示收入手势密码发生了变化
 */
public class IncomePasswordChangeEvent {
}
