/*
 * Mutable media-track record: title, subtitle, artist, genre, cover, source, url and lyrics
 * strings, plus a long duration. All fields are public, and the setters store values unchecked, so
 * any string may stay null.
 */
package app.model3;

public class TrackInfo {
    public String title;
    public String subtitle;
    /**
     * Held as a long with no range check. It starts at 0 until setDuration or a direct write sets
     * it.
     */
    public long duration;
    public String cover;
    public String artist;
    public String genre;
    public String source;
    public String url;
    public String lyrics;

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {

        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getCover() {

        return cover;
    }

    public long getDuration() {

        return duration;
    }

    public String getGenre() {
        return genre;
    }

    public String getLyrics() {
        return lyrics;
    }

    public String getSource() {
        return source;
    }

    public String getArtist(){


        return artist;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
}
