/*
 * Builds a small JSON notice per instance and bid, adds a win flag or a loss reason, and POSTs it
 * without waiting. The notice URL is read from the cached config at send time, not when the notice
 * is made. Sending is fire-and-forget: responses and failures are only logged, and nothing is
 * retried.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.bid;

import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.JsonHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ByteArrayBody;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequests;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The win and loss notices of bids: each one a POST of {"iid", "price", "win": 1} or {"iid",
 * "price", "reason"} to the config's notice URL.
 */
public final class AuctionUtil {
    private static final String TAG = "AuctionUtil";
    /**
     * Used for both the connect and the read timeout, 30 seconds each.
     */
    private static final int TIMEOUT_MS = 30000;

    private AuctionUtil() {
    }

    /**
     * Example: instance id 7 with a 1.5 bid sends a body such as {"iid":7,"price":1.5,"win":1}.
     */
    public static void notifyWin(BaseInstance instance, MintBidResponse bid) {
        JSONObject notice = createNotice(instance, bid);
        if (notice != null) {
            JsonHelper.put(notice, "win", 1);
            send(notice);
        }
    }

    /**
     * The reason is sent as given; callers pass an int such as a BidLoseReason value, e.g. 102 for
     * a bid outbid.
     */
    public static void notifyLose(BaseInstance instance, MintBidResponse bid, int reason) {
        JSONObject notice = createNotice(instance, bid);
        if (notice != null) {
            JsonHelper.put(notice, "reason", reason);
            send(notice);
        }
    }

    /**
     * One loss notice for each instance of the map, all with the same reason.
     */
    public static void notifyLose(Map<BaseInstance, MintBidResponse> losers, int reason) {
        // A null map sends nothing; an empty map loops zero times.
        if (losers == null) {
            return;
        }
        for (Map.Entry<BaseInstance, MintBidResponse> entry : losers.entrySet()) {
            notifyLose(entry.getKey(), entry.getValue(), reason);
        }
    }

    private static JSONObject createNotice(BaseInstance instance, MintBidResponse bid) {
        // A missing instance or bid gives no notice, so both notify methods skip sending.
        if (instance == null || bid == null) {
            return null;
        }
        JSONObject notice = new JSONObject();
        JsonHelper.put(notice, "iid", instance.getId());
        JsonHelper.put(notice, "price", bid.getPrice());
        return notice;
    }

    private static void send(JSONObject notice) {
        // Reads the config cached under "Config" each time, so a config refreshed later is used by
        // later notices.
        InitConfig config = CacheManager.getInstance().get("Config", InitConfig.class);
        if (config == null || TextUtils.isEmpty(config.getNoticeUrl())) {
            // Without a config or URL the notice is only logged and is lost; it is not queued for
            // later.
            MLog.e(TAG, "no notice url, notice dropped: " + notice);
            return;
        }
        HttpRequests.postRequestBuilder()
                .url(config.getNoticeUrl())
                .body(new ByteArrayBody(notice.toString().getBytes(StandardCharsets.UTF_8)))
                .connectTimeout(TIMEOUT_MS)
                .readTimeout(TIMEOUT_MS)
                .build()
                .performRequest(new HttpRequest.RequestCallback() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // Logs -1 in place of a status code when the callback gets no response.
                        MLog.d(TAG, "notice " + notice + " answered " + (response == null ? -1 : response.getCode()));
                        // The response is closed once its code is read, since its body is not
                        // used.
                        IoUtils.closeQuietly(response);
                    }

                    @Override
                    public void onRequestFailed(Error error) {
                        MLog.e(TAG, "notice " + notice + " failed: " + error);
                    }
                });
    }
}
