package com.zeus.gmc.sdk.mobileads.mintmediation.core;


public final class CodeMessages {
    public static String getMessage(int code) {
        throw new UnsupportedOperationException("skeleton");
    }
}
