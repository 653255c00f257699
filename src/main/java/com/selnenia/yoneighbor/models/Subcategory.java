package com.selnenia.yoneighbor.models;

import com.google.gson.annotations.SerializedName;

/**
 * A subcategory of a Category. hexColor is "#RRGGBB" (or empty) and is used as the row's
 * background. checked is kept only on the client, for the pick lists of the upload and edit
 * forms; the server never sends it.
 */
public class Subcategory {
    @SerializedName("subcategoryId")
    private int subcategoryID;
    @SerializedName("subcategoryName")
    private String subcategoryName;
    @SerializedName("subcategoryImage")
    private String subcategoryImage;
    @SerializedName("hexColor")
    private String hexColor;
    private transient boolean checked;

    public int getSubcategoryID() {
        return subcategoryID;
    }

    public String getSubcategoryName() {
        return subcategoryName;
    }

    public String getSubcategoryImage() {
        return subcategoryImage;
    }

    public String getHexColor() {
        return hexColor;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
