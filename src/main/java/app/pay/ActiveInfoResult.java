package app.pay;

import app.model6.KeyValue;

/**
 * Service state after a confirmed payment (10068, 10087).
 */
public class ActiveInfoResult extends KeyValue {
    public String activeTime;
    public int payUser;
    public int inActiveTime;
    public int capacity;

    public String getActiveTime() {
        return activeTime;
    }

    public int getPayUser() {
        return payUser;
    }

    public int getInActiveTime() {
        return inActiveTime;
    }

    // Capacity in GB.
    public int getTotalGb() {
        return capacity;
    }

    public void setActiveTime(String activeTime) {
        this.activeTime = activeTime;
    }

    public void setPayUser(int payUser) {
        this.payUser = payUser;
    }

    public void setInActiveTime(int inActiveTime) {
        this.inActiveTime = inActiveTime;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
