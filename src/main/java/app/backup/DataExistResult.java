package app.backup;

import app.model6.KeyValue;

/**
 * Which backups the user has in the cloud (data_exist).
 */
public class DataExistResult extends KeyValue {
    public boolean contactData;
    public boolean smsData;
    public boolean callLogData;
    public boolean appData;

    public boolean isContactsSet() {
        return contactData;
    }

    public boolean isMessagesSet() {
        return smsData;
    }

    public boolean isCallRecordsSet() {
        return callLogData;
    }

    // CloudCapacityActivity reads the app backup flag as refresh, after the other three.
    public boolean refresh() {
        return appData;
    }

    public void setContactData(boolean contactData) {
        this.contactData = contactData;
    }

    public void setSmsData(boolean smsData) {
        this.smsData = smsData;
    }

    public void setCallLogData(boolean callLogData) {
        this.callLogData = callLogData;
    }

    public void setAppData(boolean appData) {
        this.appData = appData;
    }
}
