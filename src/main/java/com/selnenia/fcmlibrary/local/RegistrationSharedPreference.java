/*
 * Persists one push registration, its GUID and its settings list as JSON, plus an app package
 * name, in the private "com.selnenia.fcm" preferences. store writes a Registration, getStored
 * rebuilds one from the same keys, and isStored tells whether a GUID key exists. clearRegistration
 * removes only the two registration keys, while clearAll empties the whole file. Because the file
 * name is shared, clearAll also drops the list kept by PushMessagePreferences.
 */
package com.selnenia.fcmlibrary.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnenia.fcmlibrary.api.model.Registration;
import com.selnenia.fcmlibrary.api.model.RegistrationSetting;
import com.selnenia.fcmlibrary.exception.PushException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Uses the same "com.selnenia.fcm" file as PushMessagePreferences, so clearAll also wipes stored
 * push messages and the app package name.
 */
public class RegistrationSharedPreference {

    private static final String REGISTRATION_ID = "RegistrationID";
    private static final String REGISTRATION_SETTINGS = "RegistrationSettings";

    /**
     * Same string as PREFERENCES; here it serves only as the fallback value for getAppPackageName.
     */
    private static final String PACKAGE_NAME = "com.selnenia.fcm";
    private static final String APP_PACKAGE_NAME = "appPackageName";

    private static final String PREFERENCES = "com.selnenia.fcm";

    /**
     * True from the first store with a non-null GUID until clearRegistration or clearAll removes
     * the key.
     */
    public static boolean isStored(Context mContext) {
        SharedPreferences prefUtils = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);

        return prefUtils.contains(RegistrationSharedPreference.REGISTRATION_ID);
    }

    /**
     * Never returns a null GUID: a missing key becomes "", which callers such as
     * ApplicationContext compare against. Settings are read only when a GUID exists.
     */
    public static Registration getStored(Context mContext) throws PushException {
        Registration result = new Registration();

        SharedPreferences prefUtils = mContext.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE);
        result.setRegistrationGuid(prefUtils.getString(
                RegistrationSharedPreference.REGISTRATION_ID, null));

        // Default to an empty registration GUID if none is stored
        if (result.getRegistrationGuid() == null) {
            result.setRegistrationGuid("");
        } else {

            String settingsJSONList = prefUtils.getString(
                    RegistrationSharedPreference.REGISTRATION_SETTINGS, null);

            // Without a stored settings key the Registration's settings list is left unset.
            if (settingsJSONList != null) {

                Type list_type = new TypeToken<ArrayList<RegistrationSetting>>() {
                }.getType();
                ArrayList<RegistrationSetting> settingsList = new Gson()
                        .fromJson(settingsJSONList, list_type);

                result.setRegistrationSettingsList(settingsList);
            }
        }

        return result;
    }

    /**
     * Writes the GUID and, when present, the settings in one commit, so both land together.
     */
    public static void store(Context mContext, Registration registration)
            throws PushException {

        SharedPreferences.Editor prefUtils = mContext.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE).edit();

        // Passing a null GUID to putString removes the key, as SharedPreferences.Editor treats
        // null like remove.
        prefUtils.putString(REGISTRATION_ID, registration.getRegistrationGuid());

        // A null or empty settings list writes nothing, so settings from an earlier store stay in
        // place.
        if (registration.getRegistrationSettingsList() != null
                && registration.getRegistrationSettingsList().size() != 0) {
            prefUtils.putString(
                    RegistrationSharedPreference.REGISTRATION_SETTINGS,
                    new Gson().toJson(registration.getRegistrationSettingsList()));
        }

        prefUtils.commit();
    }

    /**
     * Both null puts act as removes, so isStored returns false and getStored yields "" afterwards.
     */
    public static void clearRegistration(Context mContext) {
        SharedPreferences.Editor prefUtils = mContext.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE).edit();
        prefUtils.putString(RegistrationSharedPreference.REGISTRATION_ID, null);
        prefUtils.putString(
                RegistrationSharedPreference.REGISTRATION_SETTINGS, null);
        prefUtils.commit();
    }

    public static void clearAll(Context context) {

        SharedPreferences.Editor prefUtils = context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE).edit();
        // Removes every key in the file, including the app package name and the stored push
        // messages.
        prefUtils.clear();
        prefUtils.commit();

    }

    public static String getAppPackageName(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        // Falls back to "com.selnenia.fcm" until setAppPackageName has been called.
        return pref.getString(RegistrationSharedPreference.APP_PACKAGE_NAME,
                PACKAGE_NAME);
    }

    /**
     * Stored with commit, so the value is on disk before the method returns.
     */
    public static void setAppPackageName(Context mContext, String PackageName) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        pref.edit()
                .putString(RegistrationSharedPreference.APP_PACKAGE_NAME,
                        PackageName).commit();
    }
}
