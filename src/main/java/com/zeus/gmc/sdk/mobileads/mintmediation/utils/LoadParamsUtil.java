package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintBidResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import java.util.Map;


public final class LoadParamsUtil {
    public static Map<String, Object> buildRequestParams(Instance instance, MintBidResponse bid) {
        throw new UnsupportedOperationException("skeleton");
    }
}
