package app.audio;

import app.model6.KeyValue;

/**
 * Reply of deleting audio files: the used bytes of audio left.
 */
public class AudioLenResult extends KeyValue {
    public long audioLen;

    public long getAudioLength() {
        return audioLen;
    }

    public long getTimestamp() {
        return audioLen;
    }

    public void setAudioLen(long audioLen) {
        this.audioLen = audioLen;
    }
}
