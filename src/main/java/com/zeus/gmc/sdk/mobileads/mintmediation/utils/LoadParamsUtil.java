package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintBidResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import java.util.HashMap;
import java.util.Map;

/**
 * The params an adapter gets with a load or a bid request of an instance.
 */
public final class LoadParamsUtil {
    private LoadParamsUtil() {
    }

    /**
     * A mutable map: "pid", "iid", "key", "price" (the bid's price when a bid is given, else the
     * instance's) and, with a bid, "bid" (its price).
     */
    public static Map<String, Object> buildRequestParams(Instance instance, MintBidResponse bid) {
        Map<String, Object> params = new HashMap<>();
        if (instance == null) {
            return params;
        }
        params.put("pid", instance.getPlacementId());
        params.put("iid", instance.getId());
        params.put("key", instance.getKey());
        params.put("price", bid != null ? String.valueOf(bid.getPrice()) : instance.getPrice());
        if (bid != null) {
            params.put("bid", bid.getPrice());
        }
        return params;
    }
}
