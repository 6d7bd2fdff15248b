package com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache;


public final class SharedPreferencesUtils {
    public static SharedPreferencesUtils getInstance() {
        throw new UnsupportedOperationException("skeleton");
    }
    public void put(String key, String value) {
        throw new UnsupportedOperationException("skeleton");
    }
    public void putInt(String key, int value) {
        throw new UnsupportedOperationException("skeleton");
    }
}
