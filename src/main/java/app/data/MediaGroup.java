/*
 * Describes one group of media items with a name, a description and UI flags for selection,
 * expansion, locking and select mode. All state sits in public fields, and the accessors read and
 * write those fields directly with no checks.
 */
package app.data;

import java.util.ArrayList;

  public class MediaGroup {
	/**
	 * Stays null until setItems is called; getItems hands back this same list object, so edits
	 * made through it change the group.
	 */
	public ArrayList<MediaItem> items;
	public String name, description;
	/**
	 * expanded and locked are set to false explicitly; selected gets Java's default of false as
	 * well.
	 */
	public boolean selected, expanded = false, locked = false;
	/** The day is in picture selection mode (its select-all label shows instead of the backup button). */
	public boolean selectMode;
	public boolean isSelectMode() {
		return selectMode;
	}
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	public String getName() {
		return name;
	}

	public ArrayList<MediaItem> getItems() {
		return items;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setItems(ArrayList<MediaItem> items) {
		this.items = items;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
