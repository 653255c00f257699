/*
 * Asks the server to remove one notification by its id. RequestDataProvider builds the URL and
 * JSON body, and MyHttpClient posts it asynchronously with a ServerResponseHandler that expects a
 * Notification reply. All four outcome callbacks are empty, so the caller gets no result and
 * cannot tell success from failure.
 */
package com.selnenia.yoneighbor.server;

import android.content.Context;

import com.selnenia.yoneighbor.models.Notification;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.json.JSONException;

public class NotificationHelper {
    public static void deleteNotification(final Context context, int notificationId) throws UnsupportedEncodingException, JSONException {
        MyHttpClient myHttpClient = new MyHttpClient();
        RequestDataProvider requestDataProvider = new RequestDataProvider(context);
        RequestModel requestModel = requestDataProvider.removeNotificationMessage(notificationId);
        Type type = new TypeToken<ServerResponse<Notification>>() {
        }.getType();
        // post returns at once; the handler's callbacks run later, when the response or error
        // arrives.
        myHttpClient.post(context, requestModel.getUrl(), requestModel.getEntity(), "application/json", new ServerResponseHandler<Notification>(type) {
            @Override
            public void onConnectivityError(String massage) {

            }

            @Override
            public void onDataError(String massage) {

            }

            @Override
            public void onServerFailure(String massage) {

            }

            @Override
            public void onServerSuccess(Notification reply, String massage) {

            }
        });

    }
}
