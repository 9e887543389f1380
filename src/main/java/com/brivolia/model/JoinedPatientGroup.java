/*
 * Mutable pair of a group name and a joined flag; the flag starts false.
 */
package com.brivolia.model;

/**
 * 患者所在分组
 */
public class JoinedPatientGroup {
    private String groupName;
    private boolean joined;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }
}
