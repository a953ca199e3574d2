package app.setting.model;

/**
 * One row of a settings list. The type picks the row layout in SettingsListAdapter (0 text,
 * 1 image, 2 plain, 3 text with arrow) and must match the subclass.
 */
public class MenuEntry {

    public int type;
    public int icon;
    public String title;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public void setIconRes(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
