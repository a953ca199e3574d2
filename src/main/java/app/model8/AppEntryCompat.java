package app.model8;

import app.model6.MediaItem;

/**
 * Adds no members to MediaItem; it exists as a separate type.
 */
public class AppEntryCompat extends MediaItem{



	public  AppEntryCompat() {

	}

}
