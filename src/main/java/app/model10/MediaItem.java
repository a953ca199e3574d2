/*
 * Plain holder for a media item's name, path and tag list, with getters and setters; the tag list
 * is stored and returned as the same object.
 */
package app.model10;

import java.util.ArrayList;

public class MediaItem {

    public String name;

    public String path;

    public ArrayList<String> tags;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }
}
