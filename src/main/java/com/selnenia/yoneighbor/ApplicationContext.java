/*
 * Application class that initializes Adjust, Crashlytics and ActiveAndroid and then listens to
 * every activity's lifecycle. On each resume and pause it resets the launcher badge to zero,
 * re-runs the push check and forwards the event to Adjust; a resume also fetches location when
 * fine-location permission is held. The push check needs an FCM subscription, registers the FCM
 * token through PushProxy, and, once a registration GUID is stored, posts the push ID to the app
 * server, saving "pushRegistered" in SecurePreferences on success. The object is reachable
 * statically through getInstance.
 */
package com.selnenia.yoneighbor;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.selnenia.fcmlibrary.api.PushProxy;
import com.selnenia.fcmlibrary.exception.PushException;
import com.selnenia.fcmlibrary.fcm.FCMAdditionalMethods;
import com.selnenia.fcmlibrary.local.RegistrationSharedPreference;
import com.selnenia.fcmlibrary.utils.PushUtils;
import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.server.MyHttpClient;
import com.selnenia.yoneighbor.server.RequestDataProvider;
import com.selnenia.yoneighbor.server.RequestModel;
import com.selnenia.yoneighbor.server.ServerResponse;
import com.selnenia.yoneighbor.server.ServerResponseHandler;
import com.selnenia.yoneighbor.utilities.LocationUtilities;
import com.selnenia.yoneighbor.utilities.PermissionUtils;
import com.selnenia.yoneighbor.utilities.shortcutbadger.ShortcutBadgeException;
import com.selnenia.yoneighbor.utilities.shortcutbadger.ShortcutBadger;
import com.crashlytics.android.Crashlytics;
import com.google.gson.reflect.TypeToken;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Custom Application to provide a general context through the project. Extends
 * {@link Application} and implements
 * {@link Application.ActivityLifecycleCallbacks} interface to receive
 * information about the running activity and lifecycle callbacks.
 * <p/>
 */
public class ApplicationContext extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in the constructor, so it stays null until the system creates the Application.
     */
    private static ApplicationContext instance;
    /**
     * Never created here; null until setConversationList is called.
     */
    private HashMap<String, Boolean> conversationList;

    public HashMap<String, Boolean> getConversationList() {
        return conversationList;
    }

    public void setConversationList(HashMap<String, Boolean> conversationList) {
        this.conversationList = conversationList;
    }

    /**
     * Stores the instance created by the system so it can be reached
     * through {@link #getInstance()}.
     */
    public ApplicationContext() {
        instance = this;
    }

    /**
     * An instance getter to use a single instance of
     * {@link ApplicationContext} created at the very first beginning of
     * application start.
     */
    public static ApplicationContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        Adjust.onCreate(config);

        Fabric.with(this, new Crashlytics());

        // Runs before registerActivityLifecycleCallbacks, so every callback sees initialized SDKs
        // and database.
        ActiveAndroid.initialize(this);

        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Only checks the permission and never requests it, so without it no location is read.
     */
    private void checkLocationPermission(Activity activity) {
        if (PermissionUtils.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            getLocation();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        checkLocationPermission(activity);
        // Reset badge to zero
        try {
            // The badge reset has its own try, so a badger that throws does not skip push
            // registration; Adjust.onResume runs either way.
            ShortcutBadger.applyCountOrThrow(this, 0);
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }
        // PushException is caught here, so a missing FCM subscription or app ID never stops
        // Adjust.onResume.
        try {
            checkPushServices();
        } catch (PushException e) {
            e.printStackTrace();
        }
        Adjust.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Reset badge to zero
        try {
            ShortcutBadger.applyCountOrThrow(this, 0);
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }
        // Same handling as on resume, so the push check runs on every activity switch.
        try {
            checkPushServices();
        } catch (PushException e) {
            e.printStackTrace();
        }
        Adjust.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * getAppGUID can also throw PushException when the app ID resource is empty.
     */
    private void checkPushServices() throws  PushException {
        if (!FCMAdditionalMethods.isUserSubscribedToFCM()) {
            // If not registered with FCM throw exception
            throw new PushException(getString(R.string.error_not_registered_with_fcm));
        } else {
            String AppID = PushUtils.getAppGUID(this);

            // getStored returns "" when nothing is stored, so the equals check below never meets
            // null.
            String mRegistrationID =
                    RegistrationSharedPreference.getStored(this)
                            .getRegistrationGuid();

            // Runs before the GUID check, so the FCM token is sent through PushProxy even when no
            // registration is stored yet.
            PushProxy.register(this,
                    FCMAdditionalMethods.getFCMToken(),
                    AppID,
                    "1");

            // Only with a stored registration is the push ID also sent to the app's own server.
            if (!mRegistrationID.equals("")) {
                try {
                    registerPush();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void registerPush() throws UnsupportedEncodingException, JSONException {
        MyHttpClient myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(this);
        // This PushUtils is the app's utilities class, not the fcmlibrary one imported above.
        RequestModel requestModel = requestDataProvider.registerUserWithPushID(com.selnenia.yoneighbor.utilities.PushUtils.getPushId(this));
        Type listType = new TypeToken<ServerResponse<String>>() {
        }.getType();
        // The "pushRegistered" flag is never read here, so this post repeats on every resume and
        // pause; the empty failure handlers leave the flag untouched.
        myHttpClient.post(this, requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<String>(listType) {
            @Override
            public void onConnectivityError(String message) {

            }

            @Override
            public void onDataError(String message) {
            }

            @Override
            public void onServerFailure(String message) {
            }

            @Override
            public void onServerFailure(int statusCode, String errorCode, String message) {
                // Defers to ServerResponseHandler's own handling of coded server errors.
                super.onServerFailure(statusCode, errorCode, message);
            }

            @Override
            public void onServerSuccess(String data, String message) {
                SecurePreferences.getInstance(ApplicationContext.this).put("pushRegistered", "registered");
            }
        });
    }

    /**
     * A null location is ignored, so the last stored latitude and longitude stay in place.
     */
    private void getLocation() {
        LocationUtilities myLocation = new LocationUtilities();
        myLocation.getLocation(this, new LocationUtilities.LocationResult() {
            @Override
            public void onLocationReceived(Location location) {
                if (location != null) {
                    LocationUtilities.setLatitude(location.getLatitude());
                    LocationUtilities.setLongitude(location.getLongitude());
                    // Kept both in LocationUtilities statics and, as strings, in
                    // SecurePreferences.
                    SecurePreferences.getInstance(ApplicationContext.this).put("currentLatitude", String.valueOf(location.getLatitude()));
                    SecurePreferences.getInstance(ApplicationContext.this).put("currentLongitude", String.valueOf(location.getLongitude()));
                }
            }
        });
    }
}
