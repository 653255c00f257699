package com.selnenia.fcmlibrary.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * A device platform known to the push server; only its name is read (its "PlatformID" is what
 * the register call sends as "platformid", APICallsUtils.ANDROID_PLATFORM_ID for this app).
 */
public class Platform {

    @SerializedName("Name")
    private String name;

    public String getName() {
        return name;
    }
}
