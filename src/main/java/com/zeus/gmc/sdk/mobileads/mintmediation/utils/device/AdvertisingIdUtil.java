package com.zeus.gmc.sdk.mobileads.mintmediation.utils.device;

import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.SharedPreferencesUtils;

/**
 * The advertising id saved by init.
 */
public final class AdvertisingIdUtil {
    private AdvertisingIdUtil() {
    }

    /**
     * The saved advertising id, or null when none is saved.
     */
    public static String getGaid() {
        String gaid = SharedPreferencesUtils.getInstance().getString("AdvertisingId");
        return TextUtils.isEmpty(gaid) ? null : gaid;
    }
}
