/*
 * Carries a list of BaseEntry objects and a separate list of names on top of KeyValue; nothing
 * ties the two lists' lengths or order together.
 */
package app.model;

import app.model6.KeyValue;

import java.util.ArrayList;

public class ItemBundle extends KeyValue {
    public ArrayList<BaseEntry> entries;
    public ArrayList<String> names;

    public ArrayList<BaseEntry> getEntries() {
        return entries;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public void setEntries(ArrayList<BaseEntry> entries) {
        this.entries = entries;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
    }
}
