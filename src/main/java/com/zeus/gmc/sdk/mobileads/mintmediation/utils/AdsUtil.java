package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;


public final class AdsUtil {
    public static void loadBlockedReport(String placementId, Error error) {
        throw new UnsupportedOperationException("skeleton");
    }
}
