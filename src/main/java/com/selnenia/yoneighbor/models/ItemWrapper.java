/*
 * Holds one page of Items together with the page count, read from the JSON keys "Items" and
 * "NumberOfPages". It passes through a parcel as a typed list of Items followed by the count, and
 * each Item is flattened by its own writeToParcel.
 */
package com.selnenia.yoneighbor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ItemWrapper implements Parcelable {
    @SerializedName("Items")
    private ArrayList<Item> items;
    @SerializedName("NumberOfPages")
    private int numberOfPages;


    /**
     * Stores the given list itself, not a copy.
     */
    public ItemWrapper(ArrayList<Item> items, int numberOfPages) {
        this.items = items;
        this.numberOfPages = numberOfPages;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list goes first and the int second, matching the read order in the Parcel
        // constructor; a null list comes back as null.
        dest.writeTypedList(this.items);
        dest.writeInt(this.numberOfPages);
    }

    protected ItemWrapper(Parcel in) {
        // Item.CREATOR rebuilds each element of the list.
        this.items = in.createTypedArrayList(Item.CREATOR);
        this.numberOfPages = in.readInt();
    }

    public static final Creator<ItemWrapper> CREATOR = new Creator<ItemWrapper>() {
        @Override
        public ItemWrapper createFromParcel(Parcel source) {
            return new ItemWrapper(source);
        }

        @Override
        public ItemWrapper[] newArray(int size) {
            return new ItemWrapper[size];
        }
    };

    @Override
    public String toString() {
        // Prints every Item through Item.toString, so the output for a full page can be long.
        return "ItemWrapper{" +
                "items=" + items +
                ", numberOfPages=" + numberOfPages +
                '}';
    }
}
