package com.selnenia.yoneighbor.models;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to the app version check: 0 must update, 1 up to date, 2 update available,
 * 3 closed.
 */
public class CheckVersion {
    @SerializedName("status")
    private int status;

    public int getStatus() {
        return status;
    }
}
