package com.ralretor.backup.model.bean.to;

import java.io.Serializable;

/**
 * One call as stored in the cloud backup: the same string fields as po.Calllog (date in ms,
 * duration in seconds, type as CallLog.Calls' number).
 */
public class CalllogBkData implements Serializable {
    public String name;
    public String phoneNumber;
    public String date;
    public String duration;
    public String type;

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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
