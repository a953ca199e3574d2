/*
 * Extends KeyValue with a list of FileEntry objects; getEntries and getList both return the same
 * field, which is null until setEntries is called.
 */
package app.model12;

import app.model6.KeyValue;

import java.util.ArrayList;

public class EntryListHolder extends KeyValue {

    public ArrayList<FileEntry> entries;

    public EntryListHolder() {
    }

    public ArrayList<FileEntry> getEntries() {
        return entries;
    }

    // CloudAppListActivity reads the entries as getList.
    public ArrayList<FileEntry> getList() {
        return entries;
    }

    public void setEntries(ArrayList<FileEntry> entries) {
        this.entries = entries;
    }
}
