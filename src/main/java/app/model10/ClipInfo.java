/*
 * Extends TitledRecord with a clip's duration, size, creation time, rotation and two selection
 * flags. It also adds accessor aliases that read and write the inherited url, title and summary.
 */
package app.model10;

import app.model11.TitledRecord;

public class ClipInfo extends TitledRecord {

    /**
     * ThumbnailGenerator puts this value into the thumbnail file name, and parseDuration reads it
     * back from there.
     */
    public long durationMs;
    public long sizeBytes;
    public long createdAt;
    public boolean selected;
    public boolean checked = false;
    public int rotation;

    public long getDurationMs() {
        return durationMs;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    // The callers' names for the inherited fields: path = url, name = title, date = summary.
    public String getPath() {
        return getUrl();
    }

    public void setPath(String path) {
        setUrl(path);
    }

    public String getName() {
        return getTitle();
    }

    /**
     * setFileName and setGroup both write the inherited title, so whichever runs last decides what
     * getName and getTitle return.
     */
    public void setFileName(String name) {
        setTitle(name);
    }

    public void setGroup(String name) {
        setTitle(name);
    }

    /**
     * The date text lives in the inherited summary and is separate from the numeric createdAt
     * field; setting one does not update the other.
     */
    public String getDate() {
        return getSummary();
    }

    public void setDate(String date) {
        setSummary(date);
    }
}
