/*
 * Mutable holder for one wallpaper entry: title, date and week strings, image and thumbnail URLs,
 * height, size, timestamp, and two flags. Fields are public and each has a plain getter and
 * setter, so either route changes the same state. selected starts false explicitly, and selectable
 * is false until set.
 */
package app.wallpaper.model;

public class WallpaperItem {
	public String title;
	public String date;
	public int height;
	public String imageUrl;
	public long size;
	public String thumbnailUrl;
	public long timestamp;
	/**
	 * selectable and selected are independent; nothing here clears selected when selectable is
	 * false.
	 */
	public boolean selectable;
	public boolean selected = false;
	public String week;

	public String getTitle() {
		return title;
	}

	public int getHeight() {
		return height;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public long getSize() {
		return size;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getWeek() {
		return week;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean isSelected() {
		return selected;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getDate() {
		return date;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
