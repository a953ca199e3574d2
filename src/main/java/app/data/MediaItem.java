/*
 * Describes a single media file: display title, file and thumbnail paths, timestamp, size, a
 * numeric type and UI flags, all held in public fields with plain accessors.
 */
package app.data;

public class MediaItem {

	public String title, thumbPath, path;
	/**
	 * Both default to 0 until set, so a 0 can mean either "not filled in" or a real zero value.
	 */
	public long timestamp, fileSize;
	public boolean selected, expanded = false;
	/**
	 * A plain int code with default 0; nothing in this class limits which values are allowed.
	 */
	public int type;

	public String getTitle() {
		return title;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return type;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setType(int type) {
		this.type = type;
	}

}
