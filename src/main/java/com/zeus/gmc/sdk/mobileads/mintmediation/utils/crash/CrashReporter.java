package com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash;

import android.content.Context;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;

/**
 * Reports exceptions that the SDK caught, so that they are not lost silently.
 */
public final class CrashReporter {
    private static final String TAG = "CrashReporter";
    private volatile String packageName = "";

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return InstanceHolder.instance;
    }

    public void init(Context context) {
        packageName = context.getPackageName();
    }

    public void report(Throwable throwable) {
        if (throwable != null) {
            MLog.e(TAG, "caught in " + packageName, throwable);
        }
    }

    private static final class InstanceHolder {
        private static final CrashReporter instance = new CrashReporter();
    }
}
