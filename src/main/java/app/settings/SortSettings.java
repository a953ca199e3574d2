package app.settings;

import app.model3.TrackInfo;

public class SortSettings extends TrackInfo {
	public class Order {
		public static final int ASCENDING = 0;
		public static final int DESCENDING = 1;
	}

	/**
	 * Holds one of the Order constants. Unset means ASCENDING (0).
	 */
	public int sortOrder;

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	// A row of the cloud folder picker keeps its name in title, its cloud path in url, its size
	// in duration and its modified time in subtitle.
	public String getName() {
		return title;
	}

	public void setName(String name) {
		this.title = name;
	}

	public String getPath() {
		return url;
	}

	public void setPath(String path) {
		this.url = path;
	}

	public void setSize(long size) {
		this.duration = size;
	}

	public void setModifiedTime(String modifiedTime) {
		this.subtitle = modifiedTime;
	}
}
