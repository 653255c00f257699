/*
 * Holds one comment as read from the server and lets it travel between screens in a Parcel. Apart
 * from the text, which setCommentText can replace, the fields stay as they were read.
 */
package com.selnenia.yoneighbor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One comment with its star rating, as listed under an item ("ratingList"). The author may edit
 * or delete it by its commentId.
 */
public class ItemComment implements Parcelable {
    private int commentId;
    /**
     * The JSON key is userId; in code the field is spelled userID.
     */
    @SerializedName("userId")
    private String userID;
    private String userName;
    private String userImage;
    @SerializedName("comment")
    private String commentText;
    /**
     * Kept as a float, so a value such as 3.5 is not cut to an integer.
     */
    private float rating;
    /**
     * Epoch milliseconds of the last change.
     */
    private long date;

    public int getCommentId() {
        return commentId;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public float getRating() {
        return rating;
    }

    public long getDate() {
        return date;
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads the fields back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.commentId);
        dest.writeString(this.userID);
        dest.writeString(this.userName);
        dest.writeString(this.userImage);
        dest.writeString(this.commentText);
        dest.writeFloat(this.rating);
        dest.writeLong(this.date);
    }

    /**
     * Reads in the same order that writeToParcel writes. A mismatch would shift every later field
     * into the wrong one, for example putting the userName text into userID.
     */
    protected ItemComment(Parcel in) {
        this.commentId = in.readInt();
        this.userID = in.readString();
        this.userName = in.readString();
        this.userImage = in.readString();
        this.commentText = in.readString();
        this.rating = in.readFloat();
        this.date = in.readLong();
    }

    /**
     * Android finds this static field by name to rebuild comments from a Parcel, including
     * comments inside lists and arrays passed through a Bundle.
     */
    public static final Creator<ItemComment> CREATOR = new Creator<ItemComment>() {
        @Override
        public ItemComment createFromParcel(Parcel source) {
            return new ItemComment(source);
        }

        @Override
        public ItemComment[] newArray(int size) {
            return new ItemComment[size];
        }
    };
}
