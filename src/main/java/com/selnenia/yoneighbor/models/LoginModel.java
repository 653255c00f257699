package com.selnenia.yoneighbor.models;

import com.google.gson.annotations.SerializedName;

/**
 * The session the server gives on sign in or refresh: the user's id, name, image, token and
 * whether the mobile number is verified.
 */
public class LoginModel {
    @SerializedName("userId")
    private String userId;
    @SerializedName("username")
    private String username;
    @SerializedName("imageUrl")
    private String imageUrl;
    @SerializedName("userToken")
    private String userToken;
    @SerializedName("isVerified")
    private boolean isVerified;
    @SerializedName("mobileNumber")
    private String mobileNumber;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUserToken() {
        return userToken;
    }

    public boolean getIsVerified() {
        return isVerified;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
