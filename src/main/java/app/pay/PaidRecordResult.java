package app.pay;

import app.model6.KeyValue;
import java.util.List;

/**
 * The user's payments and service state.
 */
public class PaidRecordResult extends KeyValue {
    public int payUser;
    public int inActiveTime;
    public String activeTime;
    public List<PaidRecord> paidRecords;

    public void setPayUser(int payUser) {
        this.payUser = payUser;
    }

    public void setInActiveTime(int inActiveTime) {
        this.inActiveTime = inActiveTime;
    }

    public void setActiveTime(String activeTime) {
        this.activeTime = activeTime;
    }

    public void setPaidRecords(List<PaidRecord> paidRecords) {
        this.paidRecords = paidRecords;
    }
}
