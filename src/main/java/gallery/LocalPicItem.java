/*
 * Holds one picture's remote url, local file path and name for LocalPicPagerAdapter, which shows
 * the file at localPath and then loads url into the same view.
 */
package gallery;

public class LocalPicItem {
    public String url;
    public String localPath;
    public String name;

    public String getLocalPath() {
        return localPath;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
