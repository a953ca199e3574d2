/* Replacement for the swipe-menu list library (not served by Maven Central): the buttons behind one row. */
package swipemenu;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final int viewType;
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    /** The adapter's view type of the row the menu belongs to. */
    public int getViewType() {
        return viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
