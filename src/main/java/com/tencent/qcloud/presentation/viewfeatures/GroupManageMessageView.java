package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;

import java.util.List;

/**
 * 群管理消息界面的接口
 */
public interface GroupManageMessageView {

    /**
     * 获取群管理最后一条消息和未读消息数
     */
    void onGetGroupManageLastMessage(TIMGroupPendencyItem message, long unreadCount);

    /**
     * 获取群管理消息
     */
    void onGetGroupManageMessage(List<TIMGroupPendencyItem> message);
}
