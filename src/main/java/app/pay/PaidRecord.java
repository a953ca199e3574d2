package app.pay;

/**
 * One payment of the user.
 */
public class PaidRecord {
    public String userId;
    public String userName;
    public String paidTime;
    public double paidMoney;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPaidTime(String paidTime) {
        this.paidTime = paidTime;
    }

    public void setPaidMoney(double paidMoney) {
        this.paidMoney = paidMoney;
    }

    public String getPayTime() {
        return paidTime;
    }

    /** The amount as the pay-record list shows it. */
    public String getAmount() {
        return String.valueOf(paidMoney);
    }
}
