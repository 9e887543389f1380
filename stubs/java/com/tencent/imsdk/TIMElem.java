package com.tencent.imsdk;

/**
 * Stand-in for the Tencent IM SDK: one element of a message.
 */
public abstract class TIMElem {
	public abstract TIMElemType getType();
}
