package com.zeus.gmc.sdk.mobileads.mintmediation.bid;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance;
import java.util.Map;


public final class AuctionUtil {
    public static void notifyWin(BaseInstance instance, MintBidResponse bid) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static void notifyLose(BaseInstance instance, MintBidResponse bid, int reason) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static void notifyLose(Map<BaseInstance, MintBidResponse> losers, int reason) {
        throw new UnsupportedOperationException("skeleton");
    }
}
