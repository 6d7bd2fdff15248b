package com.zeus.gmc.sdk.mobileads.mintmediation.mediation;

/**
 * The result of an ad network's init, by mediation id.
 */
public interface CustomAdInitTimeoutCallback {
    void onAdapterInitSucceed(int mediationId);

    void onAdapterInitFailed(int mediationId, AdapterError error);

    void onAdapterInitTimeout(int mediationId, AdapterError error);
}
