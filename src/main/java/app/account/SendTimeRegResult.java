package app.account;

import app.model6.KeyValue;

/**
 * Reply of sending an SMS code for binding (10044): when it was sent and whether the
 * phone number already has an account.
 */
public class SendTimeRegResult extends KeyValue {
    public String sendTime;
    public boolean phoneNumReg;

    public String getSendTime() {
        return sendTime;
    }

    public boolean isPhoneNumRegistered() {
        return phoneNumReg;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public void setPhoneNumReg(boolean phoneNumReg) {
        this.phoneNumReg = phoneNumReg;
    }
}
