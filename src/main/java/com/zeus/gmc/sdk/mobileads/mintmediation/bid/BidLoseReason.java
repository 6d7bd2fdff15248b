package com.zeus.gmc.sdk.mobileads.mintmediation.bid;

/**
 * Why a bid lost, as its loss notice tells the ad network.
 */
public enum BidLoseReason {
    INTERNAL(1),
    LOST_TO_HIGHER_BIDDER(102),
    INVENTORY_DID_NOT_MATERIALISE(4);

    private final int value;

    BidLoseReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
