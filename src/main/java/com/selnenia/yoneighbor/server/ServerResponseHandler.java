/*
 * Each subclass picks a T and implements the four abstract callbacks. The loopj client calls the
 * onSuccess and onFailure overloads below, and each of them ends in exactly one of those
 * callbacks. Only a JSON object body is parsed, and its Response field alone separates success
 * from a failure the server reports.
 */
package com.selnenia.yoneighbor.server;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.obtalia.reloaded.networking.exceptions.DataException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Type;

import cz.msebera.android.httpclient.Header;

/**
 * Reads a server answer as a {@link ServerResponse} of the given type and reports it through one
 * of four callbacks: success, a failure the server reports, data that can't be read, or no answer.
 */
public abstract class ServerResponseHandler<T> extends JsonHttpResponseHandler {
    /**
     * Every failure overload reports this same text, whatever the HTTP status.
     */
    private static final String CONNECTIVITY_ERROR = "Please check your internet connection and try again";
    private static final String DATA_ERROR = "Unexpected answer from the server";

    private Type type;

    /**
     * The raw class gives no type argument for Data; pass a parameterized Type to read Data as a
     * particular T.
     */
    public ServerResponseHandler() {
        this(ServerResponse.class);
    }

    public ServerResponseHandler(Type type) {
        this.type = type;
    }

    public abstract void onServerSuccess(T data, String message);

    public abstract void onServerFailure(String message);

    public abstract void onDataError(String message);

    public abstract void onConnectivityError(String message);

    /**
     * Drops the code and data by default; override to use them. For example, Response 0 with a
     * message reaches onServerFailure(message) with the message unchanged.
     */
    public void onServerFailure(int code, T data, String message) {
        onServerFailure(message);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        ServerResponse<T> serverResponse;
        try {
            serverResponse = JsonProvider.getObject(response.toString(), type);
        } catch (DataException e) {
            onDataError(DATA_ERROR);
            return;
        }
        // A null parse result is treated like unreadable data.
        if (serverResponse == null) {
            onDataError(DATA_ERROR);
        } else if (serverResponse.getResponse() == ServerResponse.SUCCESS) {
            onServerSuccess(serverResponse.getData(), serverResponse.getMessage());
        } else {
            onServerFailure(serverResponse.getResponse(), serverResponse.getData(), serverResponse.getMessage());
        }
    }

    /**
     * A top-level array or non-JSON text is not an envelope, so both count as data errors.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        onDataError(DATA_ERROR);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        onDataError(DATA_ERROR);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        onConnectivityError(CONNECTIVITY_ERROR);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        onConnectivityError(CONNECTIVITY_ERROR);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onConnectivityError(CONNECTIVITY_ERROR);
    }
}
