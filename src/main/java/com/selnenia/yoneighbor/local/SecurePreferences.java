package com.selnenia.yoneighbor.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store for the session and settings, kept in private shared preferences.
 * A key that was never stored reads as an empty string.
 */
public class SecurePreferences {
    private static final String PREFERENCES_NAME = "secure_preferences";
    private static SecurePreferences instance;

    private final SharedPreferences preferences;

    private SecurePreferences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SecurePreferences getInstance(Context context) {
        // Callbacks may ask from a detached fragment (null context): the instance made before serves.
        if (instance == null || context != null && instance.preferences != context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)) {
            instance = new SecurePreferences(context);
        }
        return instance;
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public boolean containsKey(String key) {
        return preferences.contains(key);
    }
}
