/*
 * Groups the worktime entries for one hospital under its id and name.
 */
package com.brivolia.model;

import java.io.Serializable;
import java.util.List;

/**
 * 医生在一家医院的出诊时间
 */
public class DoctorWorktime implements Serializable {
    /**
     * Long, so an absent id is null.
     */
    private Long hospitalId;
    private String hospitalName;
    private List<WorktimeDetail> worktimes;

    public Long getHospitalId() {
        return hospitalId;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public List<WorktimeDetail> getWorktimes() {
        return worktimes;
    }
}
