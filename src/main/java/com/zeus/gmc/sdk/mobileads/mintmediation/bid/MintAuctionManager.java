package com.zeus.gmc.sdk.mobileads.mintmediation.bid;

import android.content.Context;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;


public final class MintAuctionManager {
    public static MintAuctionManager getInstance() {
        throw new UnsupportedOperationException("skeleton");
    }
    public void initBid(Context context, InitConfig config) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void bid(Context context, String placementId, String auctionParam, boolean bidPlacement, AuctionCallback callback) {
        throw new UnsupportedOperationException("skeleton");
    }
}
