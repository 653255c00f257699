package com.selnenia.fcmlibrary.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The push server's reply envelope: "Response" (1 on success), "Msg" (the server's text) and
 * "Data", the payload typed by the caller's TypeToken.
 */
public class ApiResponse<T> {

    @SerializedName("Response")
    private int response;
    @SerializedName("Msg")
    private String message;
    @SerializedName("Data")
    private T data;

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
