/*
 * MediaItem subtype adding a second title and a path, both public fields with plain getters and
 * setters.
 */
package app.model7;

import app.model6.MediaItem;

public class TitledEntry extends MediaItem {
    public String title2;
    public String path;

    public String getTitle2() {
        return title2;
    }

    public void setTitle2(String title) {
        this.title2 = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
