package com.tencent.imsdk;

import java.util.List;

/**
 * Stand-in for the Tencent IM SDK: told of messages received by the logged-in user.
 */
public interface TIMMessageListener {
	boolean onNewMessages(List<TIMMessage> msgs);
}
