/*
 * Holds one file's listing data as public string fields (path, name, extension, MIME type,
 * modified time, thumbnail path) and three flags, each with a plain getter and setter. Nothing is
 * derived or checked, so values stay exactly as the caller set them. SizedFileEntry and
 * DetailedFileEntry extend it with size and description fields.
 */
package app.file;

public class FileEntry {
    public String path;
    public String extension;
    public String name;
    public String mimeType;
    /**
     * Kept as whatever text the caller supplies; DetailedFileEntry's timestamp is a separate long.
     */
    public String modified;
    /**
     * New entries start enabled and not hidden; selected has no initializer, so it starts false.
     */
    public boolean enabled = true;
    public boolean hidden = false;
    public boolean selected;
    public String thumbnailPath;

    public String getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        return extension;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getModified() {
        return modified;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setMimeType (String mimeType) {
        this.mimeType = mimeType;
    }

    public void setSelected (boolean checked) {
        this.selected = checked;
    }

    public void setExtension (String extension) {
        this.extension = extension;
    }

    public void setPath (String path) {
        this.path = path;
    }

    public void setName (String name) {
        this.name = name;
    }

    public void setModified (String lastModifeidTime) {
        this.modified = lastModifeidTime;
    }

    public void setEnabled (boolean enabled) {
        this.enabled = enabled;
    }

    public void setHidden (boolean hidden) {
        this.hidden = hidden;
    }

    public void setThumbnailPath (String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }
}
