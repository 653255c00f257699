/*
 * Callback with one method per version-check outcome, each receiving a message, plus failure.
 */
package com.selnenia.fcmlibrary.api.listener;

public interface CheckVersionListener{
    void optionalUpdate(String message);

    void forceUpdate(String message);

    void denyAccess(String message);

    void allowAccess(String message);

    void failure(String message);
}
