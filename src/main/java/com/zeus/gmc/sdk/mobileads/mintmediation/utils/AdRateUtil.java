package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Scene;


public final class AdRateUtil {
    public static boolean shouldBlockPlacement(AdUnit adUnit) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static boolean shouldBlockScene(String placementId, Scene scene) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static boolean shouldBlockInstance(String key, Instance instance) {
        throw new UnsupportedOperationException("skeleton");
    }
}
