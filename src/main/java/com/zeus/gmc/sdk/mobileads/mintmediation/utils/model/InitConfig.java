/*
 * Parses the config JSON once, in the constructor, into final fields. A missing "api" object is
 * replaced by an empty one, so the four URLs read as "" instead of throwing. Mediations are stored
 * as id to adapter class name in a SparseArray, where a repeated id keeps the last class name.
 * Placements become AdUnits keyed by placement id in a LinkedHashMap, so iteration follows the
 * JSON order. A repeated placement id keeps its first position but holds the last AdUnit.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.model;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's config as the config server sends it: the endpoints, the mediation rules, the ad
 * networks (mediations, keyed by id, each naming its adapter class) and the placements.
 */
public class InitConfig {
    private final String loadUrl;
    private final String eventUrl;
    private final String lrUrl;
    private final String noticeUrl;
    private final boolean lrEnabled;
    private final int adSwitchFlag;
    private final int initType;
    private final int configLoadLimit;
    private final int configTimeout;
    private final int timeoutMinutes;
    private final int retryIntervalMinutes;
    private final long initTimeout;
    private final SparseArray<String> mediations = new SparseArray<>();
    private final Map<String, AdUnit> adUnits = new LinkedHashMap<>();

    public InitConfig(JSONObject json) {
        JSONObject api = json.optJSONObject("api");
        if (api == null) {
            api = new JSONObject();
        }
        loadUrl = api.optString("load");
        eventUrl = api.optString("event");
        lrUrl = api.optString("lr");
        noticeUrl = api.optString("notice");
        // A missing "lr" counts as 1, so reporting is on unless the config sends another value;
        // for example, "lr":0 turns it off.
        lrEnabled = json.optInt("lr", 1) == 1;
        adSwitchFlag = json.optInt("adSwitchFlag");
        initType = json.optInt("initType");
        configLoadLimit = json.optInt("configLoadLimit");
        configTimeout = json.optInt("configTimeout");
        timeoutMinutes = json.optInt("timeoutMinutes");
        retryIntervalMinutes = json.optInt("retryIntervalMinutes");
        // optLong gives 0 when the key is absent.
        initTimeout = json.optLong("initTimeout");
        JSONArray mediationArray = json.optJSONArray("mediations");
        // The null check sits in the loop condition, so a missing array skips the loop without a
        // separate branch; the placements loop below does the same.
        for (int i = 0; mediationArray != null && i < mediationArray.length(); i++) {
            JSONObject mediation = mediationArray.optJSONObject(i);
            mediations.put(mediation.optInt("id"), mediation.optString("className"));
        }
        JSONArray placements = json.optJSONArray("placements");
        for (int i = 0; placements != null && i < placements.length(); i++) {
            AdUnit adUnit = new AdUnit(placements.optJSONObject(i));
            adUnits.put(adUnit.getPlacementId(), adUnit);
        }
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    public String getEventUrl() {
        return eventUrl;
    }

    public String getLrUrl() {
        return lrUrl;
    }

    public String getNoticeUrl() {
        return noticeUrl;
    }

    public boolean isLrEnabled() {
        return lrEnabled;
    }

    /**
     * 1: init fails when the device's ad switch is off.
     */
    public int getAdSwitchFlag() {
        return adSwitchFlag;
    }

    public int getInitType() {
        return initType;
    }

    public int getConfigLoadLimit() {
        return configLoadLimit;
    }

    public int getConfigTimeout() {
        return configTimeout;
    }

    public int getTimeoutMinutes() {
        return timeoutMinutes;
    }

    public int getRetryIntervalMinutes() {
        return retryIntervalMinutes;
    }

    public long getInitTimeout() {
        return initTimeout;
    }

    /**
     * Adapter class names, keyed by mediation id.
     */
    public SparseArray<String> getMediations() {
        // The SparseArray itself is returned, not a copy, so any change a caller makes is seen by
        // every later reader.
        return mediations;
    }

    public Map<String, AdUnit> getAdUnits() {
        // A read-only view over the live map: a put through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(adUnits);
    }
}
