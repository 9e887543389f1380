/*
 * Mutable, serializable patient record with identity, pingyin and its order number, demographics,
 * contact, memo, disease history and a guest value. Memo and disease history each keep a stored
 * value and a separate Show value. Their setters write both, so after setMemo or setDiseaseHistory
 * the pair match, while a Show value filled by other means can differ from its source.
 */
package com.brivolia.model;

import java.io.Serializable;

/**
 * 患者，本地以 FinalDb 缓存，id 为主键
 */
public class Patient implements Serializable {
    /**
     * This class has no accessor for it, so nothing here changes it after construction.
     */
    private int id; // FinalDb 主键，update(patient) 按它更新
    private String accountNo;
    private String doctorAccountNo;
    private String fullName;
    private String pingyin;
    /**
     * Primitive, like guest, so it reads 0 until set.
     */
    private int pingyinOrderNo;
    private String sex;
    /**
     * Integer, so the age can be null; birthday is a separate string, and neither is derived from
     * the other here.
     */
    private Integer age;
    private String birthday;
    private String marriage;
    private String cityName;
    private String mobile;
    private String pic;
    private String memo;
    /**
     * Has a getter but no setter of its own; it changes only through setMemo.
     */
    private String memoShow;
    private String diseaseHistory;
    private String diseaseHistoryShow;
    private int guest;

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getDoctorAccountNo() {
        return doctorAccountNo;
    }

    public void setDoctorAccountNo(String doctorAccountNo) {
        this.doctorAccountNo = doctorAccountNo;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPingyin() {
        return pingyin;
    }

    public void setPingyin(String pingyin) {
        this.pingyin = pingyin;
    }

    public int getPingyinOrderNo() {
        return pingyinOrderNo;
    }

    public void setPingyinOrderNo(int pingyinOrderNo) {
        this.pingyinOrderNo = pingyinOrderNo;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMarriage() {
        return marriage;
    }

    public void setMarriage(String marriage) {
        this.marriage = marriage;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getMemo() {
        return memo;
    }

    /** 本地改过的备注、病史即是要显示的 */
    public void setMemo(String memo) {
        this.memo = memo;
        // Writing memoShow too keeps getMemoShow() equal to the new memo; without this line the
        // old display text would remain.
        this.memoShow = memo;
    }

    public String getMemoShow() {
        return memoShow;
    }

    public String getDiseaseHistory() {
        return diseaseHistory;
    }

    public void setDiseaseHistory(String diseaseHistory) {
        this.diseaseHistory = diseaseHistory;
        // Mirrors setMemo: the display copy follows every change to the disease history.
        this.diseaseHistoryShow = diseaseHistory;
    }

    public String getDiseaseHistoryShow() {
        return diseaseHistoryShow;
    }

    public int getGuest() {
        return guest;
    }

    public void setGuest(int guest) {
        this.guest = guest;
    }
}
