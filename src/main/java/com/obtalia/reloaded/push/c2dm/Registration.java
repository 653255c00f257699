package com.obtalia.reloaded.push.c2dm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This device's registration with the push server: the registration id ("rid") the server gave
 * for its GCM token. GCMIntentService stores it once the push server accepts the device.
 */
public class Registration {

    private static final String PREFERENCES = "com.obtalia.reloaded.push";
    private static final String REGISTRATION_ID = "rid";

    private final String registrationID;

    private Registration(String registrationID) {
        this.registrationID = registrationID;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    /**
     * Reads the push server's register reply, {"response": n, "data": rid}. A negative response
     * is a refusal whose message is in "data".
     */
    public static Registration parse(String json) throws JSONException, PushException {
        JSONObject obj = new JSONObject(json);
        if (obj.getInt("response") < 0) {
            throw new PushException(obj.getString("data"));
        }
        String rid = obj.getString("data");
        if (TextUtils.isEmpty(rid)) {
            throw new PushException("No registration id in the server response");
        }
        return new Registration(rid);
    }

    /**
     * The stored registration; throws when this device has not been registered.
     */
    public static Registration getStored(Context context) throws PushException {
        String rid = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, null);
        if (TextUtils.isEmpty(rid)) {
            throw new PushException("Not registered with the push server");
        }
        return new Registration(rid);
    }

    public void store(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(REGISTRATION_ID, registrationID);
        editor.commit();
    }
}
