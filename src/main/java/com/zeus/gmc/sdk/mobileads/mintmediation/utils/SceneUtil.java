package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Scene;

public final class SceneUtil {
    private SceneUtil() {
    }

    /**
     * The scene of the ad unit named sceneName; without a name, its default scene. Null when the
     * unit is null or has no such scene.
     */
    public static Scene getScene(AdUnit adUnit, String sceneName) {
        if (adUnit == null) {
            return null;
        }
        for (Scene scene : adUnit.getScenes()) {
            if (TextUtils.isEmpty(sceneName) ? scene.isDefault() : sceneName.equals(scene.getName())) {
                return scene;
            }
        }
        return null;
    }
}
