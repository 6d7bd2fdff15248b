package com.zeus.gmc.sdk.mobileads.mintmediation.utils.device;

import android.content.Context;


public final class AdvertisingIdClient {

    public interface Callback {
        void onGaid(String gaid);
    }

    public static void getGaid(Context context, Callback callback) {
        throw new UnsupportedOperationException("skeleton");
    }
}
