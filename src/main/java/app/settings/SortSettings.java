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
}
