package app.pay;

import app.model6.KeyValue;
import java.util.ArrayList;

/**
 * Package prices (10071). Each monthly price reads "<GB>_<months>_<price>" and each upgrade
 * price "<fromGB>_to_<toGB>_<price>"; serverTime (yyyyMMddHHmmss) is the base of a new expiry.
 */
public class PayInfoResult extends KeyValue {
    public String serverTime;
    public String paidTime;
    public double paidMoney;
    public ArrayList<String> pkgPrice;
    public ArrayList<String> pkgPriceForeverExpend;

    public String getExpireTime() {
        return serverTime;
    }

    public ArrayList<String> getMonthlyPriceList() {
        return pkgPrice;
    }

    public ArrayList<String> getUpgradePriceList() {
        return pkgPriceForeverExpend;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public void setPaidTime(String paidTime) {
        this.paidTime = paidTime;
    }

    public void setPaidMoney(double paidMoney) {
        this.paidMoney = paidMoney;
    }

    public void setPkgPrice(ArrayList<String> pkgPrice) {
        this.pkgPrice = pkgPrice;
    }

    public void setPkgPriceForeverExpend(ArrayList<String> pkgPriceForeverExpend) {
        this.pkgPriceForeverExpend = pkgPriceForeverExpend;
    }

    // BuyPkgActivity reads the last payment's time and amount under these two names, after the
    // prices.
    public String refreshLocalCache() {
        return paidTime;
    }

    public double saveLocalCache() {
        return paidMoney;
    }
}
