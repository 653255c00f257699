/*
 * Wraps calls to a remote push-registration and settings service as static methods. Each method
 * builds form parameters, POSTs them with the loopj HTTP client to a URL read from string
 * resources, and reports the outcome to a listener supplied by the caller. Every success handler
 * reads the integer "Response" field of the JSON reply: 1 counts as success, and any other value
 * sends the reply's "Msg" text to the listener's failure. On success most methods give the
 * listener either a Gson-parsed ApiResponse or the "Msg" text, while checkVersionControl picks one
 * of four listener callbacks by status. Most methods are asynchronous; the Sync variants block the
 * calling thread until the handler has run, and each request builds its own client, so no state is
 * shared between calls.
 */
package com.selnenia.fcmlibrary.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.selnenia.fcmlibrary.R;
import com.selnenia.fcmlibrary.api.gson.JsonProvider;
import com.selnenia.fcmlibrary.api.listener.CheckVersionListener;
import com.selnenia.fcmlibrary.api.listener.ResponseListener;
import com.selnenia.fcmlibrary.api.model.ApiResponse;
import com.selnenia.fcmlibrary.api.model.CheckVersionControl;
import com.selnenia.fcmlibrary.api.model.KeyValuePair;
import com.selnenia.fcmlibrary.api.model.Language;
import com.selnenia.fcmlibrary.api.model.Platform;
import com.selnenia.fcmlibrary.api.model.PushMessage;
import com.selnenia.fcmlibrary.api.model.Registration;
import com.selnenia.fcmlibrary.api.model.RegistrationSetting;
import com.selnenia.fcmlibrary.utils.IMEIHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class keeps no fields and every entry point is static, so calls do not depend on each other
 * and each outcome reaches only the listener passed to that call.
 */
public class APICalls {

    /**
     * Hands a failure with no body (no network) or with a JSON object body to the String
     * onFailure, where each call reports it to its listener.
     */
    private static class FailureForwardingHandler extends JsonHttpResponseHandler {
        /**
         * JsonHttpResponseHandler sends a failure whose body parsed as a JSON object to this
         * overload. Turning it into a call to the String overload means each subclass below
         * handles failures in one override. A null body becomes the text "null" through
         * String.valueOf, and the same throwable is passed on so its message still reaches the
         * listener.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
        }
    }

    /**
     * Asynchronous: returns as soon as the POST is queued, and the listener is called later.
     * deviceToken is sent as "devicetoken", while the "deviceudid" value comes from IMEIHelper.
     */
    public static void registerPush(final Context mContext, String deviceToken, String appGuid, String languageId, final ResponseListener<ApiResponse<Registration>> responseListener) {
        // The endpoint address is a string resource, so server URLs are set in the app's
        // resources; a missing resource makes getString throw before any request is built.
        String url = mContext.getString(R.string.push_register);

        // A new client is created for every call and dropped after post, so nothing such as
        // cookies or timeouts set on one call carries over to the next.
        AsyncHttpClient client = new AsyncHttpClient();


        RequestParams params = new RequestParams();
        // Keys are sent exactly as written, with their mixed casing (AppGuid, languageid,
        // OSVersion), so renaming one changes what the server receives.
        params.add("AppGuid", appGuid);
        params.add("languageid", languageId);
        // The device id comes from IMEIHelper with a fixed second argument, and registerPushSync
        // passes the same arguments, so both registration paths send their id the same way.
        String deviceUdid = IMEIHelper.getDeviceID(mContext, "com.selnenia.fcm");
        params.add("deviceudid", deviceUdid);
        // The token given by the caller travels as devicetoken, separate from the deviceudid
        // above.
        params.add("devicetoken", deviceToken);
        // Build.MODEL and Build.VERSION.RELEASE are read from the running device at call time, so
        // they are not stored anywhere.
        params.add("devicename", Build.MODEL);
        // isproduction is always sent as "1"; no argument of this method changes it.
        params.add("isproduction", "1");
        params.add("OSVersion", Build.VERSION.RELEASE);

        // The same platform constant is sent by registerPushSync and, under the key PlatformId, by
        // checkVersionControl.
        params.add("platformid", APICallsUtils.ANDROID_PLATFORM_ID);

        // getNetwork returns null when the telephony service reports no operator code, and
        // otherwise gives a two-element array of country code then network code.
        String[] operator = APICallsUtils.getNetwork(mContext);

        // On null the MCC and MNC fields are left out of the request entirely rather than sent
        // empty.
        if (operator != null) {
            params.add("MCC", operator[0]);
            params.add("MNC", operator[1]);
        }
        // post returns as soon as the request is queued; the result arrives only through the
        // handler below, after this method has returned.
        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // The anonymous TypeToken subclass keeps the full generic type
                    // ApiResponse<Registration>, which a plain class literal would lose to
                    // erasure, so Gson can build the nested Registration object.
                    Type apiResponseType = new TypeToken<ApiResponse<Registration>>() {
                    }.getType();


                    // getInt throws JSONException when "Response" is missing or cannot be read as
                    // an int, and the catch below turns that into a failure with the exception
                    // message. Only the exact value 1 counts as success: 0, 2 or -1 all take the
                    // failure branch.
                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        // In this method the reply is parsed only after the code check, so Gson
                        // never sees a reply that failed; the list-returning methods below parse
                        // before checking.
                        ApiResponse<Registration> parsedResponse = JsonProvider.getObject(response.toString(), apiResponseType);

                        if (responseListener != null) {
                            responseListener.Success(parsedResponse);
                        }
                    } else {
                        // If "Msg" is missing, getString throws before the log line completes, and
                        // the catch reports the exception message to the listener instead.
                        Log.e("Register Push Failure", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    // The catch covers only JSONException from the field reads here; the listener
                    // still gets exactly one failure call.
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            // Reached for transport errors, non-2xx replies with a text body and, through
            // FailureForwardingHandler, replies with a JSON object body. responseString is
            // ignored, so only the throwable's message reaches the listener.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Register Push Failure", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }

        });
    }

