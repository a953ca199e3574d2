package app.backup;

import app.model6.KeyValue;

/**
 * Reply of loading the SMS backup (10076). The backup string is smsData.
 */
public class SmsResult extends KeyValue {
    public String userId;
    public String smsData;

    public String getData() {
        return smsData;
    }

    // LocalSmsActivity reads the backup string as getSessionId.
    public String getSessionId() {
        return smsData;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtra() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSmsData(String smsData) {
        this.smsData = smsData;
    }
}
