package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.content.Context;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.CustomAdInitTimeoutCallback;


public final class AdapterUtil {
    public static BaseAdsAdapter getAdapter(int mediationId) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static boolean isAdNetworkInitSucceed(int mediationId) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static void initAdNetworkWithDefaultConfig(Context context, int mediationId, long timeout, CustomAdInitTimeoutCallback callback) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static void startCheckAdapterAndSDKVersion(Context context) {
        throw new UnsupportedOperationException("skeleton");
    }
}