    /**
     * Blocking form of registerPush: SyncHttpClient runs the POST on the calling thread and calls
     * the handler before post returns, so the listener has been called when this method ends.
     * Android refuses network access on the main thread, so it has to be called from a background
     * thread. Unlike registerPush it takes no language argument and always sends
     * LANGUAGE_ENGLISH_ID.
     */
    public static void registerPushSync(final Context mContext, String deviceToken, String appGuid, final ResponseListener<ApiResponse<Registration>> responseListener) {
        String url = mContext.getString(R.string.push_register);

        SyncHttpClient client = new SyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);
        params.add("languageid", APICallsUtils.LANGUAGE_ENGLISH_ID);
        String deviceUdid = IMEIHelper.getDeviceID(mContext, "com.selnenia.fcm");
        params.add("deviceudid", deviceUdid);
        params.add("devicetoken", deviceToken);
        params.add("devicename", Build.MODEL);
        params.add("isproduction", "1");
        params.add("OSVersion", Build.VERSION.RELEASE);

        params.add("platformid", APICallsUtils.ANDROID_PLATFORM_ID);

        // Same MCC and MNC rule as registerPush: the fields are sent only when an operator code is
        // present.
        String[] operator = APICallsUtils.getNetwork(mContext);

        if (operator != null) {
            params.add("MCC", operator[0]);
            params.add("MNC", operator[1]);
        }
        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Type apiResponseType = new TypeToken<ApiResponse<Registration>>() {
                    }.getType();


