package app.account;

import app.model6.KeyValue;

/**
 * Reply that carries the user id.
 */
public class UserIdResult extends KeyValue {
    public String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
