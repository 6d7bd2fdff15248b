package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import android.util.SparseArray;

/**
 * The text of the ad status codes that AbstractAdsManager.getAdStatus and AdEventTracker report.
 */
public final class CodeMessages {
    private static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        MESSAGES.put(0, "SDK not initialized");
        MESSAGES.put(1, "Placement has no instance");
        MESSAGES.put(2, "Placement not found");
        MESSAGES.put(3, "Ad is loading");
        MESSAGES.put(4, "No fill");
        MESSAGES.put(5, "Load retries exhausted");
        MESSAGES.put(6, "Placement capped");
        MESSAGES.put(7, "Load exception");
        MESSAGES.put(8, "Ad is showing");
        MESSAGES.put(11, "Ad not loaded yet");
        MESSAGES.put(12, "Server error");
        MESSAGES.put(13, "No ad");
        MESSAGES.put(14, "Ad not ready");
        MESSAGES.put(15, "Ad available but not ready at its network");
        MESSAGES.put(16, "Ad ready but expired");
    }

    private CodeMessages() {
    }

    /**
     * The text of the status code; an unknown code gives "Unknown status" and the code.
     */
    public static String getMessage(int code) {
        return MESSAGES.get(code, "Unknown status " + code);
    }
}
