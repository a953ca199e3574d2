package app.player;

import app.model11.TitledRecord;

/**
 * Playback fields on top of TitledRecord. looping starts false, and the others keep Java defaults
 * (0 and false) until set.
 */
public class PlaybackState extends TitledRecord {
    public long duration;
    public long position;
    public boolean playing;
    public boolean looping = false;
    /**
     * speed is a plain int with no range check here.
     */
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
}
