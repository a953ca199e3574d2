package app.video;

import app.model6.KeyValue;
import java.util.ArrayList;

/**
 * Reply of the short list of uploaded videos.
 */
public class VideoListResult extends KeyValue {
    public ArrayList<FileItem> videos;

    public ArrayList<FileItem> getVideos() {
        return videos;
    }

    public ArrayList<FileItem> getItems() {
        return videos;
    }

    public void setVideos(ArrayList<FileItem> videos) {
        this.videos = videos;
    }
}
