package com.zeus.gmc.sdk.mobileads.mintmediation.utils.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Debug mode of the SDK: on when the host app is a debuggable build.
 */
public final class DebugHelper {
    private static volatile boolean enabled;

    private DebugHelper() {
    }

    public static void init(Context context) {
        if (context != null) {
            enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
