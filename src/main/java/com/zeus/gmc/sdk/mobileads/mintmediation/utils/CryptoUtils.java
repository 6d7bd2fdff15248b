package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

public final class CryptoUtils {
    private CryptoUtils() {
    }

    public static byte[] generateMasterKey() throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }

    public static byte[] encrypt(byte[] masterKey, byte[] publicKey) throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }
}
