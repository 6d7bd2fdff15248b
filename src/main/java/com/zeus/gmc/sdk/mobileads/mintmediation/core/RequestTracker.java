package com.zeus.gmc.sdk.mobileads.mintmediation.core;


public class RequestTracker {
    public void setPlacementId(String placementId) {
        throw new UnsupportedOperationException("skeleton");
    }
}
