package com.tencent.imsdk.ext.group;

/**
 * Stand-in for the Tencent IM SDK: details of a group.
 */
public class TIMGroupDetailInfo {
	private String groupId;

	public TIMGroupDetailInfo(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}
}
