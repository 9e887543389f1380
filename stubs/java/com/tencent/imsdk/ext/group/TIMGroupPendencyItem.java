package com.tencent.imsdk.ext.group;

/**
 * Stand-in for the Tencent IM SDK: a pending group request.
 */
public class TIMGroupPendencyItem {
	private String groupId;
	private String fromUser;
	private long addTime;

	public TIMGroupPendencyItem(String groupId, String fromUser, long addTime) {
		this.groupId = groupId;
		this.fromUser = fromUser;
		this.addTime = addTime;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getFromUser() {
		return fromUser;
	}

	public long getAddTime() {
		return addTime;
	}
}
