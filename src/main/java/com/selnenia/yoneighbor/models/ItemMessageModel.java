/*
 * Carries a short summary of the item a message thread is about: an owner flag plus an id, a name
 * and a status held as text. An instance starts empty and is filled through setters. It flattens
 * into a parcel as one byte and three strings, which are read back in the same order.
 */
package com.selnenia.yoneighbor.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemMessageModel implements Parcelable {
    private boolean isOwner;
    /**
     * Unlike in Item, the id and status are strings here, so comparing them with Item's int values
     * needs a conversion.
     */
    private String itemId;
    private String itemName;
    private String itemStatus;


    public ItemMessageModel() {
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemStatus() {
        return itemStatus;
    }

    public void setItemStatus(String itemStatus) {
        this.itemStatus = itemStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: the owner byte first, then id, name
        // and status.
        dest.writeByte(this.isOwner ? (byte) 1 : (byte) 0);
        dest.writeString(this.itemId);
        dest.writeString(this.itemName);
        dest.writeString(this.itemStatus);
    }

    protected ItemMessageModel(Parcel in) {
        this.isOwner = in.readByte() != 0;
        this.itemId = in.readString();
        this.itemName = in.readString();
        this.itemStatus = in.readString();
    }

    public static final Creator<ItemMessageModel> CREATOR = new Creator<ItemMessageModel>() {
        @Override
        public ItemMessageModel createFromParcel(Parcel source) {
            return new ItemMessageModel(source);
        }

        @Override
        public ItemMessageModel[] newArray(int size) {
            return new ItemMessageModel[size];
        }
    };

    /**
     * Returns the same static CREATOR, for callers that reach it through a method.
     */
    public static Creator<ItemMessageModel> getCREATOR() {
        return CREATOR;
    }
}
