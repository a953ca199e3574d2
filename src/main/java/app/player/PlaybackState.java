/*
 * Carries playback progress (duration, position, playing state, looping and speed) on top of
 * TitledRecord, and lets the same object act as a local audio list entry through alias accessors.
 * Because the aliases share storage with the playback fields, setSize overwrites position,
 * setCheckVisible overwrites playing, setChecked overwrites looping and setUploadState overwrites
 * speed, and the reverse also holds.
 */
package app.player;

import app.model11.TitledRecord;

public class PlaybackState extends TitledRecord {
    public long duration;
    public long position;
    public boolean playing;
    /**
     * Starts false; the other fields rely on Java defaults (0 and false).
     */
    public boolean looping = false;
    public int speed;

    public long getDuration() {
        return duration;
    }

    public long getPosition() {
        return position;
    }

    public int getSpeed() {
        return speed;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    // The local audio list's names for these fields: name = title, date = summary, path = url,
    // size = position, check box shown = playing, checked = looping, upload state = speed.
    public String getName() {
        return getTitle();
    }

    public void setName(String name) {
        setTitle(name);
    }

    /**
     * A date only goes in here, through setSummary; this class has no matching getter.
     */
    public void setDate(String date) {
        setSummary(date);
    }

    public String getPath() {
        return getUrl();
    }

    public void setPath(String path) {
        setUrl(path);
    }

    /**
     * getSize and getFileSize both read position, so they return whatever setPosition or setSize
     * wrote last.
     */
    public long getSize() {
        return position;
    }

    public long getFileSize() {
        return position;
    }

    public void setSize(long size) {
        this.position = size;
    }

    public boolean isCheckVisible() {
        return playing;
    }

    public boolean isSelectMode() {
        return playing;
    }

    public void setCheckVisible(boolean visible) {
        this.playing = visible;
    }

    public boolean isChecked() {
        return looping;
    }

    public boolean isSelected() {
        return looping;
    }

    public void setChecked(boolean checked) {
        this.looping = checked;
    }

    public int getUploadState() {
        return speed;
    }

    public int getBackupStatus() {
        return speed;
    }

    public void setUploadState(int state) {
        this.speed = state;
    }
}
