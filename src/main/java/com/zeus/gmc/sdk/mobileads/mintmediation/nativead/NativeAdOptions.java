package com.zeus.gmc.sdk.mobileads.mintmediation.nativead;

/**
 * Options of a native ad load; the ad networks here take none.
 */
public class NativeAdOptions {
}
