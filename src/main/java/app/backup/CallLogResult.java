package app.backup;

import app.model6.KeyValue;

/**
 * Reply of loading the call-log backup (10078). The backup string is calllogData.
 */
public class CallLogResult extends KeyValue {
    public String userId;
    public String callLogData;

    public String getData() {
        return callLogData;
    }

    // LocalCalllogActivity reads the backup string as getSk.
    public String getSk() {
        return callLogData;
    }

    // CloudCalllogActivity reads the user id here, where the contact and SMS screens call
    // getExtra.
    public String getServerTime() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCallLogData(String callLogData) {
        this.callLogData = callLogData;
    }
}
