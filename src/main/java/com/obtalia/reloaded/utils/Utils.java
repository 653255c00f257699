package com.obtalia.reloaded.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Small device helpers.
 */
public class Utils {

    /**
     * Whether an app with the given package name is installed on the device.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
