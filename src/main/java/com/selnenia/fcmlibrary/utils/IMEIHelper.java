/*
 * Returns a per-device identifier that stays the same across calls by caching the first value
 * found in a preferences file the caller names. getDeviceID looks in that cache first. Only when
 * nothing is cached does it call getUniqueDeviceID, which tries the telephony device ID and falls
 * back to Settings.Secure.ANDROID_ID, and then saves the result under PREF_KEY_DEVICE_ID.
 */
package com.selnenia.fcmlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class IMEIHelper {

    /**
     * Key under which the cached identifier is kept inside the caller-named file.
     */
    public static final String PREF_KEY_DEVICE_ID = "app_device_id";

    /**
     * Returns device unique ID.
     *
     * @param context a {@link Context} instance.
     * @return device ID-IMEI, or Secure.ANDROID_ID.
     */
    public static String getDeviceID(Context context, String pushSharedPrefsFileName) {
        // The file name is checked before the context, so with both null the message names the
        // file.
        if (null == pushSharedPrefsFileName) {
            throw new NullPointerException("Shared Preferences File Name Missing!");
        }
        if (null == context)
            throw new NullPointerException("Context cannot be null!");

        String uniqueID = getDeviceIDInPref(context, pushSharedPrefsFileName);
        // A null ANDROID_ID stored through putString removes the key, so such a device is looked
        // up again on every call.
        if (uniqueID == null) {
            uniqueID = getUniqueDeviceID(context);
            saveDeviceIDInPref(context, pushSharedPrefsFileName, uniqueID);
        }

        return uniqueID;
    }

    /**
     * This method checks the IMEI first, it the IMEI is unavailable, it gets
     * the Android ID instead, which is a good replacement for IMEI.
     */
    public static String getUniqueDeviceID(Context context) {
        String uniqueID = "";
        // The catch covers any exception from the telephony lookup, for example a
        // SecurityException when phone-state permission is missing, and falls back to ANDROID_ID.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            uniqueID = telephonyManager.getDeviceId();
            if (TextUtils.isEmpty(uniqueID)) {
                uniqueID = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            uniqueID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        return uniqueID;
    }

    public static void saveDeviceIDInPref(Context context, String pushSharedPrefsFileName, String deviceID) {
        SharedPreferences.Editor editor = context.getSharedPreferences(pushSharedPrefsFileName,
                Context.MODE_PRIVATE).edit();
        editor.putString(PREF_KEY_DEVICE_ID, deviceID);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later getDeviceIDInPref in this process already sees the value.
        editor.apply();
    }

    public static String getDeviceIDInPref(Context context, String pushSharedPrefsFileName) {
        SharedPreferences pref = context.getSharedPreferences(pushSharedPrefsFileName,
                Context.MODE_PRIVATE);
        String deviceID = pref.getString(PREF_KEY_DEVICE_ID, null);
        return deviceID;
    }
}
