package com.selnenia.fcmlibrary.api.model;

import com.google.gson.annotations.SerializedName;

/**
 * The push server's reply envelope: "Msg" (the server's text) and "Data", the payload typed by
 * the caller's TypeToken. Its "Response" code (1 on success) is read by the caller from the JSON.
 */
public class ApiResponse<T> {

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
