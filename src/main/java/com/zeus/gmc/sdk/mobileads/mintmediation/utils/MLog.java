package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.util.Log;

/**
 * The SDK's log, under one tag prefix.
 */
public final class MLog {
    private static final String PREFIX = "Mint-";

    private MLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(PREFIX + tag, String.valueOf(msg), tr);
    }

    public static void v(String tag, String msg) {
        Log.v(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(PREFIX + tag, String.valueOf(msg), tr);
    }
}
