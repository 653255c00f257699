package com.obtalia.reloaded.push.c2dm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One push setting of a registration as the push server lists it: its id and whether it is on.
 * PushServerRegistrar.updateRegistrationSettings sends back the ids of the enabled ones.
 */
public class RegistrationSetting {

    public int id;
    public boolean enabled;

    /**
     * Each element is an object {"id": n, "enabled": true|false}.
     */
    public static List<RegistrationSetting> parseList(JSONArray json) throws JSONException {
        List<RegistrationSetting> settings = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.getJSONObject(i);
            RegistrationSetting setting = new RegistrationSetting();
            setting.id = obj.getInt("id");
            setting.enabled = obj.getBoolean("enabled");
            settings.add(setting);
        }
        return settings;
    }
}
