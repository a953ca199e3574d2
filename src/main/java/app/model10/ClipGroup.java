/*
 * Holds one group of clips for display: a title, a cover image path, the clip list and three UI
 * flags that all start false.
 */
package app.model10;

import java.util.ArrayList;

/**
 * 片段分组信息
 *
 */

public class ClipGroup {

    public String title;

    public String coverPath;

    /**
     * Stored and returned as the same list object, not a copy; it may be null, and
     * ThumbnailGenerator skips a group whose list is null.
     */
    public ArrayList<ClipInfo> clips;

    public boolean expanded = false;

    public boolean selected = false;
    public boolean hidden = false;


    public String getTitle() {
        return title;
    }

    public ArrayList<ClipInfo> getClips() {
        return clips;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setClips(ArrayList<ClipInfo> clips) {
        this.clips = clips;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }
}
