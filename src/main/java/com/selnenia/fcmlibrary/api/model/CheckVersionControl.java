/*
 * Holds a status id and a return message that Gson fills from JSON through the SerializedName
 * keys, and lets the object travel between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must keep the same field order: status id first, then message.
 */
package com.selnenia.fcmlibrary.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CheckVersionControl implements Parcelable {

    @SerializedName("StatusId")
    private int StatusId;
    @SerializedName("ReturnMessage")
    private String returnMessage;

    public int getStatusId() {
        return StatusId;
    }

    public void setStatusId(int statusId) {
        StatusId = statusId;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written first as an int and read back first by the Parcel constructor, so moving either
        // write breaks every read that follows it.
        dest.writeInt(this.StatusId);
        dest.writeString(this.returnMessage);
    }

    public CheckVersionControl() {
    }

    /**
     * Reached through CREATOR when Android rebuilds the object from a Parcel; a null message comes
     * back as null because writeString and readString both carry null.
     */
    protected CheckVersionControl(Parcel in) {
        this.StatusId = in.readInt();
        this.returnMessage = in.readString();
    }

    public static final Parcelable.Creator<CheckVersionControl> CREATOR = new Parcelable.Creator<CheckVersionControl>() {
        @Override
        public CheckVersionControl createFromParcel(Parcel source) {
            return new CheckVersionControl(source);
        }

        @Override
        public CheckVersionControl[] newArray(int size) {
            return new CheckVersionControl[size];
        }
    };
}
