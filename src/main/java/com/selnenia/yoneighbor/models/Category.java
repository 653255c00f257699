package com.selnenia.yoneighbor.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A top-level category from GetCategories with its subcategories. categoryType 1 is an item to
 * rent and 2 a service to hire.
 */
public class Category {
    @SerializedName("categoryId")
    private int categoryId;
    @SerializedName("categoryName")
    private String categoryName;
    @SerializedName("categoryType")
    private int categoryType;
    @SerializedName("subCategory")
    private ArrayList<Subcategory> subCategory;

    public String getCategoryName() {
        return categoryName;
    }

    public int getCategoryType() {
        return categoryType;
    }

    /**
     * Never null, so callers can loop over it and hand it to list adapters directly.
     */
    public ArrayList<Subcategory> getSubCategory() {
        if (subCategory == null) {
            subCategory = new ArrayList<>();
        }
        return subCategory;
    }
}
