package app.pay;

import app.model6.KeyValue;

/**
 * An order created on the server (10069 Alipay, 10072 WeChat).
 */
public class OrderResult extends KeyValue {
    public String orderInfo;
    public String orderId;

    // The pay string handed to the payment SDK.
    public String getPayInfo() {
        return orderInfo;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
