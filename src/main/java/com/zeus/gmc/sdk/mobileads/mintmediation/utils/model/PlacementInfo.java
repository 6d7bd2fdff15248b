package com.zeus.gmc.sdk.mobileads.mintmediation.utils.model;

/**
 * Builds the AdConfig of a placement for an ad type.
 */
public class PlacementInfo {
    private final String placementId;

    public PlacementInfo(String placementId) {
        this.placementId = placementId;
    }

    public AdConfig getPlacementInfo(int adType) {
        return new AdConfig(placementId, adType);
    }
}
