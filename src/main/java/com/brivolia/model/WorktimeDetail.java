package com.brivolia.model;

import java.io.Serializable;

/**
 * 出诊时段：week 1 为周日，2 为周一；ampm 1 上午，2 下午，3 晚上
 */
public class WorktimeDetail implements Serializable {
    /**
     * Primitive ints, so a missing value reads as 0, which is outside both ranges.
     */
    private int week;
    private int ampm;

    public int getWeek() {
        return week;
    }

    public int getAmpm() {
        return ampm;
    }
}
