package com.tencent.imsdk;

/**
 * Stand-in for the Tencent IM SDK: sending state of a message.
 */
public enum TIMMessageStatus {
	Sending,
	SendSucc,
	SendFail,
}
