/*
 * Tells the gesture lock screen which of its two layouts to use.
 */
package com.brivolia.doctor.refactor.income.password.verify;

/**
 * 手势密码锁对应两种UI,该枚举只定义两种模式是否需要手势密码显示
 */
public enum LockViewGestureMode {
    HIDE, // 不显示手势密码
    SHOW  // 显示手势密码
}
