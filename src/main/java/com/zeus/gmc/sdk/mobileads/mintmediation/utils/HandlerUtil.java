package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private HandlerUtil() {
    }

    /**
     * Runs the task at once when called on the UI thread, else posts it there.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
