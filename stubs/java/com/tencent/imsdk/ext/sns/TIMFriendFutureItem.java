package com.tencent.imsdk.ext.sns;

/**
 * Stand-in for the Tencent IM SDK: a pending friend request.
 */
public class TIMFriendFutureItem {
	private String identifier;
	private long addTime;

	public TIMFriendFutureItem(String identifier, long addTime) {
		this.identifier = identifier;
		this.addTime = addTime;
	}

	public String getIdentifier() {
		return identifier;
	}

	public long getAddTime() {
		return addTime;
	}
}
