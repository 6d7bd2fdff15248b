package com.zeus.gmc.sdk.mobileads.mintmediation.utils.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ExecutorType;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.TaskExecutor;

/**
 * Reads the advertising id that the device exposes (secure setting "advertising_id").
 */
public final class AdvertisingIdClient {
    private static final String SETTING_ADVERTISING_ID = "advertising_id";

    public interface Callback {
        void onGaid(String gaid);
    }

    private AdvertisingIdClient() {
    }

    /**
     * Reads the id off the UI thread and calls back, on that thread, only when the device has one.
     */
    public static void getGaid(Context context, Callback callback) {
        if (context == null || callback == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        TaskExecutor.execute(ExecutorType.WorkExecutor, () -> {
            String gaid = Settings.Secure.getString(appContext.getContentResolver(), SETTING_ADVERTISING_ID);
            if (!TextUtils.isEmpty(gaid)) {
                callback.onGaid(gaid);
            }
        });
    }
}
