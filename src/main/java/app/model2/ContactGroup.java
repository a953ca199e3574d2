/*
 * Extends KeyValue with a list of names, a list of contact record items and a count. The count is
 * a separate field set by callers, not computed from either list, so it can differ from their
 * sizes.
 */
package app.model2;

import app.model6.KeyValue;

import java.util.ArrayList;

public class ContactGroup extends KeyValue {
    public ArrayList<String> names;
    public ArrayList<ContactRecordItem> contacts;
    public int count;

    public ArrayList<String> getNames() {
        return names;
    }

    public int getCount() {
        return count;
    }

    public ArrayList<ContactRecordItem> getContacts() {
        return contacts;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setContacts(ArrayList<ContactRecordItem> contacts) {
        this.contacts = contacts;
    }
}
