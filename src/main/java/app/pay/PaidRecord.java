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
}
