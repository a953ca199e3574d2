package app.audio;

import app.model6.KeyValue;
import java.util.ArrayList;

/**
 * One page of cloud audio files; pageSizeLimit is the page size.
 */
public class AudioPageResult extends KeyValue {
    public int pageSizeLimit;
    public ArrayList<AudioDetail> audios;

    public int getTotalCount() {
        return pageSizeLimit;
    }

    public ArrayList<AudioDetail> getAudioList() {
        return audios;
    }

    public void setPageSizeLimit(int pageSizeLimit) {
        this.pageSizeLimit = pageSizeLimit;
    }

    public void setAudios(ArrayList<AudioDetail> audios) {
        this.audios = audios;
    }
}
