package app.video;

import app.model6.KeyValue;

/**
 * Reply of deleting videos: the used bytes of videos left.
 */
public class VideoLenResult extends KeyValue {
    public long videoLen;

    public long getVideoLen() {
        return videoLen;
    }

    public long getLastSyncTime() {
        return videoLen;
    }

    public void setVideoLen(long videoLen) {
        this.videoLen = videoLen;
    }
}
