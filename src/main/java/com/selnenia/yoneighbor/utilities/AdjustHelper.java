/*
 * Sends analytics events to the Adjust SDK, identified by the token constants declared here.
 */
package com.selnenia.yoneighbor.utilities;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class AdjustHelper {
    public static final String SIGN_UP = "SIGN_UP_EVENT_TOKEN";
    public static final String ACCEPT = "ACCEPT_EVENT_TOKEN";
    public static final String REPORT = "REPORT_EVENT_TOKEN";
    public static final String SEARCH = "SEARCH_EVENT_TOKEN";
    public static final String UPLOAD = "UPLOAD_EVENT_TOKEN";
    public static final String RENT = "RENT_EVENT_TOKEN";

    /**
     * Wraps the given token in an AdjustEvent and hands it to Adjust.trackEvent with no extra
     * parameters.
     */
    public static void trackEvent(String event) {
        AdjustEvent adjustEvent = new AdjustEvent(event);
        Adjust.trackEvent(adjustEvent);
    }
}
