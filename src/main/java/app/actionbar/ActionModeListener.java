/*
 * Two argument-free callbacks, one for showing and one for hiding.
 */
package app.actionbar;

public interface ActionModeListener {
    void onShow();
    void onHide();
}
