/*
 * Holds four notification preference switches plus a token and can flatten them into an Android
 * Parcel. Each boolean is written as one byte, 1 for true and 0 for false, followed by the token
 * string. The Parcel constructor reads the bytes back in the same order, treating any non-zero
 * byte as true.
 */
package com.selnenia.yoneighbor.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Notification implements Parcelable {
    private boolean adminApprovesItem;
    private boolean bulkNotifications;
    private boolean commentedOnListing;
    private boolean someoneSentAMessage;
    private String token;

    public Notification(boolean adminApprovesItem, boolean bulkNotifications, boolean commentedOnListing, boolean someoneSentAMessage, String token) {
        this.adminApprovesItem = adminApprovesItem;
        this.bulkNotifications = bulkNotifications;
        this.commentedOnListing = commentedOnListing;
        this.someoneSentAMessage = someoneSentAMessage;
        this.token = token;
    }

    public boolean isAdminApprovesItem() {
        return adminApprovesItem;
    }

    public void setAdminApprovesItem(boolean adminApprovesItem) {
        this.adminApprovesItem = adminApprovesItem;
    }

    public boolean isBulkNotifications() {
        return bulkNotifications;
    }

    public void setBulkNotifications(boolean bulkNotifications) {
        this.bulkNotifications = bulkNotifications;
    }

    public boolean isCommentedOnListing() {
        return commentedOnListing;
    }

    public void setCommentedOnListing(boolean commentedOnListing) {
        this.commentedOnListing = commentedOnListing;
    }

    public boolean isSomeoneSentAMessage() {
        return someoneSentAMessage;
    }

    public void setSomeoneSentAMessage(boolean someoneSentAMessage) {
        this.someoneSentAMessage = someoneSentAMessage;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag becomes one byte; the four bytes and the token must stay in this order to
        // match Notification(Parcel).
        dest.writeByte(this.adminApprovesItem ? (byte) 1 : (byte) 0);
        dest.writeByte(this.bulkNotifications ? (byte) 1 : (byte) 0);
        dest.writeByte(this.commentedOnListing ? (byte) 1 : (byte) 0);
        dest.writeByte(this.someoneSentAMessage ? (byte) 1 : (byte) 0);
        dest.writeString(this.token);
    }

    /**
     * Reading "!= 0" turns any non-zero byte into true. Example: bytes 1, 0, 0, 1 and then a token
     * give adminApprovesItem and someoneSentAMessage true and the other two flags false.
     */
    protected Notification(Parcel in) {
        this.adminApprovesItem = in.readByte() != 0;
        this.bulkNotifications = in.readByte() != 0;
        this.commentedOnListing = in.readByte() != 0;
        this.someoneSentAMessage = in.readByte() != 0;
        this.token = in.readString();
    }

    /**
     * Android finds this field by its exact name to rebuild Notification objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    @Override
    public String toString() {
        return "Notification{" +
                "adminApprovesItem=" + adminApprovesItem +
                ", bulkNotifications=" + bulkNotifications +
                ", commentedOnListing=" + commentedOnListing +
                ", someoneSentAMessage=" + someoneSentAMessage +
                ", token='" + token + '\'' +
                '}';
    }
}
