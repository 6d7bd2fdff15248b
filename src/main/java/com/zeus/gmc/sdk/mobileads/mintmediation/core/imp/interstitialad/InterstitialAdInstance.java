package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.interstitialad;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import org.json.JSONObject;

/**
 * An instance of an interstitial placement.
 */
public class InterstitialAdInstance extends Instance {
    public InterstitialAdInstance(String placementId, JSONObject json) {
        super(placementId, json);
    }

    /**
     * Drops the loaded ad: its object is released and the instance is NOT_AVAILABLE.
     */
    public void dismiss() {
        setObject(null);
        setMediationState(MediationState.NOT_AVAILABLE);
    }
}
