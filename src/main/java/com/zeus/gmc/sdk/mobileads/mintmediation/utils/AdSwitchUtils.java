package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * The device's switch of personalised ads: the setting "mint_ad_switch_off" (global, else secure),
 * where 1 means ads are switched off.
 */
public final class AdSwitchUtils {
    private static final String SETTING_AD_SWITCH_OFF = "mint_ad_switch_off";
    private static volatile boolean adSwitchOff;

    private AdSwitchUtils() {
    }

    /**
     * Reads the switch and keeps it for getIsAdSwitchOff.
     */
    public static void queryIsAdSwitchOFF(Context context) {
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        int value = Settings.Global.getInt(resolver, SETTING_AD_SWITCH_OFF, -1);
        if (value == -1) {
            value = Settings.Secure.getInt(resolver, SETTING_AD_SWITCH_OFF, 0);
        }
        adSwitchOff = value == 1;
    }

    /**
     * Whether the device's ad switch was off when last queried.
     */
    public static boolean getIsAdSwitchOff() {
        return adSwitchOff;
    }
}
