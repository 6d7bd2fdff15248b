package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.event.AdEventTracker;

/**
 * Reports about ad loads.
 */
public final class AdsUtil {
    private AdsUtil() {
    }

    /**
     * Reports a load that was refused before it started, with the reason.
     */
    public static void loadBlockedReport(String placementId, Error error) {
        AdEventTracker.getInstance().reportLoadFailure(placementId, error);
    }
}
