package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper;

import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintBidResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.CloseReason;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.Retrier;
import java.util.List;
import java.util.Map;


public final class RequestHelper {

    public interface LoadCallback {
        void onCacheLoaded(BaseInstance[] instances, int wfAbt, boolean bidCached);

        void startBidding();

        void onLoadError(Error error);
    }

    public interface BidCallback {
        void onBidResult(BaseInstance[] instances, int wfAbt, Map<Integer, MintBidResponse> bids);

        void onLoadError(Error error);
    }

    public static void startLoad(AdConfig adConfig, CloseReason.LoadType loadType, List<Instance> instances, LoadCallback callback) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static Retrier startBidLoad(AdConfig adConfig, CloseReason.LoadType loadType, List<MintBidResponse> loadBids, List<MintBidResponse> allBids, List<Instance> instances, BidCallback callback) {
        throw new UnsupportedOperationException("skeleton");
    }
}
