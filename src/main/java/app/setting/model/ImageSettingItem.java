package app.setting.model;

/**
 * A row with an image at its right end (an arrow, a dot), shown or hidden.
 */
public class ImageSettingItem extends MenuEntry {

    public int rightIcon;
    public boolean rightVisible;

    public ImageSettingItem(int rightIcon, boolean rightVisible) {
        this.rightIcon = rightIcon;
        this.rightVisible = rightVisible;
    }

    public int getRightIcon() {
        return rightIcon;
    }

    public boolean isRightVisible() {
        return rightVisible;
    }

    /** Shows or hides the right-hand image (the version row's red dot). */
    public void setShowDot(boolean show) {
        this.rightVisible = show;
    }
}
