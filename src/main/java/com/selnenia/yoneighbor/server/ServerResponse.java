package com.selnenia.yoneighbor.server;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every app server answer: Response is 1 on success, Msg a text for the user and
 * Data the payload.
 */
public class ServerResponse<T> {
    public static final int SUCCESS = 1;

    @SerializedName("Response")
    private int response;
    @SerializedName("Msg")
    private String message;
    @SerializedName("Data")
    private T data;

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
