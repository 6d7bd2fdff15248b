/*
 * Runs bid auctions for bidding placements. initBid keeps, for each placement of the config, its
 * instances marked hb 1, and must run before bid can find any bidders. bid then starts one
 * Auction, arms a timeout, and asks each bidder's adapter for a bid through its callback. Every
 * outcome (bid, no bid, missing adapter or thrown exception) counts as one answer. The Auction
 * completes once, at the last answer or at the timeout, whichever comes first, and hands back the
 * bids priced above zero and every bid it got.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.bid;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterError;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdUnitRepository;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.LoadParamsUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.TaskExecutor;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the auctions of bidding placements: it asks the adapter of each bidding instance (hb 1)
 * of the placement for a bid and answers with the bids that came in time.
 */
public final class MintAuctionManager {
    private static final String TAG = "MintAuctionManager";
    /**
     * Used when the placement has no AdUnit or its pt is 0 or less.
     */
    private static final int DEFAULT_TIMEOUT_SEC = 10;

    /**
     * Placement id to its bidding instances; only placements with at least one bidder are stored.
     */
    private final Map<String, List<Instance>> bidInstances = new ConcurrentHashMap<>();

    private MintAuctionManager() {
    }

    public static MintAuctionManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Keeps the bidding instances of each placement of the config.
     */
    public void initBid(Context context, InitConfig config) {
        // Cleared before the null check, so a null config leaves no bidders at all, not the
        // previous config's.
        bidInstances.clear();
        if (config == null) {
            return;
        }
        for (AdUnit adUnit : config.getAdUnits().values()) {
            List<Instance> bidders = new ArrayList<>();
            for (int i = 0; i < adUnit.getInstances().size(); i++) {
                BaseInstance instance = adUnit.getInstances().valueAt(i);
                // Only Instance objects with hb 1 bid; other BaseInstance types and hb values are
                // left out.
                if (instance instanceof Instance && instance.getHb() == 1) {
                    bidders.add((Instance) instance);
                }
            }
            if (!bidders.isEmpty()) {
                bidInstances.put(adUnit.getPlacementId(), bidders);
            }
        }
    }

    /**
     * Asks every bidding instance of the placement for a bid and, once all have answered or the
     * placement's pt (seconds) has passed, calls back onBidComplete with the bids of a positive
     * price (to load with) and every bid that came. Not a bid placement, or no bidders: empty
     * lists at once.
     */
    public void bid(Context context, String placementId, String auctionParam, boolean bidPlacement,
                    AuctionCallback callback) {
        // A null id is mapped to "" because ConcurrentHashMap.get throws on a null key.
        List<Instance> bidders = bidInstances.get(placementId == null ? "" : placementId);
        if (!bidPlacement || bidders == null || bidders.isEmpty()) {
            if (callback != null) {
                callback.onBidComplete(new ArrayList<>(), new ArrayList<>());
            }
            return;
        }
        Auction auction = new Auction(bidders.size(), callback);
        AdUnit adUnit = AdUnitRepository.getAdUnit(placementId);
        // The timeout is in seconds: pt 3 finishes the auction at 3 s, and pt 0 falls back to 10
        // s.
        long timeout = adUnit != null && adUnit.getPt() > 0 ? adUnit.getPt() : DEFAULT_TIMEOUT_SEC;
        // Scheduled before any request, so a bidder that never calls back cannot keep the auction
        // open past the timeout.
        TaskExecutor.schedule(auction::finish, timeout, TimeUnit.SECONDS);
        // Computed once, so all bids of this auction get the same lifetime.
        long expireMs = getBidExpireMs();
        for (Instance instance : bidders) {
            BaseAdsAdapter adapter = instance.getAdapter();
            if (adapter == null) {
                MLog.e(TAG, "no adapter to bid for " + instance);
                // Counted as an answer so the waiting count can still reach zero without this
                // bidder.
                auction.onAnswer(null);
                continue;
            }
            Map<String, Object> params = LoadParamsUtil.buildRequestParams(instance, null);
            if (!TextUtils.isEmpty(auctionParam)) {
                params.put("auctionParam", auctionParam);
            }
            try {
                adapter.getBidResponse(context, instance.getKey(), params, new BaseAdsAdapter.BidCallback() {
                    @Override
                    public void onBidSuccess(double price) {
                        auction.onAnswer(new MintBidResponse(instance.getId(), price, expireMs));
                    }

                    @Override
                    public void onBidFailed(AdapterError error) {
                        MLog.d(TAG, "no bid for " + instance + ": " + error);
                        auction.onAnswer(null);
                    }
                });
            } catch (Exception e) {
                MLog.e(TAG, "bid request of " + instance + " failed", e);
                // A throwing adapter also counts as one answer, so the others' bids can complete
                // the auction early.
                auction.onAnswer(null);
            }
        }
    }

    /**
     * A bid holds as long as a bidding instance's ad may stay: the config's retry interval.
     */
    private static long getBidExpireMs() {
        InitConfig config = CacheManager.getInstance().get("Config", InitConfig.class);
        // Minutes to milliseconds, e.g. 5 gives 300000; no config gives 0, and MintBidResponse
        // treats that as never expiring.
        return config == null ? 0 : config.getRetryIntervalMinutes() * 60000L;
    }

    /**
     * One auction: it completes once, when the last bidder answered or at its timeout.
     */
    private static final class Auction {
        /**
         * Starts at the bidder count; each answer takes one off.
         */
        private final AtomicInteger waiting;
        /**
         * Set by the first finish call, so the callback fires at most once even when the timeout
         * and the last answer race.
         */
        private final AtomicBoolean done = new AtomicBoolean(false);
        /**
         * Answers and the timeout's finish can run on different threads, so bids are kept in a
         * list that can be added to while it is read.
         */
        private final List<MintBidResponse> bids = new CopyOnWriteArrayList<>();
        private final AuctionCallback callback;

        Auction(int bidders, AuctionCallback callback) {
            this.waiting = new AtomicInteger(bidders);
            this.callback = callback;
        }

        void onAnswer(MintBidResponse bid) {
            // Bids that arrive after the auction finished are dropped, not added to a list the
            // callback already got.
            if (bid != null && !done.get()) {
                bids.add(bid);
            }
            // The last answer finishes at once instead of waiting for the timeout.
            if (waiting.decrementAndGet() <= 0) {
                finish();
            }
        }

        void finish() {
            // done is set even with a null callback, so the auction still counts as finished.
            if (!done.compareAndSet(false, true) || callback == null) {
                return;
            }
            List<MintBidResponse> loadBids = new ArrayList<>();
            for (MintBidResponse bid : bids) {
                // Example: bids of 2.0 and 0.0 plus one failure give loadBids [2.0] and allBids
                // [2.0, 0.0].
                if (bid.getPrice() > 0) {
                    loadBids.add(bid);
                }
            }
            // allBids is a snapshot, read-only to the callback, so bids added later cannot show up
            // in it.
            callback.onBidComplete(loadBids, Collections.unmodifiableList(new ArrayList<>(bids)));
        }
    }

    /**
     * The holder class creates the single manager on the first getInstance call.
     */
    private static final class Holder {
        private static final MintAuctionManager INSTANCE = new MintAuctionManager();
    }
}
