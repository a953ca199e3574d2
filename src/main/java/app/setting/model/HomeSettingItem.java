package app.setting.model;

/**
 * One home-grid item in the home display setting: its icon, title, key (saved in the shown-items
 * list) and whether it is shown.
 */
public class HomeSettingItem {

    public int icon;
    public String title;
    public String key;
    public boolean checked;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
