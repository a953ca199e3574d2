/*
 * Extends KeyValue with a list of names and a list of RecordItem entries, each set and read as a
 * whole list. Nothing here ties the lengths of the two lists together.
 */
package app.model2;

import app.model6.KeyValue;

import java.util.ArrayList;

public class RecordGroup extends KeyValue {
    public ArrayList<String> names;
    public ArrayList<RecordItem> records;

    public ArrayList<String> getNames() {
        return names;
    }

    public ArrayList<RecordItem> getRecords() {
        return records;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
    }

    public void setRecords(ArrayList<RecordItem> records) {
        this.records = records;
    }
}
