/*
 * Static client for a push server that registers a device token, unregisters a registration id,
 * and reads or replaces that registration's enabled settings. Each call picks an HTTP or HTTPS
 * endpoint from string resources. It posts form fields through HttpDownload, using an HttpsClient
 * built from the Context for HTTPS, takes the result of startSync() and reads a JSON reply. A
 * failed transfer or an unreadable reply becomes a PushException. The shorter overloads default to
 * plain HTTP.
 */
package com.obtalia.reloaded.push.c2dm;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.obtalia.reloaded.R;
import com.obtalia.reloaded.networking.HttpDownload;
import com.obtalia.reloaded.push.net.HttpsClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServerRegistrar {

    /**
     * Splits the telephony network operator code so the first three characters are the mobile
     * country code and the rest the network code, so "310260" gives {"310", "260"}. It returns
     * null when no operator is reported, and register then sends neither field.
     */
    private static String[] getNetwork(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();
        if (networkOperator != null && !networkOperator.equals("")) {
            String mcc = networkOperator.substring(0, 3);
            String mnc = networkOperator.substring(3);
            return new String[]{mcc, mnc};
        }

        return null;
    }

    /**
     * Reads the device id from TelephonyManager; register sends it unchanged as the udid field.
     */
    private static String getUniqueId(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = manager.getDeviceId();
        return imei;
    }

    public static Registration register(Context ctx, String token, String app_id) throws PushException {
        return register(ctx, token, app_id, false);
    }

    /**
     * Posts the token, app id, device id, the platform "AndroidGCM" and the SDK level, plus mcc
     * and mnc when known, then hands the response body to Registration.parse.
     */
    public static Registration register(Context ctx, String token, String app_id, boolean https) throws PushException {
        String udid = getUniqueId(ctx);
        String platform = "AndroidGCM";
        int os = Build.VERSION.SDK_INT;
        String[] operator = getNetwork(ctx);


        String url;
        if (https)
            url = ctx.getResources().getString(R.string.selnenia_push_register_https);
        else
            url = ctx.getResources().getString(R.string.selnenia_push_register);

        HttpDownload.HttpDownloadRequest req = new HttpDownload.HttpDownloadRequest(url, (short) 2);
        req.addPostParam("token", token);
        req.addPostParam("aid", app_id);
        req.addPostParam("udid", udid);
        req.addPostParam("platform", platform);
        req.addPostParam("os", String.valueOf(os));
        if (operator != null) {
            req.addPostParam("mcc", operator[0]);
            req.addPostParam("mnc", operator[1]);
        }

        HttpDownload exec;
        if (https)
            exec = new HttpDownload(new HttpsClient(ctx), req);
        else
            exec = new HttpDownload(req);

        HttpDownload.HttpDownloadResult res = exec.startSync();
        Registration r = null;

        // A transfer failure is reported before any parsing, with its own message.
        if (!res.getSuccess())
            throw new PushException("Invalid server response");

        // Any exception from parsing, whatever its type, is replaced by a PushException with a
        // fixed message, and the cause is dropped.
        try {
            r = Registration.parse(res.getStringData());
        } catch (Exception e) {
            throw new PushException("Could not parse server response");
        }

        return r;
    }

    public static void unregister(Context ctx, String rid) throws PushException {
        unregister(ctx, rid, false);
    }

    public static void unregister(Context ctx, String rid, boolean https) throws PushException {
        String url;
        if (https)
            url = ctx.getResources().getString(R.string.selnenia_push_unregister_https);
        else
            url = ctx.getResources().getString(R.string.selnenia_push_unregister);

        HttpDownload.HttpDownloadRequest req = new HttpDownload.HttpDownloadRequest(url, (short) 2);
        req.addPostParam("rid", rid);

        HttpDownload exec;
        if (https)
            exec = new HttpDownload(new HttpsClient(ctx), req);
        else
            exec = new HttpDownload(req);

        HttpDownload.HttpDownloadResult res = exec.startSync();

        if (!res.getSuccess())
            throw new PushException("Invalid server response");

        // The reply carries an integer response field; a negative value means failure, and the
        // data field then holds the message. Only JSONException is caught here, so the
        // PushException built from that message reaches the caller unchanged.
        try {
            JSONObject obj = new JSONObject(res.getStringData());

            if (obj.getInt("response") < 0)
                throw new PushException(obj.getString("data"));
        } catch (JSONException e) {
            throw new PushException(e.getMessage());
        }
    }

    public static List<RegistrationSetting> getRegistrationSettings(Context ctx, String rid) throws PushException {
        return getRegistrationSettings(ctx, rid, false);
    }

    public static List<RegistrationSetting> getRegistrationSettings(Context ctx, String rid, boolean https) throws PushException {
        String url;
        if (https)
            url = ctx.getResources().getString(R.string.selnenia_push_get_registration_settings_https);
        else
            url = ctx.getResources().getString(R.string.selnenia_push_get_registration_settings);

        HttpDownload.HttpDownloadRequest req = new HttpDownload.HttpDownloadRequest(url, (short) 2);
        req.addPostParam("rid", rid);

        HttpDownload exec;
        if (https)
            exec = new HttpDownload(new HttpsClient(ctx), req);
        else
            exec = new HttpDownload(req);

        HttpDownload.HttpDownloadResult res = exec.startSync();

        if (!res.getSuccess())
            throw new PushException("Invalid server response");

        List<RegistrationSetting> settings = null;

        // Every failure in this block, including the negative-response PushException, leaves as a
        // PushException with the fixed parse message.
        try {

            JSONObject obj = new JSONObject(res.getStringData());

            if (obj.getInt("response") < 0)
                throw new PushException(obj.getString("data"));

            // On success the data field is read as text and parsed as a JSON array of settings.
            JSONArray json = new JSONArray(obj.getString("data"));
            settings = RegistrationSetting.parseList(json);

        } catch (Exception e) {
            throw new PushException("Could not parse server response");
        }

        return settings;
    }

    public static boolean updateRegistrationSettings(Context ctx, List<RegistrationSetting> settings, String rid) throws PushException {
        return updateRegistrationSettings(ctx, settings, rid, false);
    }

    /**
     * Sends the enabled subset of settings as a comma-joined id list. It returns true only on a
     * non-negative response and throws otherwise.
     */
    public static boolean updateRegistrationSettings(Context ctx, List<RegistrationSetting> settings, String rid, boolean https) throws PushException {
        String url;
        if (https)
            url = ctx.getResources().getString(R.string.selnenia_push_update_registration_settings_https);
        else
            url = ctx.getResources().getString(R.string.selnenia_push_update_registration_settings);

        HttpDownload.HttpDownloadRequest req = new HttpDownload.HttpDownloadRequest(url, (short) 2);
        req.addPostParam("rid", rid);

        // comma-separated ids of the enabled settings
        String sids = "";
        // Example: ids 4 enabled, 7 disabled and 9 enabled build "4,9,", and the trailing comma is
        // cut below to give "4,9".
        for (int i = 0; i < settings.size(); i++)
            if (settings.get(i).enabled)
                sids += settings.get(i).id + ",";

        // With nothing enabled, sids is empty and is sent as it is. The empty case skips the
        // substring because cutting one character from an empty string would throw.
        if (sids.length() != 0)
            req.addPostParam("sids", sids.substring(0, sids.length() - 1));
        else
            req.addPostParam("sids", sids);

        HttpDownload exec;
        if (https)
            exec = new HttpDownload(new HttpsClient(ctx), req);
        else
            exec = new HttpDownload(req);

        HttpDownload.HttpDownloadResult res = exec.startSync();

        if (!res.getSuccess())
            throw new PushException("Invalid server response");

        // As in getRegistrationSettings, the catch covers every exception, so a negative response
        // also surfaces with the fixed parse message.
        try {
            JSONObject obj = new JSONObject(res.getStringData());

            if (obj.getInt("response") < 0)
                throw new PushException(obj.getString("data"));

            return true;
        } catch (Exception e) {
            throw new PushException("Could not parse server response");
        }
    }


}
