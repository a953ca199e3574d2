package com.ralretor.backup.model.bean.po;

import java.io.Serializable;

/**
 * One SMS as read from or written to the phone: sender/receiver name and number, body, date in
 * milliseconds, type (1 inbox, 2 sent ...), read flag and service centre, all as text.
 */
public class SmsInfo implements Serializable {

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
