/*
 * Holds the id constants that APICalls sends, the version-check status codes, and device helpers
 * for the current time and the mobile network's codes.
 */
package com.selnenia.fcmlibrary.api;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Calendar;

public class APICallsUtils {

    public static final String ANDROID_PLATFORM_ID = "2";
    public static final String LANGUAGE_ENGLISH_ID = "1";

    public static long getCurrentTimeInMilliSecs() {

        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }

    /**
     * Splits the operator code into the 3-digit MCC and the remaining MNC, so "310260" gives
     * ["310", "260"]; a null or empty code returns null.
     */
    public static String[] getNetwork(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();
        String[] result = null;


        if (networkOperator != null && !networkOperator.equals("")) {
            result = new String[2];
            result[0] = networkOperator.substring(0, 3);
            result[1] = networkOperator.substring(3);
        }

        return result;
    }

    public interface CheckVersionStatus {
        int LOCKED = 1;
        int FORCE_UPDATE = 2;
        int OPTIONAL_UPDATE = 3;
        int OK = 4;
    }

    public interface PushStatus {
        int RECEIVED = 3;
        int CLICKED = 4;
    }
}
