/*
 * Looks up an ad unit by ad type and resolves a scene within it by tag. The capping check asks the
 * rate utility whether the scene is blocked and reports a capped or not-capped event on every
 * call, whatever the outcome.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdRateUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdUnitRepository;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.SceneUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.event.AdEventTracker;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Scene;

public abstract class AdSceneHelper {
    protected static Scene getSceneInfo(int adType, String sceneTag) {
        AdUnit unit = AdUnitRepository.getAdUnitByType(adType);
        return SceneUtil.getScene(unit, sceneTag);
    }

    public static Scene getSceneInfo(String sceneTag) {
        return null;
    }

    protected static boolean isSceneCapped(int adType, String sceneTag) {
        AdUnit adUnit = AdUnitRepository.getAdUnitByType(adType);
        Scene scene = SceneUtil.getScene(adUnit, sceneTag);
        // A missing ad unit falls back to an empty placement id and a missing scene to id 0, so
        // the rate check and the event report still run without a null check by the caller.
        boolean isBlocked = AdRateUtil.shouldBlockScene(adUnit == null ? "" : adUnit.getPlacementId(), scene);
        int sceneId = scene == null ? 0 : scene.getId();
        String unitTag = adUnit == null ? "" : adUnit.getPlacementId();
        if (isBlocked) {
            AdEventTracker.getInstance().reportSceneCapped(unitTag, sceneId);
        } else {
            AdEventTracker.getInstance().reportSceneNotCapped(unitTag, sceneId);
        }
        return isBlocked;
    }

    public static boolean isSceneCapped(String scene) {
        return false;
    }

}
