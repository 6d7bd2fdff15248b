package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.os.SystemClock;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Scene;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Frequency caps of placements, scenes and instances: each keeps the times of its impressions in
 * memory, and is blocked once the impressions within the last frequencyUnit hours reach
 * frequencyCap. A cap of 0 or less never blocks; a unit of 0 or less counts the whole session.
 */
public final class AdRateUtil {
    private static final long HOUR_MS = 60L * 60L * 1000L;
    private static final Map<String, Deque<Long>> IMPRESSIONS = new HashMap<>();

    private AdRateUtil() {
    }

    public static boolean shouldBlockPlacement(AdUnit adUnit) {
        return adUnit != null && isCapped(placementKey(adUnit.getPlacementId()),
                adUnit.getFrequencyCap(), adUnit.getFrequencyUnit());
    }

    public static boolean shouldBlockScene(String placementId, Scene scene) {
        return scene != null && isCapped(sceneKey(placementId, scene),
                scene.getFrequencyCap(), scene.getFrequencyUnit());
    }

    /**
     * The key is the placement id the instance is loaded for.
     */
    public static boolean shouldBlockInstance(String key, Instance instance) {
        return instance != null && isCapped(instanceKey(key, instance),
                instance.getFrequencyCap(), instance.getFrequencyUnit());
    }

    /**
     * Records one impression of the placement, of its instance (keyed by the placement id) and,
     * when given, of its scene.
     */
    public static void recordImpression(String placementId, Scene scene, Instance instance) {
        long now = SystemClock.elapsedRealtime();
        synchronized (IMPRESSIONS) {
            add(placementKey(placementId), now);
            if (scene != null) {
                add(sceneKey(placementId, scene), now);
            }
            if (instance != null) {
                add(instanceKey(placementId, instance), now);
            }
        }
    }

    private static void add(String key, long time) {
        Deque<Long> times = IMPRESSIONS.get(key);
        if (times == null) {
            times = new ArrayDeque<>();
            IMPRESSIONS.put(key, times);
        }
        times.addLast(time);
    }

    private static boolean isCapped(String key, int cap, int unitHours) {
        if (cap <= 0) {
            return false;
        }
        synchronized (IMPRESSIONS) {
            Deque<Long> times = IMPRESSIONS.get(key);
            if (times == null) {
                return false;
            }
            if (unitHours > 0) {
                // times are in order, so those before the period are at the head
                long since = SystemClock.elapsedRealtime() - unitHours * HOUR_MS;
                for (Iterator<Long> it = times.iterator(); it.hasNext() && it.next() <= since; ) {
                    it.remove();
                }
            }
            return times.size() >= cap;
        }
    }

    private static String placementKey(String placementId) {
        return "p_" + placementId;
    }

    private static String sceneKey(String placementId, Scene scene) {
        return "s_" + placementId + "_" + scene.getId();
    }

    private static String instanceKey(String key, Instance instance) {
        return "i_" + key + "_" + instance.getId();
    }
}
