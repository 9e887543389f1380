/*
 * Serializable doctor profile covering identity, title, hospital, department, texts, several
 * picture references and prices. Everything is exposed through getters, and pic is the only field
 * with a setter.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 医生信息
 */
public class Doctor implements Serializable {
    /**
     * Integer, so the id can be null; accountNo is a separate string identifier.
     */
    private Integer doctorId;
    private String accountNo;
    private String name;
    private String professional;
    private String hospitalName;
    private String departmentName;
    private String description;
    private String summary;
    private String pic;
    private String qrcodePic;
    private String doctorSignPic;
    /**
     * answerPrice is a primitive double and reads 0 when unset, while inquiryFee below is a Double
     * and can be null, so only the latter needs a null check.
     */
    private double answerPrice;
    private Double inquiryFee;
    /**
     * An int and cannot be null, unlike the Integer inviteDoctor below.
     */
    private int wenxinBinded;
    private Integer inviteDoctor;

    public Integer getDoctorId() {
        return doctorId;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public String getName() {
        return name;
    }

    public String getProfessional() {
        return professional;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getQrcodePic() {
        return qrcodePic;
    }

    public String getDoctorSignPic() {
        return doctorSignPic;
    }

    public double getAnswerPrice() {
        return answerPrice;
    }

    public Double getInquiryFee() {
        return inquiryFee;
    }

    public int getWenxinBinded() {
        return wenxinBinded;
    }

    public Integer getInviteDoctor() {
        return inviteDoctor;
    }
}
