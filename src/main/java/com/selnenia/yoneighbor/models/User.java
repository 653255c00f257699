/*
 * Carries a user profile read from JSON by Gson, including location, contact details, rating data
 * and the user's listed items, and can flatten it into an Android Parcel. writeToParcel and
 * User(Parcel) share one fixed sequence that starts with the item list. That list is nested
 * through OwnerItem's own Parcel format, so any change to OwnerItem's layout also changes this
 * one. Under Gson's default naming, fields without SerializedName match JSON keys equal to their
 * own names.
 */
package com.selnenia.yoneighbor.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User implements Parcelable {
    private boolean hasBeenReported;
    private boolean hasNotifications;

    /**
     * Gson fills this from the "Items" JSON key. After a round trip through a Parcel the list is
     * an ArrayList, since createTypedArrayList builds one, or null if null was written.
     */
    @SerializedName("Items")
    private List<OwnerItem> userItems;
    @SerializedName("address")
    private String userAddress;

    @SerializedName("imageUrl")
    private String userImageUrl;
    /**
     * Coordinates are kept as strings exactly as received; nothing here parses them.
     */
    private String latitude;
    private String longitude;

    @SerializedName("mobileNumber")
    private String userMobileNumber;
    private String placeID;

    @SerializedName("userId")
    private String userID;
    /**
     * userToken and token are separate fields at separate Parcel positions, so swapping their
     * order on only one side would exchange their values.
     */
    private String userToken;
    private String username;
    private String token;

    @SerializedName("canRateUser")
    private boolean canRateUser;
    @SerializedName("countUserRating")
    private int countUserRating;
    @SerializedName("userRating")
    private float userRating;

    @SerializedName("isVerified")
    private boolean isVerified;



    /**
     * Several parameters are named differently from the fields they fill: isReported, fullAddress,
     * mobileNumber and hasNotification go to hasBeenReported, userAddress, userMobileNumber and
     * hasNotifications. The items list is stored by reference, not copied.
     */
    public User(boolean isReported, String latitude, String longitude, String placeID, String token, String fullAddress,
                String userID, String userImageUrl, List<OwnerItem> userItems, String mobileNumber, String username,
                String userToken, boolean hasNotification, boolean canRateUser, int countUserRating, float userRating,
                boolean isVerified) {

        this.hasBeenReported = isReported;
        this.latitude = latitude;
        this.longitude = longitude;
        this.placeID = placeID;
        this.token = token;
        this.userAddress = fullAddress;
        this.userID = userID;
        this.userImageUrl = userImageUrl;
        this.userItems = userItems;
        this.userMobileNumber = mobileNumber;
        this.username = username;
        this.userToken = userToken;
        this.hasNotifications = hasNotification;

        this.canRateUser = canRateUser;
        this.countUserRating = countUserRating;
        this.userRating = userRating;
        this.isVerified = isVerified;
    }

    public boolean isHasBeenReported() {
        return hasBeenReported;
    }

    public void setHasBeenReported(boolean hasBeenReported) {
        this.hasBeenReported = hasBeenReported;
    }

    public boolean isHasNotifications() {
        return hasNotifications;
    }

    public void setHasNotifications(boolean hasNotifications) {
        this.hasNotifications = hasNotifications;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPlaceID() {
        return placeID;
    }

    public void setPlaceID(String placeID) {
        this.placeID = placeID;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    /**
     * Returns the stored list itself, so callers that change it change this user's items too.
     */
    public List<OwnerItem> getUserItems() {
        return userItems;
    }

    public void setUserItems(List<OwnerItem> userItems) {
        this.userItems = userItems;
    }

    public String getUserMobileNumber() {
        return userMobileNumber;
    }

    public void setUserMobileNumber(String userMobileNumber) {
        this.userMobileNumber = userMobileNumber;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public boolean isCanRateUser() {
        return canRateUser;
    }

    public void setCanRateUser(boolean canRateUser) {
        this.canRateUser = canRateUser;
    }

    public int getCountUserRating() {
        return countUserRating;
    }

    public void setCountUserRating(int countUserRating) {
        this.countUserRating = countUserRating;
    }

    public float getUserRating() {
        return userRating;
    }

    public void setUserRating(float userRating) {
        this.userRating = userRating;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the Parcel contract: items, address, reported flag, image URL, latitude,
     * longitude, mobile number, place ID, user ID, user token, username, token, notifications
     * flag, can-rate flag, rating count, rating, verified flag. Each boolean takes one byte, 1 or
     * 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.userItems);
        dest.writeString(this.userAddress);
        dest.writeByte(this.hasBeenReported ? (byte) 1 : (byte) 0);
        dest.writeString(this.userImageUrl);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeString(this.userMobileNumber);
        dest.writeString(this.placeID);
        dest.writeString(this.userID);
        dest.writeString(this.userToken);
        dest.writeString(this.username);
        dest.writeString(this.token);
        dest.writeByte(this.hasNotifications ? (byte) 1 : (byte) 0);
        dest.writeByte(this.canRateUser ? (byte) 1 : (byte) 0);
        dest.writeInt(this.countUserRating);
        dest.writeFloat(this.userRating);
        dest.writeByte(this.isVerified ? (byte) 1 : (byte) 0);

    }

    /**
     * Mirrors writeToParcel step for step, and a non-zero byte reads as true. Example: a user with
     * one item parcels that item first, so here createTypedArrayList reads the count 1 and calls
     * OwnerItem.CREATOR once before the address string is read.
     */
    protected User(Parcel in) {
        this.userItems = in.createTypedArrayList(OwnerItem.CREATOR);
        this.userAddress = in.readString();
        this.hasBeenReported = in.readByte() != 0;
        this.userImageUrl = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.userMobileNumber = in.readString();
        this.placeID = in.readString();
        this.userID = in.readString();
        this.userToken = in.readString();
        this.username = in.readString();
        this.token = in.readString();
        this.hasNotifications = in.readByte() != 0;
        this.canRateUser = in.readByte() != 0;
        this.countUserRating = in.readInt();
        this.userRating = in.readFloat();
        this.isVerified = in.readByte() != 0;

    }

    /**
     * Android finds this field by its exact name to rebuild User objects and arrays from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Covers the fields up to token only; hasNotifications, canRateUser, countUserRating,
     * userRating and isVerified are left out of the text.
     */
    @Override
    public String toString() {
        return "User{" +
                "hasBeenReported=" + hasBeenReported +
                ", userItems=" + userItems +
                ", userAddress='" + userAddress + '\'' +
                ", userImageUrl='" + userImageUrl + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", userMobileNumber='" + userMobileNumber + '\'' +
                ", placeID='" + placeID + '\'' +
                ", userID='" + userID + '\'' +
                ", userToken='" + userToken + '\'' +
                ", username='" + username + '\'' +
                ", token='" + token + '\'' +
                '}';
    }


}
