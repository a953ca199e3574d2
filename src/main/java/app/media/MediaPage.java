/*
 * Holds one page of media entries together with a total count; total is stored separately and is
 * not derived from the items list size.
 */
package app.media;

import app.model6.KeyValue;

import java.util.ArrayList;

public class MediaPage extends KeyValue {
    public int total;
    public ArrayList<MediaItem> items;

    public int getTotal() {
        return total;
    }

    public ArrayList<MediaItem> getItems() {
        return items;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
    }
}
