/*
 * Reads the push registration state kept by two push libraries. CheckIfPushRegistered fetches the
 * stored registration ID from one and reports whether it is non-empty. getPushId returns the
 * stored registration GUID from the other library's preference store. Both methods print the
 * library's PushException and carry on with an empty string. Type holds unique notification codes
 * from 10 to 36, with 25 and 33 absent.
 */
package com.selnenia.yoneighbor.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.selnenia.fcmlibrary.local.RegistrationSharedPreference;
import com.obtalia.reloaded.push.c2dm.PushException;
import com.obtalia.reloaded.push.c2dm.Registration;

public class PushUtils {

    public static boolean CheckIfPushRegistered(Context context) {
        String id = "";
        try {
            // If getStored throws, id stays empty and the method reports not registered.
            id = Registration.getStored(context).getRegistrationID();
        }
        catch (PushException e) {
            e.printStackTrace();
        }
        // TextUtils.isEmpty is true for null as well as for an empty string, so a null ID also
        // gives false.
        return !TextUtils.isEmpty(id);
    }

    public static String getPushId(Context context) {
        String id = "";
        try {
            id = RegistrationSharedPreference.getStored(context).getRegistrationGuid();
        }
        catch (com.selnenia.fcmlibrary.exception.PushException e) {
            e.printStackTrace();
        }
        // Returned without the emptiness check used above, so callers get the raw stored value, or
        // an empty string after an exception.
        return id;
    }

    public interface Type {
        int PROCEED_TO_PAYMENT = 12;
        int VALIDATED = 11;
        int ITEM_LAUNCHED = 13;
        int RENTAL_TIME_BEGUN = 14;
        int RENTAL_TIME_EXPIRES_2_HRS = 15;
        int RENTAL_TIME_EXPIRED_RENTER = 16;
        int RENTAL_TIME_EXPIRED_OWNER = 17;
        int YOU_GOT_HIGH_RATING = 18;
        int YOU_GOT_REPORTED = 19;
        int COMMENT_ON_YOUR_LISTING = 20;
        int MESSAGE_RECEIVED = 21;
        int LIKED_ITEM = 22;
        int RENTAL_TIME_EXPIRES_2_DAYS = 23;
        int ITEM_EXPIRED = 24;
        int ITEM_REJECTED = 26;
        int REQUEST_ITEM_FOR_RENT = 27;
        int ACCEPT_RENT = 28;
        int CONGRATULATIONS_RENT_SUCCESS = 29;
        int DECLINE_RENT = 30;
        int ITEM_RETURNED = 31;
        int OWNER_ACCEPT_REJECT = 32;
        int ITEM_RETURNED_PLEASE_RATE = 34;
        int ITEM_HAS_BEGUN = 35;
        int USER_RATED = 36;
        int INFORMATIVE = 10;

    }

}
