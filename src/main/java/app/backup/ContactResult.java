package app.backup;

import app.model6.KeyValue;

/**
 * Reply of loading the contact backup (10074). The backup string is contactData; an empty or
 * missing one means there is no backup.
 */
public class ContactResult extends KeyValue {
    public String userId;
    public String contactData;

    public String getData() {
        return contactData;
    }

    // The screens read the user id as getExtra and resolve.
    public String getExtra() {
        return userId;
    }

    public String resolve() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setContactData(String contactData) {
        this.contactData = contactData;
    }
}
