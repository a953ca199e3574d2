/*
 * Extends app.model6.MediaItem with one extra string field, title3, and its accessors.
 */
package app.model9;

import app.model6.MediaItem;

public class TitledItem extends MediaItem {
	public String title3;
	public String getTitle3() {
		return title3;
	}
	public void setTitle3(String title3) {
		this.title3 = title3;
	}
}
