/*
 * Generic callback: Success receives the typed result, and failure receives a message string.
 */
package com.selnenia.fcmlibrary.api.listener;

public interface ResponseListener<T> {
    void Success(T response);

    void failure(String message);

}
