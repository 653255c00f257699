/*
 * Loads and updates a user's profile over HTTP and reports the outcome through two listener
 * interfaces. Each call builds its request with RequestDataProvider, posts it asynchronously with
 * MyHttpClient and a ServerResponseHandler, and routes connectivity, data and server failures into
 * one fail callback with the message. On success, getProfile stores the user's image URL and
 * updateProfile stores the username in SecurePreferences before the listener is notified.
 */
package com.selnenia.yoneighbor.server;

import android.content.Context;

import com.selnenia.yoneighbor.local.SecurePreferences;
import com.selnenia.yoneighbor.models.Notification;
import com.selnenia.yoneighbor.models.User;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

public class ProfileHelper {
    public static void getProfile(final Context context, String mobileNumber, final GetProfileListener listener) throws JSONException, UnsupportedEncodingException {
        MyHttpClient myHttpClient = new MyHttpClient();
        final RequestDataProvider requestDataProvider = new RequestDataProvider(context);
        RequestModel requestModel = requestDataProvider.getUserProfile_V2(0, mobileNumber);
        Type type = new TypeToken<ServerResponse<User>>() {
        }.getType();
        // The reply is parsed as ServerResponse<User>, so onServerSuccess receives the decoded
        // User.
        myHttpClient.post(context, requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<User>(type) {
            @Override
            public void onConnectivityError(String massage) {
                listener.onGetProfileFail(massage);
            }

            @Override
            public void onDataError(String massage) {
                listener.onGetProfileFail(massage);
            }

            @Override
            public void onServerFailure(String massage) {
                listener.onGetProfileFail(massage);
            }

            @Override
            public void onServerSuccess(User reply, String massage) {
                // save user image url
                SecurePreferences securePreferences = SecurePreferences.getInstance(context);
                securePreferences.put("USER_IMAGE", reply.getUserImageUrl());
                // The preference is written before the listener runs, so a listener that reads
                // USER_IMAGE already sees the new value.
                listener.onGetProfileSuccess(reply);
            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });
    }

    /**
     * Sends the profile's mobile number, longitude, latitude, place ID, address and username, in
     * the same argument order EditLocationActivity uses for editUserProfile.
     */
    public static void updateProfile(final Context context, final User myProfile, final UpdateProfileListener listener) throws JSONException, UnsupportedEncodingException {
        MyHttpClient myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(context);
        GetRequestModel requestModel = requestDataProvider.editUserProfile(
                myProfile.getUserMobileNumber(),
                myProfile.getLongitude(),
                myProfile.getLatitude(),
                myProfile.getPlaceID(),
                myProfile.getUserAddress(),
                myProfile.getUsername(),
                null
        );

        // The reply is typed as a Notification, but only whether the call succeeded is used.
        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();
        // Unlike getProfile, this posts the request's params rather than a JSON entity with an
        // explicit content type.
        myHttpClient.post(requestModel.getUrl(), requestModel.getParams(), new ServerResponseHandler<Notification>(type) {
            @Override
            public void onConnectivityError(String massage) {
                listener.onUpdateProfileFail(massage);
            }

            @Override
            public void onDataError(String massage) {
                listener.onUpdateProfileFail(massage);
            }

            @Override
            public void onServerFailure(String massage) {
                listener.onUpdateProfileFail(massage);
            }

            @Override
            public void onServerSuccess(Notification reply, String massage) {
                SecurePreferences securePreferences = SecurePreferences.getInstance(context);
                // Only the username is cached locally here; the other edited fields are not
                // written to SecurePreferences.
                securePreferences.put("USER_USERNAME", myProfile.getUsername());
                listener.onUpdateProfileSuccess();
            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });
    }

    /**
     * Callbacks for getProfile; every failure kind arrives at onGetProfileFail with the handler's
     * message.
     */
    public interface GetProfileListener {
        void onGetProfileSuccess(User profile);

        void onGetProfileFail(String massage);
    }

    public interface UpdateProfileListener {
        void onUpdateProfileFail(String massage);

        void onUpdateProfileSuccess();
    }
}
