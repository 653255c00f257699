/*
 * Wraps the support library's runtime-permission calls and keeps one private preference flag
 * recording that the push permission was requested. requestPermission may show the rationale
 * toast, then asks for a single permission; the result arrives later through the activity's
 * callback, tagged with a REQUEST code. setPushPermissionRequested writes the flag and
 * isPushPermissionRequested reads it, and the read gives false until the setter has run.
 */
package com.selnenia.yoneighbor.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

public class PermissionUtils {

    /**
     * When the platform says a rationale should be shown, the message appears as a toast before
     * the request. perCode comes back in onRequestPermissionsResult.
     */
    public static void requestPermission(Activity activity, String strPermission, String message, int perCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, strPermission)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        // The request is sent whether or not the toast appeared, since the toast does not block;
        // the array holds just the one permission.
        ActivityCompat.requestPermissions(activity, new String[]{strPermission}, perCode);
    }

    public static boolean checkSelfPermission(Activity activity, String permission) {
        // Returns true only when the permission is granted; a denied permission gives false.
        return (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Six distinct codes, 1 to 6, meant to be passed as perCode so the result callback can tell
     * which request it is answering.
     */
    public interface REQUEST {
        int REQUEST_READ_EXTERNAL_STORAGE = 1;
        int REQUEST_WRITE_EXTERNAL_STORAGE = 2;
        int REQUEST_RECORD_AUDIO = 3;
        int REQUEST_CAMERA = 4;
        int ACCESS_NETWORK_STATE = 5;
        int READ_PHONE_STATE = 6;
    }

    /**
     * This field is not final, so reassigning it changes the key used by both preference methods.
     */
    public static String PUSH_PERMISSION_REQUESTED = "PUSH_PERMISSION_REQUESTED";

    public static void setPushPermissionRequested(Context context) {
        // Both methods must use this file name and key to see the same flag.
        SharedPreferences mPrefs = context.getSharedPreferences("PERMISSION_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PUSH_PERMISSION_REQUESTED, true);
        // commit() writes synchronously and blocks until the change is stored.
        editor.commit();
    }

    public static boolean isPushPermissionRequested(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("PERMISSION_PREFS", Context.MODE_PRIVATE);
        // Falls back to false when the flag has never been written.
        return mPrefs.getBoolean(PUSH_PERMISSION_REQUESTED, false);
    }

}
