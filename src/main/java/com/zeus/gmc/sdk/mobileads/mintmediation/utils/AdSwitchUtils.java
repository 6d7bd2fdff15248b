package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.content.Context;


public final class AdSwitchUtils {
    public static void queryIsAdSwitchOFF(Context context) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static boolean getIsAdSwitchOff() {
        throw new UnsupportedOperationException("skeleton");
    }
}
