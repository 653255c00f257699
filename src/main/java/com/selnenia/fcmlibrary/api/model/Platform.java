package com.selnenia.fcmlibrary.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A device platform known to the push server; its id is what the register call sends as
 * "platformid" (APICallsUtils.ANDROID_PLATFORM_ID for this app).
 */
public class Platform {

    @SerializedName("PlatformID")
    private int platformID;
    @SerializedName("Name")
    private String name;

    public int getPlatformID() {
        return platformID;
    }

    public String getName() {
        return name;
    }
}
