package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.debug.DebugHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder;

/**
 * SDK-wide helpers: API logs, the host app's settings and the checks before init.
 */
public final class SdkUtil {
    private static final String TAG = "MintApi";
    private static final String META_AUTO_INIT = "mintmediation.auto_init";

    private SdkUtil() {
    }

    /**
     * Logs the calls of the SDK's API and its callbacks, in debug mode only.
     */
    public static void printApiLog(Object... args) {
        if (!DebugHelper.isEnabled() || args == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(arg);
        }
        MLog.d(TAG, builder.toString());
    }

    /**
     * The app's setting "mintmediation.auto_init"; true when the app does not give it.
     */
    public static boolean isAutoInitMode(Application application) {
        Bundle metaData = getMetaData(application);
        return metaData == null || metaData.getBoolean(META_AUTO_INIT, true);
    }

    /**
     * Error 132 when init cannot run: no context or an empty app key; else null.
     */
    public static Error banRun(Context context, String appKey) {
        if (context == null || TextUtils.isEmpty(appKey)) {
            return ErrorBuilder.build(132);
        }
        return null;
    }

    /**
     * The meta-data of the host app's manifest, or null when it has none.
     */
    public static Bundle getMetaData(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
