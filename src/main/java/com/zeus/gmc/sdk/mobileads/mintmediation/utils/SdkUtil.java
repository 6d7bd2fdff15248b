package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.app.Application;
import android.content.Context;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;


public final class SdkUtil {
    public static void printApiLog(Object... args) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static boolean isAutoInitMode(Application application) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static Error banRun(Context context, String appKey) {
        throw new UnsupportedOperationException("skeleton");
    }
}
