package com.tencent.imsdk.ext.group;

/**
 * Stand-in for the Tencent IM SDK: cached information of a group.
 */
public class TIMGroupCacheInfo {
	private TIMGroupDetailInfo groupInfo;

	public TIMGroupCacheInfo(TIMGroupDetailInfo groupInfo) {
		this.groupInfo = groupInfo;
	}

	public TIMGroupDetailInfo getGroupInfo() {
		return groupInfo;
	}
}
