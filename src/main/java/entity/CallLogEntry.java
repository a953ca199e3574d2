package entity;

/**
 * One local export record: what was exported (0 contacts, 1 SMS, 2 call log), when (the file
 * stamp, also the record's key) and the file's path.
 */
public class CallLogEntry {

    public int type;

    public String time;

    public String path;

    public CallLogEntry(int type, String time, String path) {
        this.type = type;
        this.time = time;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public String getId() {
        return time;
    }

    public String getName() {
        return time;
    }

    public String getRecordKey() {
        return time;
    }
}
