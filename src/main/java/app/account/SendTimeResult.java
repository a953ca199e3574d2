package app.account;

import app.model6.KeyValue;

/**
 * Reply of sending an SMS code (10045): when it was sent.
 */
public class SendTimeResult extends KeyValue {
    public String sendTime;

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }
}
