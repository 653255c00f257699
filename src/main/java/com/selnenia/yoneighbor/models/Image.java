package com.selnenia.yoneighbor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One picture of an item. The server sends id and imageUrl. imageKey is set only on the client,
 * when an edited item marks a picture as "old", "deleteImage", "image_N" or a server image id to
 * replace; imageURL then holds the local file path to upload.
 */
public class Image implements Parcelable {
    @SerializedName("id")
    private String id;
    @SerializedName("imageUrl")
    private String imageURL;
    @SerializedName("imageKey")
    private String imageKey;

    public Image(String id, String imageURL, String imageKey) {
        this.id = id;
        this.imageURL = imageURL;
        this.imageKey = imageKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Image(Parcel) reads back in this order.
        dest.writeString(this.id);
        dest.writeString(this.imageURL);
        dest.writeString(this.imageKey);
    }

    protected Image(Parcel in) {
        this.id = in.readString();
        this.imageURL = in.readString();
        this.imageKey = in.readString();
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
