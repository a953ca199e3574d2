package com.ralretor.backup.model.bean.po;

import java.io.Serializable;

/**
 * One call-log entry as read from the phone: number, cached name, type (CallLog.Calls type as
 * text), duration in seconds and date in milliseconds, all as text.
 */
public class Calllog implements Serializable {

    public String phoneNumber;

    public String name;

    public String type;

    public String duration;

    public String date;

    public Calllog() {
    }

    public Calllog(String phoneNumber, String name, String type, String duration, String date) {
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.type = type;
        this.duration = duration;
        this.date = date;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
