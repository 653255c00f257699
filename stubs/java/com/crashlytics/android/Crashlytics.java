package com.crashlytics.android;

/**
 * Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which can't be had here:
 * it is served only from Fabric's own repository and reports crashes to an online service. This
 * kit does nothing; crashes stay in the log.
 */
public class Crashlytics {
}
