/*
 * Holds a label with visible and enabled flags. The fields are public and unchecked.
 */
package app.model3;

public class ToggleItem {


    public String label;
    /**
     * Both flags start false, so a new item is hidden and disabled until a setter changes it.
     */
    public boolean visible;
    public boolean enabled;

    public String getLabel() {
        return label;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
