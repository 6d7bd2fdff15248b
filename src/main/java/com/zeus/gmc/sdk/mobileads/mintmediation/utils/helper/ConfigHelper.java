package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.core.ConnectivityObserverHub;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.JsonHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.SdkUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.SharedPreferencesUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ByteArrayBody;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequests;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ResponseBody2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's config: its request to the config server (whose URL is the host app's setting
 * "mintmediation.config_url"), the copy saved from the last answer, the copy bundled in the
 * app's assets ("mint_config.json"), and parsing.
 */
public final class ConfigHelper {
    private static final String TAG = "ConfigHelper";
    private static final String META_CONFIG_URL = "mintmediation.config_url";
    private static final String SAVED_CONFIG_KEY = "Config";
    private static final String ASSETS_CONFIG_FILE = "mint_config.json";
    private static final int TIMEOUT_MS = 30000;

    /** Source of the config content read last, and of the config parsed last (-1: none yet). */
    private static volatile int readSource = 0;
    private static volatile int source = -1;

    private ConfigHelper() {
    }

    /**
     * Posts the app key, channel and device info to the config server. Without network the callback
     * gets a null response when a local config can be used, else a failure; without the URL
     * setting, a failure.
     */
    public static void requestConfig(String appKey, HttpRequest.RequestCallback callback) {
        Context context = ContextProvider.INSTANCE.getContext();
        Bundle metaData = SdkUtil.getMetaData(context);
        String url = metaData == null ? null : metaData.getString(META_CONFIG_URL);
        if (TextUtils.isEmpty(url)) {
            callback.onRequestFailed(ErrorBuilder.build(135, "No config url: set meta-data " + META_CONFIG_URL));
            return;
        }
        if (!ConnectivityObserverHub.isConnected(context)) {
            if (canUseLocalConfig()) {
                callback.onResponse(null);
            } else {
                callback.onRequestFailed(ErrorBuilder.build(135, "No network connection"));
            }
            return;
        }
        JSONObject body = new JSONObject();
        JsonHelper.put(body, "appKey", appKey);
        JsonHelper.put(body, "channel", CacheManager.getInstance().get("AppChannel", String.class));
        JsonHelper.put(body, "device", CacheManager.getInstance().get("DeviceInfo", JSONObject.class));
        HttpRequests.postRequestBuilder()
                .url(url)
                .body(new ByteArrayBody(body.toString().getBytes(StandardCharsets.UTF_8)))
                .connectTimeout(TIMEOUT_MS)
                .readTimeout(TIMEOUT_MS)
                .encryptable(true)
                .build()
                .performRequest(callback);
    }

    /**
     * The body of a config answer.
     *
     * @throws IOException when the answer has no body or it cannot be read
     */
    public static byte[] checkResponse(NetworkResponse response) throws Exception {
        ResponseBody2 body = response == null ? null : response.getBody();
        if (body == null) {
            throw new IOException("config response has no body");
        }
        byte[] data = IoUtils.readFully(body.stream());
        readSource = 0;
        return data;
    }

    /**
     * Saves a config for a later start without network; content that does not parse into a
     * config does not replace the saved one.
     */
    public static void saveConfig(String content) {
        if (toJson(content) != null) {
            SharedPreferencesUtils.getInstance().put(SAVED_CONFIG_KEY, content);
        }
    }

    /**
     * The saved config, or null when none is saved.
     */
    public static String getLocalConfig() {
        String content = SharedPreferencesUtils.getInstance().getString(SAVED_CONFIG_KEY);
        if (!TextUtils.isEmpty(content)) {
            readSource = 1;
        }
        return content;
    }

    /**
     * The config bundled in the app's assets, or null when the app has none.
     */
    public static String getAssetsConfig() {
        String content = readAssetsConfig();
        if (content != null) {
            readSource = 2;
        }
        return content;
    }

    /**
     * Whether a local config, saved or in the assets, can stand in for the server's answer.
     */
    public static boolean canUseLocalConfig() {
        return !TextUtils.isEmpty(SharedPreferencesUtils.getInstance().getString(SAVED_CONFIG_KEY))
                || readAssetsConfig() != null;
    }

    /**
     * The config of the content, or null when it does not parse or has no placements.
     */
    public static InitConfig parseConfig(String content) {
        JSONObject json = toJson(content);
        if (json == null) {
            return null;
        }
        try {
            InitConfig config = new InitConfig(json);
            source = readSource;
            return config;
        } catch (Exception e) {
            MLog.e(TAG, "config parse failed", e);
            return null;
        }
    }

    /**
     * Where the config parsed last came from: 0 the network, 1 the saved copy, 2 the assets;
     * -1 before any.
     */
    public static int getSource() {
        return source;
    }

    private static JSONObject toJson(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(content);
            JSONArray placements = json.optJSONArray("placements");
            return placements == null || placements.length() == 0 ? null : json;
        } catch (Exception e) {
            return null;
        }
    }

    private static String readAssetsConfig() {
        Context context = ContextProvider.INSTANCE.getContext();
        if (context == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(ASSETS_CONFIG_FILE);
            return new String(IoUtils.readFully(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
