package app.setting.model;

/**
 * A row with only an icon and a title.
 */
public class NoneSettingItem extends MenuEntry {
}
