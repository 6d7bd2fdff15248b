package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdRateUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdUnitRepository;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.SceneUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Scene;

import java.util.Map;

/**
 * Records an opened ad as one impression of its placement, instance and scene, which AdRateUtil
 * caps on.
 */
public final class OpenTracker {
    private OpenTracker() {
    }

    /**
     * The settings are an AdConfig's: "pid" names the placement (else the instance's), "scene"
     * the scene shown in (else the placement's default scene).
     */
    public static void trackOpen(Instance instance, Map<String, Object> settings) {
        Object pid = settings == null ? null : settings.get("pid");
        String placementId = pid != null ? String.valueOf(pid)
                : instance != null ? instance.getPlacementId() : null;
        if (placementId == null) {
            return;
        }
        Object scene = settings == null ? null : settings.get("scene");
        Scene openScene = scene instanceof Scene ? (Scene) scene
                : SceneUtil.getScene(AdUnitRepository.getAdUnit(placementId), null);
        AdRateUtil.recordImpression(placementId, openScene, instance);
    }
}
