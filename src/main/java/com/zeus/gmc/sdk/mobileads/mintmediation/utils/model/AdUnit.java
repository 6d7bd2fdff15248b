/*
 * Parses one placement object of the config in the constructor and then exposes it read-only,
 * except for wfAbt. setWfAbt may change wfAbt later, and it is volatile so other threads see the
 * new value. Scalars are read first with their defaults, then the caps object into a map keyed by
 * integer, then the scenes list and the instances. Each instance is built by createInstance
 * according to the placement's ad type and stored in a SparseArray keyed by the instance id.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils.model;

import android.util.SparseArray;

import com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.interstitialad.InterstitialAdInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead.NativeAdInstance;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A placement of the config: its ad type, cache size, caps, scenes and instances. Ad types: 1
 * native, 2 interstitial, 4 splash; native and interstitial placements hold instances of their own
 * kind.
 */
public class AdUnit {
    public static final int TYPE_NATIVE = 1;
    public static final int TYPE_INTERSTITIAL = 2;
    public static final int TYPE_SPLASH = 4;

    private final String placementId;
    private final int adType;
    private final int cacheSize;
    private final int pt;
    private final boolean bidEnabled;
    private final boolean cachedLoad;
    private final String auctionParam;
    private final int frequencyCap;
    private final int frequencyUnit;
    private final Map<Integer, Integer> placementCaps = new LinkedHashMap<>();
    private final List<Scene> scenes = new ArrayList<>();
    private final SparseArray<BaseInstance> instances = new SparseArray<>();
    private volatile int wfAbt;

    public AdUnit(JSONObject json) {
        placementId = json.optString("id");
        adType = json.optInt("type");
        // Absent keys fall back to defaults: cacheSize 1, pt 10 and frequencyUnit 24; the other
        // ints default to 0.
        cacheSize = json.optInt("cacheSize", 1);
        pt = json.optInt("pt", 10);
        // Only the value 1 turns bidding or cached loads on; a missing key, 0 or 2 all mean off.
        bidEnabled = json.optInt("bid") == 1;
        cachedLoad = json.optInt("cachedLoad") == 1;
        auctionParam = json.optString("auctionParam");
        frequencyCap = json.optInt("frequencyCap");
        frequencyUnit = json.optInt("frequencyUnit", 24);
        wfAbt = json.optInt("wfAbt");
        JSONObject caps = json.optJSONObject("caps");
        if (caps != null) {
            for (Iterator<String> keys = caps.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each key must be a decimal integer: a key such as "5" maps to level 5, while a
                // non-numeric key makes the constructor throw NumberFormatException.
                placementCaps.put(Integer.parseInt(key), caps.optInt(key));
            }
        }
        JSONArray sceneArray = json.optJSONArray("scenes");
        for (int i = 0; sceneArray != null && i < sceneArray.length(); i++) {
            scenes.add(new Scene(sceneArray.optJSONObject(i)));
        }
        JSONArray insArray = json.optJSONArray("instances");
        for (int i = 0; insArray != null && i < insArray.length(); i++) {
            BaseInstance instance = createInstance(insArray.optJSONObject(i));
            // Instances are keyed by id, so a later entry with an id already seen replaces the
            // earlier one.
            instances.put(instance.getId(), instance);
        }
    }

    private BaseInstance createInstance(JSONObject json) {
        switch (adType) {
            case TYPE_NATIVE:
                return new NativeAdInstance(placementId, json);
            case TYPE_INTERSTITIAL:
                return new InterstitialAdInstance(placementId, json);
            // Type 4 and any unlisted type get a plain Instance.
            default:
                return new Instance(placementId, json);
        }
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getAdType() {
        return adType;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public int getPt() {
        return pt;
    }

    public boolean isBidEnabled() {
        return bidEnabled;
    }

    /**
     * Whether a bid placement may apply its cached waterfall while the auction runs.
     */
    public boolean allowsCachedLoad() {
        return cachedLoad;
    }

    public String getAuctionParam() {
        return auctionParam;
    }

    public int getFrequencyCap() {
        return frequencyCap;
    }

    public int getFrequencyUnit() {
        return frequencyUnit;
    }

    /**
     * Reload delays in seconds, keyed by level.
     */
    public Map<Integer, Integer> getPlacementCaps() {
        return placementCaps;
    }

    public List<Scene> getScenes() {
        // The scenes come back as a read-only view, whereas getPlacementCaps and getInstances hand
        // out the live collections.
        return Collections.unmodifiableList(scenes);
    }

    public SparseArray<BaseInstance> getInstances() {
        return instances;
    }

    public int getWfAbt() {
        return wfAbt;
    }

    public void setWfAbt(int wfAbt) {
        this.wfAbt = wfAbt;
    }
}
