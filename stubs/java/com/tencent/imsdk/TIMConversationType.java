package com.tencent.imsdk;

/**
 * Stand-in for the Tencent IM SDK: kinds of conversation.
 */
public enum TIMConversationType {
	Invalid,
	C2C,
	Group,
	System,
}
