/*
 * Static entry points that send push-service requests through APICalls and keep local state in
 * step with their results. Registration responses are saved by RegistrationSharedPreference. Most
 * later calls read the app GUID from PushUtils and the stored registration GUID before sending, so
 * registration has to succeed first. Otherwise the PushException is caught and printed, and no
 * request goes out. Push statuses are queued in PushMessagePreferences and sent singly or as a
 * batch, and sent entries leave the queue only on success.
 */
package com.selnenia.fcmlibrary.api;

import android.content.Context;
import android.text.TextUtils;

import com.selnenia.fcmlibrary.R;
import com.selnenia.fcmlibrary.api.listener.CheckVersionListener;
import com.selnenia.fcmlibrary.api.listener.ResponseListener;
import com.selnenia.fcmlibrary.api.model.ApiResponse;
import com.selnenia.fcmlibrary.api.model.KeyValuePair;
import com.selnenia.fcmlibrary.api.model.Language;
import com.selnenia.fcmlibrary.api.model.Platform;
import com.selnenia.fcmlibrary.api.model.PushMessage;
import com.selnenia.fcmlibrary.api.model.Registration;
import com.selnenia.fcmlibrary.api.model.RegistrationSetting;
import com.selnenia.fcmlibrary.exception.PushException;
import com.selnenia.fcmlibrary.fcm.FCMAdditionalMethods;
import com.selnenia.fcmlibrary.local.PushMessagePreferences;
import com.selnenia.fcmlibrary.local.RegistrationSharedPreference;
import com.selnenia.fcmlibrary.utils.PushUtils;

import java.util.ArrayList;

public class PushProxy {

