package com.selnenia.fcmlibrary.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * One piece of user info for PushProxy.setUserInfo. Gson writes the list of them into the
 * "UserInfo" field, so these names are the keys the push server reads.
 */
public class KeyValuePair {

    @SerializedName("Key")
    private String key;
    @SerializedName("Value")
    private String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
