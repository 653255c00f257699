package com.obtalia.reloaded.push.c2dm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's GCM push service. enable() asks Google Cloud Messaging for a registration
 * token for getSenderID(). GCM answers with a REGISTRATION broadcast and delivers each push as a
 * RECEIVE broadcast; GCMBroadcastReceiver hands both to this service (the app's subclass, declared
 * in the manifest with those actions), which works through them one at a time off the main thread:
 * a token is registered with the push server (PushServerRegistrar, as getAppID()) and the returned
 * Registration stored; a push goes to onMessage with its data as extras.
 */
public abstract class GCMIntentService extends IntentService {

    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String GCM_PACKAGE = "com.google.android.gms";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_ERROR = "error";

    public GCMIntentService() {
        super("GCMIntentService");
    }

    public abstract String getSenderID();

    public abstract String getAppID();

    /**
     * Whether the push server is called over HTTPS.
     */
    public abstract boolean isHttps();

    /**
     * A push arrived; its data are the intent's extras.
     */
    protected abstract void onMessage(Context context, Intent intent);

    /**
     * Registration failed, on GCM's side or the push server's.
     */
    public abstract void onError(Context context, Exception e);

    /**
     * Starts registration. Uses only the given context, so it may be called on an instance made
     * with new (not started by the system). Where GCM is not installed, onError is told.
     */
    public void enable(Context context) {
        Intent register = new Intent(ACTION_REGISTER);
        register.setPackage(GCM_PACKAGE);
        register.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        register.putExtra("sender", getSenderID());
        ComponentName gcm = context.startService(register);
        if (gcm == null) {
            onError(context, new PushException("Google Cloud Messaging is not available"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra(EXTRA_ERROR);
            String token = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            if (error != null) {
                onError(this, new PushException(error));
            } else if (token != null) {
                try {
                    PushServerRegistrar.register(this, token, getAppID(), isHttps()).store(this);
                } catch (PushException e) {
                    onError(this, e);
                }
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }
}
