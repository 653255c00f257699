/*
 * Holds the data-payload key names used by push handling and reads the push application ID from
 * resources. getAppGUID throws PushException when that resource string is empty.
 */
package com.selnenia.fcmlibrary.utils;

import android.content.Context;
import android.text.TextUtils;

import com.selnenia.fcmlibrary.R;
import com.selnenia.fcmlibrary.exception.PushException;

public class PushUtils {

    /**
     * Keys read from an FCM data payload; PushControllerFCM copies PushID and IsBroadcast into the
     * notification intent.
     */
    public interface PushKeys {
        String MESSAGE_NOTIFICATION_OBJECT = "notification";

        String MESSAGE_PUSH_ID = "PushID";
        String MESSAGE_IS_BROADCAST = "IsBroadcast";
    }

    public static String getAppGUID(Context context) throws PushException {

        // Read the push application ID from resources.
        String mAppGUID = context.getString(R.string.push_app_id);
        // An empty resource string means no app ID, so the localized error text is thrown instead
        // of returning "".
        if (TextUtils.isEmpty(mAppGUID))
            throw new PushException(context.getString(R.string.error_app_id_not_found));

        return mAppGUID;
    }

}
