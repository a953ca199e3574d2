/*
 * Holds a record's time as a long, its name and its path. ContactRecordItem reuses name for a
 * picture's encoded name.
 */
package app.model2;

public class RecordItem {
    public long time;
    public String name;
    public String path;

    public String getPath() {
        return path;
    }

    public long getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setName(String name) {
        this.name = name;
    }
}
