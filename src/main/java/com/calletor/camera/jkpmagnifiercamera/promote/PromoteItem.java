/*
 * A plain mutable holder filled through its setters. Nothing is checked, so an unset title or
 * package stays null and the icon id stays 0. PromoteAdapter reads the icon and title for each
 * child row.
 */
package com.calletor.camera.jkpmagnifiercamera.promote;

/**
 * One app in the my-apps list: its title, its icon and the package its store page is opened for.
 */
public class PromoteItem {
    private String title;
    private int iconResId;
    private String packageName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
