package menu;

/**
 * One row of an ActionSheet: an icon and a title.
 */
public class MenuItem2 {
    public int iconRes;
    public String title;

    public MenuItem2(int iconRes, String title) {
        this.iconRes = iconRes;
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return title;
    }
}
