/*
 * Keeps registrations and push status reports in static in-memory collections that a Db reset
 * clears. Firebase routes first check AppGuid and fail with ApiError. Legacy routes instead answer
 * a refusal as a bare response of -1. Registering reuses the registration with the same device id
 * and library kind, or else makes one with every setting on and a fresh setting id for each. Both
 * libraries' settings routes read and write those setting ids. queue() drops a push whose kind
 * that registration has turned off, and otherwise builds the Firebase or GCM data for it.
 * takePushes then empties the matching queues under the Db.class lock.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the push server (push/...), which the app's two push libraries call: the Firebase
 * one (fcmlibrary APICalls: its envelope is the server's own Response/Msg/Data) and the legacy GCM
 * one (obtalia PushServerRegistrar under push/c2dm/: bare {"response", "data"} answers).
 * Registrations are kept per device; pushes meant for a registration wait in its queue until the
 * host hands them to the device (takePushes), as Google's delivery would.
 */
public final class PushApi {
    /** The app id the push libraries send (R.string.push_app_id, PushController.getAppID()). */
    public static final String APP_GUID = System.getProperty("stub.pushAppId", "YOUR_PUSH_APP_ID");

    /**
     * The push settings of the app, one per kind of notification (NotificationsApi.kindOf):
     * application setting id, name, kind. Each registration has each of them, on (1) or off (0).
     */
    private static final Object[][] APP_SETTINGS = {
            {1, "Messages", NotificationsApi.MESSAGES},
            {2, "Comments and likes", NotificationsApi.COMMENTS},
            {3, "Item approval", NotificationsApi.APPROVAL},
            {4, "News", NotificationsApi.BULK},
    };

    /** A device registered for pushes. */
    public static class Registration {
        public String guid;
        /** Registered through the legacy GCM library (push/c2dm/Register). */
        public boolean gcm;
        public String deviceUdid = "";
        /** The FCM or GCM token that pushes are addressed to. */
        public String deviceToken = "";
        /** Setting values (1 on, 0 off) by application setting id. */
        final Map<Integer, Integer> values = new LinkedHashMap<>();
        /** This registration's own setting ids (RegistrationSettingID) by application setting id. */
        final Map<Integer, Integer> settingIds = new LinkedHashMap<>();
        /** Pushes waiting for delivery: each the data of one message. */
        final List<Map<String, String>> queue = new ArrayList<>();
    }

    static final Map<String, Registration> registrations = new LinkedHashMap<>();
    /** Every status report (3 received, 4 clicked), in order. */
    public static final List<Map<String, Object>> statuses = new ArrayList<>();

    private PushApi() {
    }

