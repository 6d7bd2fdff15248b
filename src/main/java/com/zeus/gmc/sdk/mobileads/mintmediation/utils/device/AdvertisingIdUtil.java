package com.zeus.gmc.sdk.mobileads.mintmediation.utils.device;


public final class AdvertisingIdUtil {
    public static String getGaid() {
        throw new UnsupportedOperationException("skeleton");
    }
}
