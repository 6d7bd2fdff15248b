package com.zeus.gmc.sdk.mobileads.mintmediation.utils.debug;

import android.content.Context;


public final class DebugHelper {
    public static void init(Context context) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static boolean isEnabled() {
        throw new UnsupportedOperationException("skeleton");
    }
}
