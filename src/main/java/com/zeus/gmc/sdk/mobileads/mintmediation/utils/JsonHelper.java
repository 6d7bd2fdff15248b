package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelper {
    private JsonHelper() {
    }

    /**
     * Puts the value, leaving the object as it was when the key or value is refused.
     */
    public static void put(JSONObject json, String key, Object value) {
        if (json == null || key == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            MLog.e("JsonHelper", "put " + key + " failed", e);
        }
    }
}
