package quota;

import app.model6.KeyValue;

/**
 * Used space per file type and the capacity, from the quota call and from the login reply
 * (fileServerResp). The screens read the byte counts under the CustomApp field names they are
 * stored in: endTime = pictures, lastSyncTime = videos, totalSize = documents, timestamp = audio.
 */
public class StorageQuota extends KeyValue {
    public long picLen;
    public long videoLen;
    public long docLen;
    public long audioLen;
    public int wallpaperSize;
    public int capacity;

    public long getEndTime() {
        return picLen;
    }

    public long getLastSyncTime() {
        return videoLen;
    }

    public long getTotalSize() {
        return docLen;
    }

    public long getTimestamp() {
        return audioLen;
    }

    public int getTotalCount() {
        return wallpaperSize;
    }

    // Capacity in GB.
    public int getTotalGb() {
        return capacity;
    }

    public void setPicLen(long picLen) {
        this.picLen = picLen;
    }

    public void setVideoLen(long videoLen) {
        this.videoLen = videoLen;
    }

    public void setDocLen(long docLen) {
        this.docLen = docLen;
    }

    public void setAudioLen(long audioLen) {
        this.audioLen = audioLen;
    }

    public void setWallpaperSize(int wallpaperSize) {
        this.wallpaperSize = wallpaperSize;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
