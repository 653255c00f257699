package com.selnenia.yoneighbor.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One of the user's favourite items as listed by the server, with what its grid cell shows:
 * the first image, a status tag and an optional deposit badge.
 */
public class Favorites {
    private int itemId;
    private String name;
    private int itemStatus;
    @SerializedName("ImageList")
    private ArrayList<Image> images;
    @SerializedName("DepositAmount")
    private String depositAmount;
    @SerializedName("HasDeposit")
    private boolean hasDeposit;

    public int getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public int getItemStatus() {
        return itemStatus;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public String getDepositAmount() {
        return depositAmount;
    }

    public boolean isHasDeposit() {
        return hasDeposit;
    }
}
