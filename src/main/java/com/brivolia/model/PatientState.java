/*
 * An error code plus a list of State entries; only State is serializable, not the outer class.
 */
package com.brivolia.model;

import java.io.Serializable;
import java.util.List;

/**
 * 医生所属患者的状态
 */
public class PatientState {
    private String errorCode;
    private List<State> patients;

    public String getErrorCode() {
        return errorCode;
    }

    public List<State> getPatients() {
        return patients;
    }

    public static class State implements Serializable {
        /**
         * Each State holds two account numbers, initAccountNo and accountNo, read separately, and
         * a guest int of the same type as Patient's guest.
         */
        private String initAccountNo;
        private String accountNo;
        private int guest;

        public String getInitAccountNo() {
            return initAccountNo;
        }

        public String getAccountNo() {
            return accountNo;
        }

        public int getGuest() {
            return guest;
        }
    }
}
