package app.model5;

import android.graphics.drawable.Drawable;

/**
 * 通用显示项，带有标题、子标题、备注、数量和图标
 */
public class DisplayItem
{
    /**
     * Defaults are empty strings, null icon and zero, so the text getters return "" rather than
     * null until a setter stores null.
     */
    public Drawable icon = null;
    public String title = "";
    public String subtitle = "";
    public String note = "";
    public int count = 0;

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }

    public String getNote() {
        return note;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
