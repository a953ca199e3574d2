/*
 * Plain data holder for one media entry, keeping its name, path, url, byte size, thumbnail, count
 * and an integer status, each readable and writable through a matching getter and setter. The
 * fields are also public, so callers can bypass the accessors, and nothing here gives status
 * values a meaning or checks any field.
 */
package app.media;

public class MediaItem {
    public String name;
    public String path;
    public String url;
    public long size;
    public String thumbnail;
    public int count;
    public int status;

    public int getStatus() {
        return status;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getCount() {
        return count;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
