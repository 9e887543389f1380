package com.tencent.imsdk;

/**
 * Stand-in for the Tencent IM SDK: kinds of message element.
 */
public enum TIMElemType {
	Invalid,
	Text,
	Custom,
	File,
}
