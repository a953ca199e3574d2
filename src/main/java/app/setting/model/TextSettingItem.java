package app.setting.model;

/**
 * A row with a value at its right end.
 */
public class TextSettingItem extends MenuEntry {

    public String subTitle;

    public String getSubTitle() {
        return subTitle;
    }

    public void setValue(String value) {
        this.subTitle = value;
    }
}
