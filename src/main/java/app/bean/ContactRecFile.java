package app.bean;

/**
 * One local contact export record shown in the record list: the file's path, the time it was
 * written (also the record's key in the store) and whether the file still exists.
 */
public class ContactRecFile {

    public String path;

    public String time;

    public boolean exists;

    public ContactRecFile(String path, String time, boolean exists) {
        this.path = path;
        this.time = time;
        this.exists = exists;
    }

    public String getPath() {
        return path;
    }

    public String getTime() {
        return time;
    }

    public String getId() {
        return time;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean canImport() {
        return exists;
    }
}
