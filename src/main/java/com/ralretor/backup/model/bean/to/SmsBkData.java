package com.ralretor.backup.model.bean.to;

import java.io.Serializable;

/**
 * One SMS as stored in the cloud backup: the same string fields as po.SmsInfo (name is the
 * provider's "person" column, date in ms, type and read as the provider's numbers).
 */
public class SmsBkData implements Serializable {
    public String name;
    public String phoneNumber;
    public String smsbody;
    public String date;
    public String type;
    public String read;
    public String serviceCenter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSmsbody() {
        return smsbody;
    }

    public void setSmsbody(String smsbody) {
        this.smsbody = smsbody;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getServiceCenter() {
        return serviceCenter;
    }

    public void setServiceCenter(String serviceCenter) {
        this.serviceCenter = serviceCenter;
    }
}
