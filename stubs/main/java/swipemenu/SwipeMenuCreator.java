/* Replacement for the swipe-menu list library (not served by Maven Central): builds the menu of one row. */
package swipemenu;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
