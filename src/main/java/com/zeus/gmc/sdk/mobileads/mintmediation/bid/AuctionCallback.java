package com.zeus.gmc.sdk.mobileads.mintmediation.bid;

import java.util.List;

public interface AuctionCallback {
    /**
     * @param loadBids the bids to load with
     * @param allBids  every bid the auction got
     */
    void onBidComplete(List<MintBidResponse> loadBids, List<MintBidResponse> allBids);
}
