package app.video;

import app.model6.KeyValue;
import java.util.ArrayList;

/**
 * One page of cloud videos; pageSizeLimit is the page size.
 */
public class RemoteListResponse extends KeyValue {
    public int pageSizeLimit;
    public ArrayList<ModifiedItem> items;

    public int getCount() {
        return pageSizeLimit;
    }

    public ArrayList<ModifiedItem> getFiles() {
        return items;
    }

    public void setPageSizeLimit(int pageSizeLimit) {
        this.pageSizeLimit = pageSizeLimit;
    }

    public void setItems(ArrayList<ModifiedItem> items) {
        this.items = items;
    }
}
