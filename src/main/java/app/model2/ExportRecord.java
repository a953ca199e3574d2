package app.model2;

/**
 * One local export record as the export-record list shows it: what was exported ("CONTACT",
 * "SMS" or "CALLLOG"), when (the file stamp, yyyy-MM-dd_HH-mm-ss) and the file's path.
 */
public class ExportRecord {

    public String type;
    public String time;
    public String path;

    public ExportRecord(String type, String time, String path) {
        this.type = type;
        this.time = time;
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    public String getPath() {
        return path;
    }
}
