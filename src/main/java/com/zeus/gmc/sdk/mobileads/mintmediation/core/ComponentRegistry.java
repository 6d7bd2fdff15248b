package com.zeus.gmc.sdk.mobileads.mintmediation.core;


public final class ComponentRegistry {
    public static ComponentRegistry getInstance() {
        throw new UnsupportedOperationException("skeleton");
    }
    public static ConnectivityObserverHub getConnectivityHub() {
        throw new UnsupportedOperationException("skeleton");
    }
    public void register(AbstractAdsManager manager) {
        throw new UnsupportedOperationException("skeleton");
    }
}
