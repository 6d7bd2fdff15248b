package com.zeus.gmc.sdk.mobileads.mintmediation.utils.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What a manager loads and shows for: the placement id, its ad type, and the settings that an
 * opened ad is recorded with ("pid", "type" and, once a show has picked one, "scene").
 */
public class AdConfig {
    private final String placementId;
    private final int adType;
    private final Map<String, Object> settings = new HashMap<>();

    public AdConfig(String placementId, int adType) {
        this.placementId = placementId;
        this.adType = adType;
        settings.put("pid", placementId);
        settings.put("type", adType);
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getAdType() {
        return adType;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }
}