                    int responseCode = response.getInt("Response");
                    // The reply handling repeats registerPush, so a change to one registration
                    // path usually has to be made in the other as well.
                    if (responseCode == 1) {//check response is successful
                        ApiResponse<Registration> parsedResponse = JsonProvider.getObject(response.toString(), apiResponseType);

                        if (responseListener != null) {
                            responseListener.Success(parsedResponse);
                        }
                    } else {
                        Log.e("Register Push Failure", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Register Push Failure", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }

        });
    }

    /**
     * Sends pushId under the key registrationguid to the unregister URL. On success the listener
     * receives the reply's "Msg" text, because nothing else is read from this reply.
     */
    public static void unRegisterPush(Context mContext, String pushId, String appGuid, final ResponseListener<String> responseListener) {
        String url = mContext.getString(R.string.push_un_register);

        AsyncHttpClient client = new AsyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);
        params.add("registrationguid", pushId);


        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // Here only the raw JSONObject is used, so no TypeToken or Gson parsing takes
                    // place.
                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        if (responseListener != null) {
                            responseListener.Success(response.getString("Msg"));
                        }
                    } else {
                        Log.e("UnRegister Push Failure", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("UnRegister Push Failure", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }


        });
    }

    /**
     * Fetches the language list for the app, sending only AppGuid. The reply is parsed into
     * ApiResponse<ArrayList<Language>> first, and the parsed object reaches the listener only when
     * "Response" is 1.
     */
    public static void getLanguages(Context mContext, String appGuid, final ResponseListener<ApiResponse<ArrayList<Language>>> responseListener) {
        String url = mContext.getString(R.string.push_get_languages);

        AsyncHttpClient client = new AsyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);

        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Type apiResponseType = new TypeToken<ApiResponse<ArrayList<Language>>>() {
                    }.getType();

                    ApiResponse<ArrayList<Language>> parsedResponse = JsonProvider.getObject(response.toString(), apiResponseType);
                    // The success test reads the raw JSONObject rather than the parsed
                    // ApiResponse, so it does not depend on how ApiResponse maps its fields.
                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        if (responseListener != null) {
                            responseListener.Success(parsedResponse);
                        }
                    } else {
                        Log.e("Get Languages", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Get Languages", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }


        });
    }

    /**
     * Same flow as getLanguages, but the reply is parsed into ApiResponse<ArrayList<Platform>>;
     * the URL comes from the resource push_get_plaforms.
     */
    public static void getPlatforms(Context mContext, String appGuid, final ResponseListener<ApiResponse<ArrayList<Platform>>> responseListener) {
        String url = mContext.getString(R.string.push_get_plaforms);

        AsyncHttpClient client = new AsyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);

        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Type apiResponseType = new TypeToken<ApiResponse<ArrayList<Platform>>>() {
                    }.getType();

                    ApiResponse<ArrayList<Platform>> parsedResponse = JsonProvider.getObject(response.toString(), apiResponseType);
                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        if (responseListener != null) {
                            responseListener.Success(parsedResponse);
                        }
                    } else {
                        Log.e("Get Platforms", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Get Platforms", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }


        });
    }

    /**
     * Requests the settings of one registration: pushId goes out as registrationguid and
     * languageId as languageid. The listener receives ApiResponse<ArrayList<RegistrationSetting>>
     * when "Response" is 1.
     */
    public static void getRegistrationSettings(Context mContext, String languageId, String pushId, String appGuid, final ResponseListener<ApiResponse<ArrayList<RegistrationSetting>>> responseListener) {
        String url = mContext.getString(R.string.push_get_push_settings);

        AsyncHttpClient client = new AsyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);
        params.add("registrationguid", pushId);
        params.add("languageid", languageId);

        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Type apiResponseType = new TypeToken<ApiResponse<ArrayList<RegistrationSetting>>>() {
                    }.getType();

                    ApiResponse<ArrayList<RegistrationSetting>> parsedResponse = JsonProvider.getObject(response.toString(), apiResponseType);
                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        if (responseListener != null) {
                            responseListener.Success(parsedResponse);
                        }
                    } else {
                        Log.e("Get Reg Settings", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Get Reg Settings", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }


        });
    }

    /**
     * Sends one value for one setting, with settingId as registrationsettinglistID and
     * settingValue as settingvalue. No registration id goes with them, only AppGuid and these two
     * fields. Success gives the listener the reply's "Msg" text.
     */
    public static void setRegistrationSetting(Context mContext, String appGuid, String settingId, String settingValue, final ResponseListener<String> responseListener) {
        String url = mContext.getString(R.string.push_set_push_settings);

        AsyncHttpClient client = new AsyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);
        params.add("registrationsettinglistID", settingId);
        params.add("settingvalue", settingValue);

        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {


                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        if (responseListener != null) {
                            responseListener.Success(response.getString("Msg"));
                        }
                    } else {
                        Log.e("Update Reg Settings", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Update Reg Settings", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }


        });
    }

    /**
     * Passes a null listener, so every listener call below is skipped: success is silent and
     * failures appear only in the log.
     */
    public static void setPushStatus(final Context mContext, String appGuid, final PushMessage pushMessage) {
        setPushStatus(mContext, appGuid, pushMessage, null);

    }

    /**
     * Reports the state of one received message. pushstatusId is the String.valueOf text of
     * getStatus(), pushid is the message id, and IsBroadcast is the String.valueOf text of
     * isBroadcast().
     */
    public static void setPushStatus(final Context mContext, String appGuid, final PushMessage pushMessage, final ResponseListener<String> responseListener) {
        String url = mContext.getString(R.string.push_set_status);

        AsyncHttpClient client = new AsyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);
        params.add("pushstatusId", String.valueOf(pushMessage.getStatus()));
        params.add("pushid", pushMessage.getId());
        params.add("IsBroadcast", String.valueOf(pushMessage.isBroadcast()));

        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Type apiResponseType = new TypeToken<ApiResponse<ArrayList<RegistrationSetting>>>() {
                    }.getType();

                    ApiResponse<ArrayList<RegistrationSetting>> parsedResponse = JsonProvider.getObject(response.toString(), apiResponseType);
                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        if (responseListener != null) {
                            // The listener receives the reply's "Msg" text, not the parsed object.
                            responseListener.Success(response.getString("Msg"));
                        }
                    } else {
                        Log.e("Send Push Status", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Send Push Status", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }


        });
    }

    /**
     * Same as the single-message form: with a null listener, results reach only the log.
     */
    public static void setPushStatusList(final Context mContext, String appGuid, final ArrayList<PushMessage> pushMessages) {
        setPushStatusList(mContext, appGuid, pushMessages, null);

    }

    /**
     * Sends many statuses in one request. Gson turns the whole list into one JSON array string in
     * the PushStatuses field, so the names inside that JSON come from PushMessage's Gson mapping.
     * An empty list is sent as "[]" and a null list as "null", and both still make a request.
     */
    public static void setPushStatusList(final Context mContext, String appGuid, final ArrayList<PushMessage> pushMessages, final ResponseListener<String> responseListener) {
        String url = mContext.getString(R.string.push_set_statuses);

        AsyncHttpClient client = new AsyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);
        Gson json = new Gson();
        String pushStatusJson = json.toJson(pushMessages);
        params.add("PushStatuses", pushStatusJson);
        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Type apiResponseType = new TypeToken<ApiResponse<ArrayList<RegistrationSetting>>>() {
                    }.getType();

                    ApiResponse<ArrayList<RegistrationSetting>> parsedResponse = JsonProvider.getObject(response.toString(), apiResponseType);
                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        if (responseListener != null) {
                            // Success gives only the reply's "Msg" text, as in setPushStatus.
                            responseListener.Success(response.getString("Msg"));
                        }
                    } else {
                        Log.e("Send Push List", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Send Push List", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }


        });
    }

    /**
     * Blocking form of setPushStatusList that uses SyncHttpClient, so the listener has run before
     * this returns and the call must be made off the main thread. There is no overload without a
     * listener; pass null to ignore the result.
     */
    public static void setPushStatusListSync(final Context mContext, String appGuid, final ArrayList<PushMessage> pushMessages, final ResponseListener<String> responseListener) {
        String url = mContext.getString(R.string.push_set_statuses);

        SyncHttpClient client = new SyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);
        Gson json = new Gson();
        // The JSON is built the same way as in setPushStatusList, so both forms send the same
        // PushStatuses text for the same list.
        String pushStatusJson = json.toJson(pushMessages);
        params.add("PushStatuses", pushStatusJson);
        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Type apiResponseType = new TypeToken<ApiResponse<ArrayList<RegistrationSetting>>>() {
                    }.getType();

                    ApiResponse<ArrayList<RegistrationSetting>> parsedResponse = JsonProvider.getObject(response.toString(), apiResponseType);
                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        if (responseListener != null) {
                            responseListener.Success(response.getString("Msg"));
                        }
                    } else {
                        Log.e("Send Push List", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Send Push List", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }


        });
    }

    /**
     * Asks the server whether this app version may run, sending the version string, the platform
     * constant and languageId. The capitalised keys PlatformId and LanguageId differ from the
     * lower-case languageid used by the registration calls.
     */
    public static void checkVersionControl(Context mContext, String appGuid, String version, String languageId, final CheckVersionListener responseListener) {
        String url = mContext.getString(R.string.check_version_control);

        AsyncHttpClient client = new AsyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);
        params.add("Version", version);
        params.add("PlatformId", APICallsUtils.ANDROID_PLATFORM_ID);
        params.add("LanguageId", languageId);

        // Uses the plain JsonHttpResponseHandler and overrides all three onFailure forms itself,
        // so failures with a text, JSON object or JSON array body each reach the listener's
        // failure.
        client.post(mContext, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Type apiResponseType = new TypeToken<ApiResponse<CheckVersionControl>>() {
                    }.getType();

                    // Parsed before the code check; the switch below reads the status id and
                    // message from the parsed data.
                    ApiResponse<CheckVersionControl> parsedResponse = JsonProvider.getObject(response.toString(), apiResponseType);
                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        if (responseListener != null) {
                            // A reply with Response 1 and status id 2 calls only forceUpdate with
                            // the return message; with Response 0 the switch is never reached and
                            // failure gets "Msg". The ids follow APICallsUtils.CheckVersionStatus:
                            // 1 denyAccess, 2 forceUpdate, 3 optionalUpdate, 4 allowAccess.
                            switch (parsedResponse.getData().getStatusId()) {
                                case APICallsUtils.CheckVersionStatus.LOCKED:
                                    responseListener.denyAccess(parsedResponse.getData().getReturnMessage());
                                    break;
                                case APICallsUtils.CheckVersionStatus.FORCE_UPDATE:
                                    responseListener.forceUpdate(parsedResponse.getData().getReturnMessage());
                                    break;
                                case APICallsUtils.CheckVersionStatus.OPTIONAL_UPDATE:
                                    responseListener.optionalUpdate(parsedResponse.getData().getReturnMessage());
                                    break;
                                case APICallsUtils.CheckVersionStatus.OK:
                                    responseListener.allowAccess(parsedResponse.getData().getReturnMessage());
                                    break;
                                // Any other status id calls no listener method at all, neither a
                                // result callback nor failure.
                                default:
                                    break;
                            }
                        }
                    } else {
                        Log.e("Check Version", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("Check Version", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }

            // Failure whose body parsed as a JSON object; errorResponse is ignored and only the
            // throwable's message is reported.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("Check Version", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }

            // Failure whose body parsed as a JSON array, which the library sends to this separate
            // overload; it is handled the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("Check Version", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }


        });

    }

    /**
     * Stores key/value data for one user: userGuid goes out as UserGuid, and Gson serialises the
     * whole userInfo list into one JSON array string in the UserInfo field. Success gives the
     * listener the reply's "Msg" text.
     */
    public static void setUserInfo(Context mContext, String appGuid, String userGuid, ArrayList<KeyValuePair> userInfo, final ResponseListener<String> responseListener) {
        String url = mContext.getString(R.string.user_set_info);

        AsyncHttpClient client = new AsyncHttpClient();


        RequestParams params = new RequestParams();
        params.add("AppGuid", appGuid);
        params.add("UserGuid", userGuid);
        Gson json = new Gson();
        String userInfoJson = json.toJson(userInfo);
        params.add("UserInfo", userInfoJson);
        client.post(mContext, url, params, new FailureForwardingHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    Type apiResponseType = new TypeToken<ApiResponse<CheckVersionControl>>() {
                    }.getType();

                    ApiResponse<CheckVersionControl> parsedResponse = JsonProvider.getObject(response.toString(), apiResponseType);
                    // As in the other calls, only "Response" == 1 leads to Success; any other
                    // value, or a missing field, ends in failure.
                    int responseCode = response.getInt("Response");
                    if (responseCode == 1) {//check response is successful
                        if (responseListener != null) {
                            if (responseListener != null) {
                                responseListener.Success(response.getString("Msg"));
                            }
                        }
                    } else {
                        Log.e("Set User Info", response.getString("Msg"));
                        if (responseListener != null) {
                            responseListener.failure(response.getString("Msg"));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    if (responseListener != null) {
                        responseListener.failure(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Like the handlers built on FailureForwardingHandler, this logs and reports only
                // the throwable's message.
                Log.e("Set User Info", throwable.getMessage());
                if (responseListener != null) {
                    responseListener.failure(throwable.getMessage());
                }
            }


        });

    }


}
