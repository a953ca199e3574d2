package app.audio;

import app.model6.KeyValue;
import java.util.ArrayList;

/**
 * Reply of the short list of uploaded audio files.
 */
public class AudioList extends KeyValue {
    public ArrayList<AudioFile> audios;

    public ArrayList<AudioFile> getAudios() {
        return audios;
    }

    public ArrayList<AudioFile> getFiles() {
        return audios;
    }

    public void setAudios(ArrayList<AudioFile> audios) {
        this.audios = audios;
    }
}
