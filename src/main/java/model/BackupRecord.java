package model;

/**
 * One row of a backup-record list (SMS, call log): the exported file's path, the record's name
 * (its export time, "yyyy-MM-dd..."), and whether the file still exists.
 */
public class BackupRecord {
    public String path;
    public String name;
    public boolean exists;

    public BackupRecord(String path, String name, boolean exists) {
        this.path = path;
        this.name = name;
        this.exists = exists;
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getRecordKey() {
        return name;
    }

    public String getBackupTime() {
        return name;
    }

    public String getTime() {
        return name;
    }

    public boolean isExists() {
        return exists;
    }

    public boolean isFileExists() {
        return exists;
    }

    public boolean canImport() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setFileExists(boolean exists) {
        this.exists = exists;
    }
}
