package com.zeus.gmc.sdk.mobileads.mintmediation.utils.device;

import android.content.Context;
import org.json.JSONObject;


public final class DeviceUtil {
    public static void initSessionTime() {
        throw new UnsupportedOperationException("skeleton");
    }
    public static JSONObject preFetchDeviceInfo(Context context) {
        throw new UnsupportedOperationException("skeleton");
    }
}
