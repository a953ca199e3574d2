package app.update;

import app.model6.KeyValue;

/**
 * The newest app package, from the version calls (10056, and nested in 10088).
 */
public class UpdateInfo extends KeyValue {
    public boolean hasNewestPkg;
    public boolean forceUpdate;
    public String newestPkgUrl;
    public int newestPkgVerCode;
    public String newestPkgVerName;
    public String updateInfo;
    public String channel;
    public long fileSize;

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean hasNewVersion() {
        return hasNewestPkg;
    }

    public boolean hasUpdate() {
        return hasNewestPkg;
    }

    public String getDownloadUrl() {
        return newestPkgUrl;
    }

    public String getUrl() {
        return newestPkgUrl;
    }

    public Integer getVersionCode() {
        return newestPkgVerCode;
    }

    public String getVersionName() {
        return newestPkgVerName;
    }

    public String getDescription() {
        return updateInfo;
    }

    public String getContent() {
        return updateInfo;
    }

    // The reply has no channel or file size; SettingsActivity reads the same two as validate and
    // verify.
    public String getChannel() {
        return channel;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String validate() {
        return channel;
    }

    public long verify() {
        return fileSize;
    }

    public void setHasNewestPkg(boolean hasNewestPkg) {
        this.hasNewestPkg = hasNewestPkg;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setNewestPkgUrl(String newestPkgUrl) {
        this.newestPkgUrl = newestPkgUrl;
    }

    public void setNewestPkgVerCode(int newestPkgVerCode) {
        this.newestPkgVerCode = newestPkgVerCode;
    }

    public void setNewestPkgVerName(String newestPkgVerName) {
        this.newestPkgVerName = newestPkgVerName;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }
}
