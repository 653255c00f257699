package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric (io.fabric.sdk.android), which can't be had here: it is served only from
 * Fabric's own repository and starts online reporting kits. with(...) starts nothing; nothing is
 * sent anywhere.
 */
public class Fabric {

    private static final Fabric singleton = new Fabric();

    public static Fabric with(Context context, Crashlytics... kits) {
        return singleton;
    }
}
