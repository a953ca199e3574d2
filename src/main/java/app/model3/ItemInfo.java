/*
 * Mutable record of a named item with a url and a path, plus two independent flags, selected and
 * checked. The fields are public, so the accessors are optional and nothing keeps the flags in
 * step.
 */
package app.model3;

public class ItemInfo {
    /**
     * Both flags start false. The strings start null until a setter or a direct write fills them.
     */
    public boolean selected = false;
    public boolean checked = false;
    public String name;
    public String url;
    public String path;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
