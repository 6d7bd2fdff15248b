package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse;


public final class ConfigHelper {
    public static void requestConfig(String appKey, HttpRequest.RequestCallback callback) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static byte[] checkResponse(NetworkResponse response) throws Exception {
        throw new UnsupportedOperationException("skeleton");
    }
    public static void saveConfig(String content) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static String getLocalConfig() {
        throw new UnsupportedOperationException("skeleton");
    }
    public static String getAssetsConfig() {
        throw new UnsupportedOperationException("skeleton");
    }
    public static boolean canUseLocalConfig() {
        throw new UnsupportedOperationException("skeleton");
    }
    public static InitConfig parseConfig(String content) {
        throw new UnsupportedOperationException("skeleton");
    }
    public static int getSource() {
        throw new UnsupportedOperationException("skeleton");
    }
}
