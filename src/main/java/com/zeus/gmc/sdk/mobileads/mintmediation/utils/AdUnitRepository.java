package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;

import org.json.JSONObject;

/**
 * Lookups over the ad units of the cached config.
 */
public final class AdUnitRepository {
    private AdUnitRepository() {
    }

    private static InitConfig getConfig() {
        return CacheManager.getInstance().get("Config", InitConfig.class);
    }

    /**
     * The ad unit of the placement, or null without a config or such a placement.
     */
    public static AdUnit getAdUnit(String placementId) {
        InitConfig config = getConfig();
        if (config == null || TextUtils.isEmpty(placementId)) {
            return null;
        }
        return config.getAdUnits().get(placementId);
    }

    /**
     * The first ad unit of the ad type, in config order.
     */
    public static AdUnit getAdUnitByType(int adType) {
        InitConfig config = getConfig();
        if (config == null) {
            return null;
        }
        for (AdUnit adUnit : config.getAdUnits().values()) {
            if (adUnit.getAdType() == adType) {
                return adUnit;
            }
        }
        return null;
    }

    /**
     * The start of an event body: the time, and the placement with its ad type when it is known.
     */
    public static JSONObject createEventJson(String placementId) {
        JSONObject json = new JSONObject();
        JsonHelper.put(json, "ts", System.currentTimeMillis());
        if (!TextUtils.isEmpty(placementId)) {
            JsonHelper.put(json, "pid", placementId);
            AdUnit adUnit = getAdUnit(placementId);
            if (adUnit != null) {
                JsonHelper.put(json, "adType", adUnit.getAdType());
            }
        }
        return json;
    }
}
