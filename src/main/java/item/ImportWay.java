package item;

/**
 * One row of an "import from" list: an icon and a title, both resource ids.
 */
public class ImportWay {

    public int iconResId;

    public int title;

    public int getIconResId() {
        return iconResId;
    }

    public void setIcon(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setIconRes(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setTitleRes(int title) {
        this.title = title;
    }

    public void setNameRes(int title) {
        this.title = title;
    }
}