    /**
     * Registers through the synchronous APICalls path. On success the returned Registration is
     * stored; a store failure and a server failure both go unreported to the caller.
     */
    public static void registerPushSync(final Context mContext, String deviceToken, String appId) {
        APICalls.
                registerPushSync(mContext, deviceToken, appId, new ResponseListener<ApiResponse<Registration>>() {
                    @Override
                    public void Success(ApiResponse<Registration> response) {
                        if (mContext != null) {
                            try {
                                RegistrationSharedPreference.store(mContext, response.getData());
                            } catch (PushException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void failure(String message) {

                    }
                });
    }


    /**
     * Asynchronous registration with a language code and no caller callback; like
     * registerPushSync, it only stores the returned Registration and swallows every failure.
     */
    public static void register(final Context mContext, String deviceToken, String appId, String languageCode) {
        APICalls.
                registerPush(mContext, deviceToken, appId, languageCode, new ResponseListener<ApiResponse<Registration>>() {
                    @Override
                    public void Success(ApiResponse<Registration> response) {
                        if (mContext != null) {
                            try {
                                RegistrationSharedPreference.store(mContext, response.getData());
                            } catch (PushException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    @Override
                    public void failure(String message) {

                    }
                });
    }

    /**
     * Same registration as the four-argument overload, but respListener hears the outcome: the
     * response message on success, the failure text from APICalls, or the PushException message
     * when storing fails. With a null mContext, success reports nothing at all.
     */
    public static void register(final Context mContext, String deviceToken, String appId, String languageCode, final ResponseListener<String> respListener) {
        APICalls.
                registerPush(mContext, deviceToken, appId, languageCode, new ResponseListener<ApiResponse<Registration>>() {
                    @Override
                    public void Success(ApiResponse<Registration> response) {
                        if (mContext != null) {

                            try {
                                RegistrationSharedPreference.store(mContext, response.getData());
                                // respListener is told of success only after the store call
                                // returned without throwing.
                                if (respListener != null)
                                    respListener.Success(response.getMessage());
                            } catch (PushException e) {
                                e.printStackTrace();
                                if (respListener != null) {
                                    respListener.failure(e.getMessage());
                                }
                            }

                        }

                    }

                    @Override
                    public void failure(String message) {
                        if (respListener != null) {
                            respListener.failure(message);
                        }
                    }
                });
    }

    /**
     * Asks the server to drop this device's registration and clears the stored one once the
     * request succeeds; a failed request leaves the local registration in place.
     */
    public static void unRegister(final Context mContext) {
        try {
            String appId = PushUtils.getAppGUID(mContext);
            // With no stored registration this lookup throws, so no unregister request is sent and
            // the catch below only prints the trace.
            String regGuid = RegistrationSharedPreference.getStored(mContext).getRegistrationGuid();

            APICalls.
                    unRegisterPush(mContext, regGuid, appId, new ResponseListener<String>() {
                        @Override
                        public void Success(String response) {
                            if (mContext != null) {
                                RegistrationSharedPreference.clearRegistration(mContext);
                            }
                        }

                        @Override
                        public void failure(String message) {

                        }
                    });
        } catch (PushException e) {
            e.printStackTrace();
        }

    }

    /**
     * Listener variant of unRegister. On success the stored registration is cleared before the
     * response is passed on. A failing app GUID or registration lookup reaches respListener as a
     * failure carrying the exception message.
     */
    public static void unRegister(final Context mContext, final ResponseListener<String> respListener) {
        try {
            String appId = PushUtils.getAppGUID(mContext);
            String regGuid = RegistrationSharedPreference.getStored(mContext).getRegistrationGuid();

            APICalls.
                    unRegisterPush(mContext, regGuid, appId, new ResponseListener<String>() {
                        @Override
                        public void Success(String response) {
                            if (mContext != null) {
                                RegistrationSharedPreference.clearRegistration(mContext);
                            }
                            if (respListener != null) {
                                respListener.Success(response);
                            }
                        }

                        @Override
                        public void failure(String message) {
                            if (respListener != null) {
                                respListener.failure(message);
                            }
                        }
                    });
        } catch (PushException e) {
            e.printStackTrace();
            if (respListener != null) {
                respListener.failure(e.getMessage());
            }
        }

    }


    /**
     * Fetches the language list for this app; when getAppGUID throws, the exception is only
     * printed and responseListener gets no callback.
     */
    public static void getLanguages(final Context mContext, ResponseListener<ApiResponse<ArrayList<Language>>> responseListener) {
        try {
            String appId = PushUtils.getAppGUID(mContext);

            APICalls.
                    getLanguages(mContext, appId, responseListener);
        } catch (PushException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getLanguages, for the platform list.
     */
    public static void getPlatforms(final Context mContext, ResponseListener<ApiResponse<ArrayList<Platform>>> responseListener) {
        try {
            String appId = PushUtils.getAppGUID(mContext);

            APICalls.
                    getPlatforms(mContext, appId, responseListener);
        } catch (PushException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both the app GUID and the stored registration GUID; if either lookup throws, the
     * request is skipped and responseListener is never called.
     */
    public static void getRegistrationSettings(final Context mContext, String languageCode,
                                               ResponseListener<ApiResponse<ArrayList<RegistrationSetting>>> responseListener) {
        try {
            String appId = PushUtils.getAppGUID(mContext);
            String regGuid = RegistrationSharedPreference.getStored(mContext).getRegistrationGuid();

            APICalls.
                    getRegistrationSettings(mContext, languageCode, regGuid, appId, responseListener);
        } catch (PushException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one setting value for this app. respListener receives the response or the failure
     * text, but a failing getAppGUID is only printed and never reported.
     */
    public static void updateRegistrationSettings(final Context mContext, String settingValueId, String settingValue,
                                                  final ResponseListener<String> respListener) {
        try {
            String appId = PushUtils.getAppGUID(mContext);

            APICalls.setRegistrationSetting(mContext, appId, settingValueId, settingValue, new ResponseListener<String>() {
                @Override
                public void Success(String response) {

                    // respListener is called before the stored registration is read, so a
                    // PushException from that read cannot turn an already reported success into a
                    // failure.
                    if (respListener != null) {
                        respListener.Success(response);
                    }
                    try {
                        RegistrationSharedPreference.getStored(mContext).getRegistrationSettingsList();
                    } catch (PushException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(String message) {
                    if (respListener != null) {
                        respListener.failure(message);
                    }
                }
            });


        } catch (PushException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a single push status, but only while a registration is stored; a failed request leaves
     * the local queue untouched.
     */
    public static void sendPushStatus(final Context mContext, final PushMessage msgObj) {
        try {
            String appId = PushUtils.getAppGUID(mContext);
            // throws when no registration is stored
            RegistrationSharedPreference.getStored(mContext).getRegistrationGuid();

            APICalls.
                    setPushStatus(mContext, appId, msgObj, new ResponseListener<String>() {
                        @Override
                        public void Success(String response) {
                            // Success drops only this status from the stored queue; the other
                            // stored messages stay for a later send.
                            if (mContext != null) {
                                // The queue is read whole, cleared, then rebuilt from the kept
                                // entries. An entry is dropped only when both its status and its
                                // id match msgObj, with two null ids counting as equal. Example:
                                // queue [A RECEIVED, A CLICKED, B CLICKED] and msgObj A CLICKED
                                // give [A RECEIVED, B CLICKED].
                                ArrayList<PushMessage> queued = PushMessagePreferences.getPushMessages(mContext);
                                PushMessagePreferences.clearStoredMessages(mContext);
                                for (PushMessage m : queued)
                                    if (m.getStatus() != msgObj.getStatus() || !TextUtils.equals(m.getId(), msgObj.getId()))
                                        PushMessagePreferences.addPushMessage(mContext, m);
                            }
                        }

                        @Override
                        public void failure(String message) {

                        }
                    });
        } catch (PushException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends all queued messages at once. On success the sent messages leave the local queue;
     * messages queued while the request was in flight stay.
     */
    private static void sendPushStatusList(final Context mContext, final ArrayList<PushMessage> msgList) {
        try {
            String appId = PushUtils.getAppGUID(mContext);
            // throws when no registration is stored
            RegistrationSharedPreference.getStored(mContext).getRegistrationGuid();

            APICalls.
                    setPushStatusList(mContext, appId, msgList, new ResponseListener<String>() {
                        @Override
                        public void Success(String response) {
                            if (mContext != null) {
                                // msgList.size() is fixed when the request is made. With 3 entries
                                // sent and 2 queued during the request, removing the first 3
                                // leaves just those 2, provided new entries went to the end.
                                PushMessagePreferences.removeFirstMessages(mContext, msgList.size());
                            }
                        }

                        @Override
                        public void failure(String message) {

                        }
                    });
        } catch (PushException e) {
            e.printStackTrace();
        }
    }


    /**
     * Flushes the whole status queue as one asynchronous request when it holds anything; an empty
     * queue sends nothing.
     */
    public static void checkSendPushStatusList(final Context mContext) {

        ArrayList<PushMessage> msgList = PushMessagePreferences.getPushMessages(mContext);
        if (msgList.size() != 0) {
            sendPushStatusList(mContext, msgList);

        }
    }


    /**
     * Forwards the version check to APICalls with checkVLiseten; a failing getAppGUID is only
     * printed, so this method fires none of the listener's five callbacks.
     */
    public static void checkVersionControl(final Context mContext, String versionCode, String language, CheckVersionListener checkVLiseten) {
        try {

            String appId = PushUtils.getAppGUID(mContext);

            APICalls.checkVersionControl(mContext, appId, versionCode, language, checkVLiseten);
        } catch (PushException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the user GUID and key-value tags for this app; unlike the status calls, it does not
     * require a stored registration.
     */
    public static void setUserInfo(final Context mContext, String userGuid, ArrayList<KeyValuePair> tags, ResponseListener<String> responseListener) {

        try {

            String appId = PushUtils.getAppGUID(mContext);

            APICalls.setUserInfo(mContext, appId, userGuid, tags, responseListener);
        } catch (PushException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a RECEIVED status stamped with the current time, then sends the entire queue, older
     * unsent entries included, through the synchronous batch call.
     */
    public static void addStatusReceivedPushNotificationSync(final Context mContext, String id, int isBroadcast) {

        PushMessage msgObj = new PushMessage(id, APICallsUtils.PushStatus.RECEIVED, isBroadcast, APICallsUtils.getCurrentTimeInMilliSecs());

        PushMessagePreferences.addPushMessage(mContext, msgObj);

        final ArrayList<PushMessage> msgList = PushMessagePreferences.getPushMessages(mContext);
        if (msgList.size() != 0) {
            try {
                String appId = PushUtils.getAppGUID(mContext);
                // throws when no registration is stored
                RegistrationSharedPreference.getStored(mContext).getRegistrationGuid();

                APICalls.
                        setPushStatusListSync(mContext, appId, msgList, new ResponseListener<String>() {
                            @Override
                            public void Success(String response) {
                                if (mContext != null) {
                                    // As in sendPushStatusList, the count captured before sending
                                    // decides how many head entries are removed.
                                    PushMessagePreferences.removeFirstMessages(mContext, msgList.size());
                                }
                            }

                            @Override
                            public void failure(String message) {

                            }
                        });
            } catch (PushException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Queues a CLICKED status and flushes the queue asynchronously; if the flush cannot start or
     * fails, the entry stays queued for a later flush.
     */
    public static void addStatusClickedPushNotification(final Context mContext, String notificationId, int isBroadcast) {

        PushMessage msgObj = new PushMessage(notificationId, APICallsUtils.PushStatus.CLICKED, isBroadcast, APICallsUtils.getCurrentTimeInMilliSecs());

        PushMessagePreferences.addPushMessage(mContext, msgObj);

        checkSendPushStatusList(mContext);

    }

    /**
     * Throws PushException when the device is not subscribed to FCM. Otherwise it starts a
     * background registration with the current FCM token, but only when reading the stored
     * registration throws. No result is reported to the caller.
     */
    public static void isRegistered(Context mContext, String languageCode) throws PushException {

        if (!FCMAdditionalMethods.isUserSubscribedToFCM()) {
            throw new PushException(mContext.getString(R.string.error_not_registered_with_fcm));
        }

        // A PushException from getAppGUID propagates to the caller, since this lookup sits outside
        // the try.
        String appId = PushUtils.getAppGUID(mContext);

        try {
            RegistrationSharedPreference.getStored(mContext).getRegistrationGuid();
        } catch (PushException e) {
            PushProxy.register(mContext, FCMAdditionalMethods.getFCMToken(), appId, languageCode);
            e.printStackTrace();
        }
    }

    /**
     * Listener variant of isRegistered. An existing registration is reported through failure with
     * the text "Already Registered". A missing one starts a registration whose outcome reaches
     * responseListener.
     */
    public static void isRegistered(Context mContext, String languageCode, ResponseListener<String> responseListener) throws PushException {

        if (!FCMAdditionalMethods.isUserSubscribedToFCM()) {
            throw new PushException(mContext.getString(R.string.error_not_registered_with_fcm));
        }

        String appId = PushUtils.getAppGUID(mContext);

        try {
            RegistrationSharedPreference.getStored(mContext).getRegistrationGuid();
            if (responseListener != null) {
                responseListener.failure("Already Registered");
            }
        } catch (PushException e) {
            PushProxy.register(mContext, FCMAdditionalMethods.getFCMToken(), appId, languageCode, responseListener);
            e.printStackTrace();
        }
    }

    /**
     * Throws when not subscribed to FCM, and registers only when the stored registration GUID
     * equals the empty string. Unlike isRegistered, a PushException from reading the stored
     * registration reaches the caller instead of starting a registration.
     */
    public static void isRegisteredNew(Context applicationContext, String language) throws PushException {
        if (!FCMAdditionalMethods.isUserSubscribedToFCM()) {
            throw new PushException(applicationContext.getString(R.string.error_not_registered_with_fcm));
        }

        String appId = PushUtils.getAppGUID(applicationContext);

        String regGuid = RegistrationSharedPreference.getStored(applicationContext).getRegistrationGuid();
        if (regGuid.equals("")) {
            PushProxy.register(applicationContext, FCMAdditionalMethods.getFCMToken(), appId, language);
        }
    }
}
