package app.localfile;

import java.util.ArrayList;

import app.localdoc.PptPdfFragment;
import app.transfer.TransferRecord;

/** The PPT and PDF tab's list: the same rows as the other document tabs. */
public class PptPdfAdapter extends LocalFileAdapter {

    public PptPdfAdapter(PptPdfFragment host, ArrayList<TransferRecord> items) {
        super(host, items);
    }
}
