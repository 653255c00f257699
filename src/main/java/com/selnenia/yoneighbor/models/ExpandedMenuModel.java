package com.selnenia.yoneighbor.models;

/**
 * One group row of the navigation drawer's expandable menu: its title and icon.
 */
public class ExpandedMenuModel {

    private String iconName = "";
    private int iconImg = -1;

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public int getIconImg() {
        return iconImg;
    }

    public void setIconImg(int iconImg) {
        this.iconImg = iconImg;
    }
}
