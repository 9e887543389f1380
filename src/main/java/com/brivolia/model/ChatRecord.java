/*
 * One serializable chat message. It holds the message id, sender and receiver account numbers,
 * content with its type, date and time as separate strings, comFlag, and an Ext holding
 * prescription details, all exposed through getters only.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 聊天记录
 */
public class ChatRecord implements Serializable {
    private String messageId;
    private String fromAccountNo;
    private String toAccountNo;
    private String contentType;
    private String content;
    private String date;
    private String time;
    /**
     * Integer, so it can be null as well as hold a value.
     */
    private Integer comFlag;
    /**
     * Stays null unless assigned, so check it before reading the prescription fields.
     */
    private Ext ext;

    public String getMessageId() {
        return messageId;
    }

    public String getFromAccountNo() {
        return fromAccountNo;
    }

    public String getToAccountNo() {
        return toAccountNo;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public Integer getComFlag() {
        return comFlag;
    }

    public Ext getExt() {
        return ext;
    }

    /**
     * 消息扩展，处方消息带处方信息
     */
    public static class Ext implements Serializable {
        /**
         * Primitive, so an absent value reads as false; the getter name isIs_prescription follows
         * this field name as written.
         */
        private boolean is_prescription;
        /**
         * The prescription id, drug type and order number are all strings, so callers needing
         * numbers must parse them.
         */
        private String patientPrescriptionId;
        private String drugType;
        private String orderNo;

        public boolean isIs_prescription() {
            return is_prescription;
        }

        public String getPatientPrescriptionId() {
            return patientPrescriptionId;
        }

        public String getDrugType() {
            return drugType;
        }

        public String getOrderNo() {
            return orderNo;
        }
    }
}
