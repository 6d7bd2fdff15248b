package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

public final class GzipUtils {
    private GzipUtils() {
    }

    public static byte[] compress(byte[] data) {
        throw new UnsupportedOperationException("skeleton");
    }

    public static byte[] decompress(byte[] data) {
        throw new UnsupportedOperationException("skeleton");
    }
}
