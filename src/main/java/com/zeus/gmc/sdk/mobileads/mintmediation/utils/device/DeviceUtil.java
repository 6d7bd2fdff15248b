package com.zeus.gmc.sdk.mobileads.mintmediation.utils.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.JsonHelper;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The device info that the config request carries, and the start time of this session.
 */
public final class DeviceUtil {
    private static volatile long sessionStart;

    private DeviceUtil() {
    }

    /**
     * Marks the start of the session; later calls keep the first time.
     */
    public static void initSessionTime() {
        if (sessionStart == 0) {
            sessionStart = System.currentTimeMillis();
        }
    }

    /**
     * Model, make, OS version, language, screen size in pixels and session start of the device.
     */
    public static JSONObject preFetchDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        JsonHelper.put(info, "model", Build.MODEL);
        JsonHelper.put(info, "make", Build.MANUFACTURER);
        JsonHelper.put(info, "os", "Android");
        JsonHelper.put(info, "osv", Build.VERSION.RELEASE);
        JsonHelper.put(info, "lang", Locale.getDefault().getLanguage());
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            JsonHelper.put(info, "w", metrics.widthPixels);
            JsonHelper.put(info, "h", metrics.heightPixels);
        }
        JsonHelper.put(info, "session", sessionStart);
        return info;
    }
}
