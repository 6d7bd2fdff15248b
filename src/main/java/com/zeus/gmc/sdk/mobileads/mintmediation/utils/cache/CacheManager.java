package com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's in-memory store of this session: the config ("Config"), the app key and channel, and
 * the device info.
 */
public final class CacheManager {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Starts the session's store empty.
     */
    public void init(Context context) {
        values.clear();
    }

    public void put(String key, Object value) {
        if (key != null && value != null) {
            values.put(key, value);
        }
    }

    /**
     * The value under the key, or null when there is none or it is of another type.
     */
    public <T> T get(String key, Class<T> type) {
        Object value = key == null ? null : values.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public void putDeviceInfo(JSONObject deviceInfo) {
        put("DeviceInfo", deviceInfo);
    }

    private static final class InstanceHolder {
        private static final CacheManager instance = new CacheManager();
    }
}
