/*
 * Holds what one entry needs for display: an icon, a label, a package name, and a version name and
 * number. All are public and also reachable through getters and setters.
 */
package app.model5;

import android.graphics.drawable.Drawable;

/**
 * 通用显示项，带有名称、包名、版本名、版本号和图标
 */
public class DisplayItem
{
    /**
     * Until a setter runs, the icon is null, the three strings are empty and the version number is
     * 0.
     */
    public Drawable icon = null;
    public String label = "";
    public String packageName = "";
    public String versionName = "";
    public int versionCode = 0;

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
