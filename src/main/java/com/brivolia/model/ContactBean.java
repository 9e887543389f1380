/*
 * Mutable holder for one phone contact: name, number, a pingyin string with its order number, and
 * a guest value, all set and read through plain accessors.
 */
package com.brivolia.model;

/**
 * 手机通讯录联系人
 */
public class ContactBean {
    private String name;
    private String number;
    private String pingyin;
    /**
     * Primitive ints, so pingyinOrderNo and guest read 0 until set, while the string fields start
     * null.
     */
    private int pingyinOrderNo;
    private int guest;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public int getGuest() {
        return guest;
    }

    public void setGuest(int guest) {
        this.guest = guest;
    }
}