    static void register(StubServer server) {
        Db.onReset(() -> {
            registrations.clear();
            statuses.clear();
        });

        // Firebase library (APICalls): form posts, answers in the Response/Msg/Data envelope.
        server.route("push/Register", r -> {
            checkApp(r);
            if (!r.has("devicetoken")) {
                throw new ApiError("No device token");
            }
            if (!r.has("deviceudid")) {
                throw new ApiError("No device id");
            }
            Registration reg = find(false, r.str("deviceudid"));
            if (reg == null) {
                reg = newRegistration(false);
                reg.deviceUdid = r.str("deviceudid");
            }
            reg.deviceToken = r.str("devicetoken");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("RegistrationGuid", reg.guid);
            data.put("RegistrationSettingsList", settingsJson(reg));
            return Reply.ok(data, "Device registered");
        });
        server.route("push/UnRegister", r -> {
            checkApp(r);
            Registration reg = registrations.get(r.str("registrationguid"));
            if (reg == null || reg.gcm) {
                throw new ApiError("Registration not found");
            }
            registrations.remove(reg.guid);
            return Reply.ok(null, "Device unregistered");
        });
        server.route("push/SetPushStatus", r -> {
            checkApp(r);
            if (!r.has("pushid")) {
                throw new ApiError("No push id");
            }
            recordStatus(r.str("pushid"), r.integer("pushstatusId", 0), r.integer("IsBroadcast", 0), String.valueOf(System.currentTimeMillis()));
            return Reply.ok(null, "Status saved");
        });
        server.route("push/SetPushStatuses", r -> {
            checkApp(r);
            JsonArray list;
            try {
                list = new JsonParser().parse(r.str("PushStatuses")).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new ApiError("PushStatuses is not a list");
            }
            for (JsonElement e : list) {
                JsonObject s = e.getAsJsonObject();
                recordStatus(text(s, "PushID"), (int) number(s, "PushStatusID"), (int) number(s, "IsBroadcast"), text(s, "TimeStamp"));
            }
            return Reply.ok(null, list.size() + " statuses saved");
        });
        server.route("push/GetLanguages", r -> {
            checkApp(r);
            Map<String, Object> english = new LinkedHashMap<>();
            english.put("LanguageID", 1);
            english.put("Name", "English");
            return new ArrayList<>(Arrays.asList(english));
        });
        server.route("push/GetPlatforms", r -> {
            checkApp(r);
            List<Map<String, Object>> platforms = new ArrayList<>();
            String[] names = {"iOS", "Android"};
            for (int i = 0; i < names.length; i++) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("PlatformID", i + 1);
                p.put("Name", names[i]);
                platforms.add(p);
            }
            return platforms;
        });
        server.route("push/GetPushSettings", r -> {
            checkApp(r);
            Registration reg = registrations.get(r.str("registrationguid"));
            if (reg == null) {
                throw new ApiError("Registration not found");
            }
            return settingsJson(reg);
        });
        server.route("push/SetPushSettings", r -> {
            checkApp(r);
            int settingId = r.integer("registrationsettinglistID", -1);
            int value = r.integer("settingvalue", -1);
            if (value != 0 && value != 1) {
                throw new ApiError("The setting value must be 0 or 1");
            }
            for (Registration reg : registrations.values()) {
                for (Map.Entry<Integer, Integer> e : reg.settingIds.entrySet()) {
                    if (e.getValue() == settingId) {
                        reg.values.put(e.getKey(), value);
                        return Reply.ok(null, "Setting saved");
                    }
                }
            }
            throw new ApiError("Setting not found");
        });
        server.route("push/CheckVersionControl", r -> {
            checkApp(r);
            String version = r.str("Version");
            Map<String, Object> check = new LinkedHashMap<>();
            if (GeneralApi.closed) {
                check.put("StatusId", 1);
                check.put("ReturnMessage", "The service is closed for now");
            } else if (GeneralApi.compare(version, GeneralApi.minimumVersion) < 0) {
                check.put("StatusId", 2);
                check.put("ReturnMessage", "Please update the app to go on");
            } else if (GeneralApi.compare(version, GeneralApi.latestVersion) < 0) {
                check.put("StatusId", 3);
                check.put("ReturnMessage", "A new version of the app is available");
            } else {
                check.put("StatusId", 4);
                check.put("ReturnMessage", "The app is up to date");
            }
            return check;
        });
        server.route("push/SetUserInfo", r -> {
            checkApp(r);
            if (!r.has("UserGuid")) {
                throw new ApiError("No user");
            }
            try {
                new JsonParser().parse(r.str("UserInfo")).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new ApiError("UserInfo is not a list");
            }
            return Reply.ok(null, "User info saved");
        });

