package app.settings;

import app.model3.TrackInfo;

public class ViewSettings extends TrackInfo {
	public class Mode{
		public final static int MODE_IDLE = 0;
		public final static int MODE_RUNNING = 1;
		public final static int MODE_DONE = 2;
	}
	
	/**
	 * Holds one of the Mode constants. An unset field reads 0, which is MODE_IDLE.
	 */
	public int mode;
	public int position;
	/**
	 * New instances start visible and unselected.
	 */
	public boolean visible = true;
	public boolean selected = false;
	/** A cloud document row: the server's name for the file, and when it was uploaded. */
	public String encodeName;
	public String uploadTime;

	// A row of the cloud document list keeps its name in title, its cloud path in url, its size
	// in duration, its last-modified time in subtitle and its thumbnail path in cover.
	public String getName() {
		return title;
	}

	public void setName(String name) {
		this.title = name;
	}

	public void setFolderName(String folderName) {
		this.title = folderName;
	}

	public String getPath() {
		return url;
	}

	public void setPath(String path) {
		this.url = path;
	}

	public String getFolderPath() {
		return url;
	}

	public long getFileSize() {
		return duration;
	}

	public void setFileSize(long fileSize) {
		this.duration = fileSize;
	}

	public String getLastModified() {
		return subtitle;
	}

	public void setLastModified(String lastModified) {
		this.subtitle = lastModified;
	}

	public String getThumbPath() {
		return cover;
	}

	public void setThumbPath(String thumbPath) {
		this.cover = thumbPath;
	}

	public String getEncodeName() {
		return encodeName;
	}

	public void setEncodeName(String encodeName) {
		this.encodeName = encodeName;
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}


	public int getMode() {
		return mode;
	}

	public int getPosition() {
		return position;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
