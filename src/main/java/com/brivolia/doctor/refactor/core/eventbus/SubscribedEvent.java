package com.brivolia.doctor.refactor.core.eventbus;

/**
 * 通过 EventBus 发送的全局事件
 */
public class SubscribedEvent {

    /**
     * 需要退出登录（退出 IM 后、修改登录密码后发送）
     */
    public static class Logout {
    }
}