        // Legacy GCM library (PushServerRegistrar): form posts, bare {"response": n, "data": ...}
        // answers, a negative response being a refusal with its reason in "data".
        server.route("push/c2dm/Register", r -> {
            if (!APP_GUID.equals(r.str("aid"))) {
                return bare(-1, "Unknown application");
            }
            if (!r.has("token")) {
                return bare(-1, "No token");
            }
            if (!r.has("udid")) {
                return bare(-1, "No device id");
            }
            Registration reg = find(true, r.str("udid"));
            if (reg == null) {
                reg = newRegistration(true);
                reg.deviceUdid = r.str("udid");
            }
            reg.deviceToken = r.str("token");
            return bare(1, reg.guid);
        });
        server.route("push/c2dm/Unregister", r -> {
            Registration reg = registrations.get(r.str("rid"));
            if (reg == null || !reg.gcm) {
                return bare(-1, "Registration not found");
            }
            registrations.remove(reg.guid);
            return bare(1, "Unregistered");
        });
        server.route("push/c2dm/GetRegistrationSettings", r -> {
            Registration reg = registrations.get(r.str("rid"));
            if (reg == null) {
                return bare(-1, "Registration not found");
            }
            JsonArray list = new JsonArray();
            for (Object[] s : APP_SETTINGS) {
                JsonObject setting = new JsonObject();
                setting.addProperty("id", reg.settingIds.get((Integer) s[0]));
                setting.addProperty("name", (String) s[1]);
                setting.addProperty("enabled", reg.values.get((Integer) s[0]) == 1);
                list.add(setting);
            }
            // The library reads the list from a string inside "data".
            return bare(1, list.toString());
        });
        server.route("push/c2dm/UpdateRegistrationSettings", r -> {
            Registration reg = registrations.get(r.str("rid"));
            if (reg == null) {
                return bare(-1, "Registration not found");
            }
            List<String> enabled = Arrays.asList(r.str("sids").split(","));
            for (Map.Entry<Integer, Integer> e : reg.settingIds.entrySet()) {
                reg.values.put(e.getKey(), enabled.contains(String.valueOf(e.getValue())) ? 1 : 0);
            }
            return bare(1, "Settings saved");
        });
    }

    private static void checkApp(Request r) throws ApiError {
        if (!APP_GUID.equals(r.str("AppGuid"))) {
            throw new ApiError("Unknown application");
        }
    }

    private static Reply bare(int response, String data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("response", response);
        body.put("data", data);
        return Reply.bare(body);
    }

    private static Registration find(boolean gcm, String udid) {
        for (Registration reg : registrations.values()) {
            if (reg.gcm == gcm && reg.deviceUdid.equals(udid)) {
                return reg;
            }
        }
        return null;
    }

    private static Registration newRegistration(boolean gcm) {
        Registration reg = new Registration();
        reg.guid = Db.newToken();
        reg.gcm = gcm;
        for (Object[] s : APP_SETTINGS) {
            reg.values.put((Integer) s[0], 1);
            reg.settingIds.put((Integer) s[0], Db.nextId());
        }
        registrations.put(reg.guid, reg);
        return reg;
    }

    /** The registration's settings with the library's RegistrationSetting keys. */
    private static List<Map<String, Object>> settingsJson(Registration reg) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < APP_SETTINGS.length; i++) {
            int appSettingId = (Integer) APP_SETTINGS[i][0];
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("Name", APP_SETTINGS[i][1]);
            s.put("RegistrationSettingID", reg.settingIds.get(appSettingId));
            s.put("ApplicationSettingsID", appSettingId);
            s.put("RenderingType", 1);
            s.put("Value", reg.values.get(appSettingId));
            s.put("ParentID", 0);
            s.put("Order", (float) (i + 1));
            s.put("DisplayButton", true);
            s.put("IsDefault", true);
            List<Map<String, Object>> options = new ArrayList<>();
            for (int value = 1; value >= 0; value--) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("RegistrationSettingID", reg.settingIds.get(appSettingId));
                o.put("ApplicationSettingsID", appSettingId);
                o.put("Name", value == 1 ? "On" : "Off");
                o.put("Value", value);
                o.put("ParentID", appSettingId);
                o.put("IsDefault", value == 1);
                o.put("DisplayButton", true);
                o.put("Order", (float) (2 - value));
                options.add(o);
            }
            s.put("Settings", options);
            list.add(s);
        }
        return list;
    }

    private static void recordStatus(String pushId, int statusId, int isBroadcast, String timeStamp) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("PushID", pushId);
        status.put("PushStatusID", statusId);
        status.put("IsBroadcast", isBroadcast);
        status.put("TimeStamp", timeStamp);
        statuses.add(status);
        Db.log("push " + pushId + " status " + statusId);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double number(JsonObject o, String key) {
        try {
            return Double.parseDouble(text(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Queues a push about the notification for the registration, unless the registration has
     * turned that kind of push off. A Firebase push carries the data PushControllerFCM reads
     * (PushID, IsBroadcast, DataPayload {"Screen"}, Notification {"title","body","badge"}); a GCM
     * push the extras PushController reads (Title, Body, Type, Screen, Link). News sent to many
     * users goes as a broadcast (IsBroadcast 1).
     */
    static void queue(String guid, String kind, int type, String screen, String title, String body, int badge, boolean broadcast) {
        Registration reg = registrations.get(guid);
        if (reg == null) {
            return;
        }
        for (Object[] s : APP_SETTINGS) {
            if (s[2].equals(kind) && reg.values.get((Integer) s[0]) == 0) {
                return;
            }
        }
        String pushId = String.valueOf(Db.nextId());
        Map<String, String> data = new LinkedHashMap<>();
        if (reg.gcm) {
            data.put("Title", title);
            data.put("Body", body);
            data.put("Type", String.valueOf(type));
            data.put("Screen", screen);
            data.put("Link", "");
        } else {
            JsonObject payload = new JsonObject();
            payload.addProperty("Screen", screen);
            JsonObject notification = new JsonObject();
            notification.addProperty("title", title);
            notification.addProperty("body", body);
            notification.addProperty("badge", String.valueOf(badge));
            data.put("PushID", pushId);
            data.put("IsBroadcast", broadcast ? "1" : "0");
            data.put("DataPayload", payload.toString());
            data.put("Notification", notification.toString());
        }
        reg.queue.add(data);
        Db.log("push " + pushId + " queued for " + guid + ": " + data);
    }

    /**
     * Takes the pushes waiting for a device, named by its registration GUID or its FCM/GCM token:
     * the host delivers each (for Firebase, as the extras of a com.google.firebase.MESSAGING_EVENT
     * intent to the app's FirebaseMessagingService; for GCM, of a
     * com.google.android.c2dm.intent.RECEIVE broadcast).
     */
    public static List<Map<String, String>> takePushes(String guidOrToken) {
        synchronized (Db.class) {
            List<Map<String, String>> taken = new ArrayList<>();
            for (Registration reg : registrations.values()) {
                if (reg.guid.equals(guidOrToken) || reg.deviceToken.equals(guidOrToken)) {
                    taken.addAll(reg.queue);
                    reg.queue.clear();
                }
            }
            return taken;
        }
    }

    /** The registration with that GUID, or null. */
    public static Registration registration(String guid) {
        synchronized (Db.class) {
            return registrations.get(guid);
        }
    }
}
