/*
 * Mutable holder for one cloud picture shown by CloudPicPagerAdapter, with public fields mirrored
 * by plain getters and setters. The adapter reads the loading, local, localPath and remoteUrl
 * values when it builds a page.
 */
package gallery;

public class CloudPicItem {
    public long dateAdded;
    public String name;
    /**
     * When true the adapter shows a progress bar over the page; a change appears on screen only
     * after the pager rebuilds the page.
     */
    public boolean loading = false;
    /**
     * Picks the image source: true loads the file at localPath, false requests remoteUrl with the
     * signed user headers.
     */
    public boolean local = false;
    public String localPath;
    public String title;
    public String remoteUrl;
    public String label;
    public String thumbUrl;
    public String previewUrl;

    public long getDateAdded() {
        return dateAdded;
    }

    public String getName() {
        return name;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getTitle() {
        return title;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLabel() {
        return label;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLocal() {
        return local;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
