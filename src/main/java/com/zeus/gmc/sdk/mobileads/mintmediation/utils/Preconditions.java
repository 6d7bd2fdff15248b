package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

public final class Preconditions {
    private Preconditions() {
    }

    public static boolean checkNotNull(Object object) {
        return object != null;
    }
}
