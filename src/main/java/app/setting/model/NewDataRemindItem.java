package app.setting.model;

/**
 * One kind of new data to be reminded of: icon, title, description, key (saved in the reminder
 * list) and whether it is on.
 */
public class NewDataRemindItem {

    public int icon;
    public String title;
    public String subTitle;
    public String key;
    public boolean checked;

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

    public String getSubTitle() {
        return subTitle;
    }

    public void setDescription(String description) {
        this.subTitle = description;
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
