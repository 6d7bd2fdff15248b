package com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.interstitialad;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import org.json.JSONObject;


public class InterstitialAdInstance extends Instance {
    public InterstitialAdInstance(String placementId, JSONObject json) {
        super(placementId, json);
    }

    public void dismiss() {
        throw new UnsupportedOperationException("skeleton");
    }
}
