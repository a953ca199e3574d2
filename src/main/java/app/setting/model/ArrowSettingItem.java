package app.setting.model;

/**
 * A row with a value and an arrow at its right end.
 */
public class ArrowSettingItem extends MenuEntry {

    public String subTitle;

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}
