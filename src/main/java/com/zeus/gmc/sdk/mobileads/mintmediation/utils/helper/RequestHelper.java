package com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper;

import android.text.TextUtils;
import android.util.SparseArray;

import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintBidResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.CloseReason;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdUnitRepository;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.InstanceUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.IoUtils;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.ByteArrayBody;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequest;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.HttpRequests;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.NetworkResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.Retrier;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The waterfall requests of a placement: the config's waterfall for a plain placement, and for a
 * bidding one the load request that sends the auction's bids to the config's load URL, whose
 * answer orders the instances.
 */
public final class RequestHelper {
    private static final String TAG = "RequestHelper";
    private static final int TIMEOUT_MS = 30000;
    /** Delays (seconds) of the retries of a failed bid load. */
    private static final int[] RETRY_TIMEOUTS = {1, 2, 4};

    public interface LoadCallback {
        void onCacheLoaded(BaseInstance[] instances, int wfAbt, boolean bidCached);

        void startBidding();

        void onLoadError(Error error);
    }

    public interface BidCallback {
        void onBidResult(BaseInstance[] instances, int wfAbt, Map<Integer, MintBidResponse> bids);

        void onLoadError(Error error);
    }

    private RequestHelper() {
    }

    /**
     * Starts the load of the placement: a missing placement fails with 231; a bidding placement
     * applies its cached waterfall while the auction runs when it allows cached loads, else starts
     * bidding; any other gets its waterfall in index order.
     */
    public static void startLoad(AdConfig adConfig, CloseReason.LoadType loadType, List<Instance> instances,
                                 LoadCallback callback) {
        AdUnit adUnit = adConfig == null ? null : AdUnitRepository.getAdUnit(adConfig.getPlacementId());
        if (adUnit == null) {
            callback.onLoadError(ErrorBuilder.build(231, "Config is not contain this placement"));
            return;
        }
        if (!adUnit.isBidEnabled()) {
            callback.onCacheLoaded(waterfall(adUnit, instances), adUnit.getWfAbt(), false);
        } else if (adUnit.allowsCachedLoad()) {
            callback.onCacheLoaded(waterfall(adUnit, instances), adUnit.getWfAbt(), true);
        } else {
            callback.startBidding();
        }
    }

    /**
     * POSTs {"pid", "loadType", "bids": [{"iid", "price"}], "ins": [waterfall ids]} to the config's
     * load URL; its answer {"abt", "ins": [ids]} gives onBidResult the instances in the server's
     * order with the load bids by instance id (allBids, the auction's every answer, is not sent:
     * the server orders by the bids to load with). A non-200 answer fails with 231, a failed request
     * with 261.
     *
     * @return the request's Retrier, which starts a pending retry at once; null when no request
     * was made
     */
    public static Retrier startBidLoad(AdConfig adConfig, CloseReason.LoadType loadType,
                                       List<MintBidResponse> loadBids, List<MintBidResponse> allBids,
                                       List<Instance> instances, BidCallback callback) {
        AdUnit adUnit = adConfig == null ? null : AdUnitRepository.getAdUnit(adConfig.getPlacementId());
        InitConfig config = CacheManager.getInstance().get("Config", InitConfig.class);
        if (adUnit == null || config == null || TextUtils.isEmpty(config.getLoadUrl())) {
            callback.onLoadError(ErrorBuilder.build(231, "Config is not contain this placement"));
            return null;
        }
        final BaseInstance[] waterfall = waterfall(adUnit, instances);
        final Map<Integer, MintBidResponse> bids = new LinkedHashMap<>();
        if (loadBids != null) {
            for (MintBidResponse bid : loadBids) {
                if (bid != null && !bids.containsKey(bid.getIid())) {
                    bids.put(bid.getIid(), bid);
                }
            }
        }
        JSONObject body = new JSONObject();
        try {
            body.put("pid", adUnit.getPlacementId());
            body.put("loadType", loadType == null ? 0 : loadType.getValue());
            JSONArray bidArray = new JSONArray();
            for (MintBidResponse bid : bids.values()) {
                bidArray.put(new JSONObject().put("iid", bid.getIid()).put("price", bid.getPrice()));
            }
            body.put("bids", bidArray);
            JSONArray ids = new JSONArray();
            for (BaseInstance instance : waterfall) {
                ids.put(instance.getId());
            }
            body.put("ins", ids);
        } catch (Exception e) {
            callback.onLoadError(ErrorBuilder.build(251, e.getMessage()));
            return null;
        }
        MLog.d(TAG, "bid load " + body);
        return HttpRequests.postRequestBuilder()
                .url(config.getLoadUrl())
                .body(new ByteArrayBody(body.toString().getBytes(StandardCharsets.UTF_8)))
                .connectTimeout(TIMEOUT_MS)
                .readTimeout(TIMEOUT_MS)
                .retryTimeouts(RETRY_TIMEOUTS)
                .build()
                .performRequest(new HttpRequest.RequestCallback() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            if (response == null || response.getCode() != 200) {
                                callback.onLoadError(ErrorBuilder.build(231, "Load response code "
                                        + (response == null ? -1 : response.getCode())));
                                return;
                            }
                            JSONObject answer = new JSONObject(new String(
                                    IoUtils.readFully(response.getBody().stream()), StandardCharsets.UTF_8));
                            callback.onBidResult(order(waterfall, answer.optJSONArray("ins")),
                                    answer.optInt("abt"), bids);
                        } catch (Exception e) {
                            callback.onLoadError(ErrorBuilder.build(231, "Load response invalid: " + e.getMessage()));
                        } finally {
                            IoUtils.closeQuietly(response);
                        }
                    }

                    @Override
                    public void onRequestFailed(Error error) {
                        callback.onLoadError(ErrorBuilder.build(261,
                                error == null ? null : error.getErrorMessage()));
                    }
                });
    }

    /**
     * The placement's instances in index order; where the caller's list holds an instance of the
     * same id, that one (with its state) is taken.
     */
    private static BaseInstance[] waterfall(AdUnit adUnit, List<Instance> instances) {
        SparseArray<BaseInstance> all = adUnit.getInstances();
        List<BaseInstance> list = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            BaseInstance instance = all.valueAt(i);
            Instance own = InstanceUtil.instanceById(instances, instance.getId());
            list.add(own != null ? own : instance);
        }
        Collections.sort(list, (a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
        return list.toArray(new BaseInstance[0]);
    }

    /**
     * The waterfall's instances in the order of the ids; ids it does not hold are skipped.
     */
    private static BaseInstance[] order(BaseInstance[] waterfall, JSONArray ids) {
        Map<Integer, BaseInstance> byId = new HashMap<>();
        for (BaseInstance instance : waterfall) {
            byId.put(instance.getId(), instance);
        }
        List<BaseInstance> ordered = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            BaseInstance instance = byId.remove(ids.optInt(i));
            if (instance != null) {
                ordered.add(instance);
            }
        }
        return ordered.toArray(new BaseInstance[0]);
    }
}
