/*
 * Plain data holder for one media entry's descriptive fields. Every field is a String that is
 * stored and returned exactly as given.
 */
package data.info;

public class MediaInfo {
    public String title;
    public String path;
    public String artist;
    public String name;
    /**
     * The date and size are kept as text, not numbers, so any date or numeric handling is up to
     * the code that uses them.
     */
    public String dateAdded;
    public String size;
    public String album;



    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public String getArtist() {return artist;}

    public String getName(){return name;}

    public String getDateAdded(){return dateAdded;}

    public String getSize(){return size;}

    public String getAlbum(){return album;}


    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setArtist(String artist) { this.artist = artist; }

    public void setName(String name){this.name = name;}

    public void setDateAdded(String dateAdded) { this.dateAdded = dateAdded;}

    public void setSize(String size){this.size = size;}

    public void setAlbum(String album) {this.album = album;}

}
