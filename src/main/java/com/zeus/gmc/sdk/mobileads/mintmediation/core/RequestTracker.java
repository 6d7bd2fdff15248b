package com.zeus.gmc.sdk.mobileads.mintmediation.core;

/**
 * The placement a manager makes its requests for.
 */
public class RequestTracker {
    private volatile String placementId = "";

    public void setPlacementId(String placementId) {
        this.placementId = placementId == null ? "" : placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
