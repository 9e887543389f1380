/*
 * Empty OnGestureLockListener base: onComplete forwards the drawn result to onCompleteV2, which
 * subclasses override instead.
 */
package com.brivolia.doctor.refactor.third.lock;

import com.wangnan.library.listener.OnGestureLockListener;

/**
 * OnGestureLockListener 的空实现，使用时只覆写需要的方法；绘制完成的密码通过 onCompleteV2 给出
 */
public class SimpleGestureLockListener implements OnGestureLockListener {

    @Override
    public void onStarted() {
    }

    @Override
    public void onComplete(String result) {
        // A subclass overriding onComplete itself would bypass onCompleteV2.
        onCompleteV2(result);
    }

    /**
     * @param password 依次经过的点的数字，如 "1235"
     */
    public void onCompleteV2(String password) {
    }
}
