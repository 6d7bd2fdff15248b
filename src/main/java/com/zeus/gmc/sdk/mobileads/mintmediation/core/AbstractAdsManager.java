/*
 * Runs the load, bid and show cycle for one ad placement over an ordered list of mediation
 * instances. startLoad checks preconditions and how full the cache is, and beginLoad resets the
 * per-load state and hands the request to RequestHelper on a worker thread. The request callbacks
 * (onCacheLoaded, onBidComplete, onBidResult, onLoadError) rebuild the instance list and post the
 * waterfall loop to the UI thread. The loop asks back through onInstanceRequest, which either
 * loads an instance or first initializes its ad network through AdapterInitCallback.
 * Header-bidding responses sit in BidResponseCache, keyed by instance id, and are settled as win
 * or lose as instances open, fail or expire. finishLoad closes each load, and availability
 * callbacks are filtered by availableState and callbackSent.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zeus.gmc.sdk.mobileads.mintmediation.MintAds;
import com.zeus.gmc.sdk.mobileads.mintmediation.bid.AuctionCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.bid.AuctionUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.bid.BidLoseReason;
import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintAuctionManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintBidResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.interstitialad.InterstitialAdInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.imp.nativead.NativeAdMediationLoader;
import com.zeus.gmc.sdk.mobileads.mintmediation.core.runnable.ReloadRunnable;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterError;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.CustomAdInitTimeoutCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdRateUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdapterUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.AdsUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ContextProvider;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.ExecutorType;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.HandlerUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.InstanceUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.LoadParamsUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.MLog;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.Preconditions;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.SceneUtil;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.TaskExecutor;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash.CrashReporter;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.debug.DebugHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.Error;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.error.ErrorBuilder;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.event.AdEventTracker;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper.LrReportHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.helper.RequestHelper;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.AdUnit;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Scene;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.Retrier;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network.RetryableRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object receives the auction, request, waterfall-loop, timeout-scheduling and connectivity
 * callbacks, so every path reads and writes the same fields below.
 */
public abstract class AbstractAdsManager extends MediationAdapter implements AuctionCallback, RequestHelper.BidCallback,
        RequestHelper.LoadCallback, MediationController.LoopListener, TimeoutScheduler.ScheduleProvider,
        ConnectivityObserverHub.ConnectivityListener {

    private static final String TAG = "AbstractAdsManager";
    /**
     * Given only the placement id, in setPlacement; subclasses can reach it because it is
     * protected.
     */
    protected final RequestTracker requestTracker = new RequestTracker();
    /**
     * A copy-on-write list, so the loops here and the waterfall loop run on the UI thread iterate
     * a snapshot while updateInstances clears and refills it on another thread.
     */
    protected final CopyOnWriteArrayList<Instance> instances = new CopyOnWriteArrayList<>();
    /**
     * May stay null until setPlacement receives a non-null unit; most methods check it before use
     * or fall back to an empty id.
     */
    protected AdUnit placement;
    /**
     * Set by checkShowError on each show attempt, including to null when the scene id does not
     * resolve; report methods then send -1 as the scene id.
     */
    protected Scene scene;
    /**
     * True from onInstanceOpened until onAdClosed or onShowFailed. While it is set, availability
     * callbacks are suppressed and loads are refused unless isMidShowBlocked says otherwise.
     */
    protected boolean showing;
    /**
     * Assigned in beginLoad. Report calls dereference it, so it is expected to be set by the time
     * loads, opens or instance reports happen.
     */
    protected CloseReason.LoadType loadType;

    /**
     * The target number of AVAILABLE instances. It is seeded from the placement and capped by the
     * instance count in updateInstances; for example, a placement cache size of 3 with 2 instances
     * gives 2.
     */
    private int cacheSize;
    /**
     * Set in beginLoad and cleared only in finishLoad when ignoreRetry is true and no bid is
     * pending.
     */
    private volatile boolean loading = false;
    /**
     * True from the start of an auction until onBidResultApplied or onLoadError. While set,
     * unavailable callbacks are suppressed and finishLoad defers ending the load.
     */
    private volatile boolean bidding = false;
    /**
     * Set by onLoadError and cleared when a load or bid starts. onInstanceRequest uses it to fail
     * hb instances that have no cached bid.
     */
    private volatile boolean lastLoadFailed = false;
    /**
     * Counts consecutive load results in which finishLoad built its own no-ad error;
     * handleCallbackAvailable resets it to 0.
     */
    private final AtomicInteger noAdCount = new AtomicInteger(0);

    // state marks
    private final AtomicInteger availableState = new AtomicInteger(0);
    /**
     * Only ever moved from false to true, in scheduleReloadDelay, and private, so at most one
     * delayed reload is scheduled per manager.
     */
    private final AtomicBoolean delayScheduled = new AtomicBoolean(false);
    /**
     * Limits the LR report in handleCallbackAvailable to once per load; beginLoad clears it, and
     * finishLoad presets it to true on non-exhausted finishes, which skips that report.
     */
    private final AtomicBoolean cacheChecked = new AtomicBoolean(false);
    /**
     * Cleared at every startLoad. The native loader uses it to send at most one availability
     * callback per load.
     */
    private final AtomicBoolean callbackSent = new AtomicBoolean(false);

    // timing
    private long loadStartTime = 0;
    /**
     * Time of the last instance open. getAdStatus compares it with loadStartTime to tell whether
     * an open happened after the latest load began.
     */
    private long openTime = 0;
    /**
     * Zero means no auction timing is available. It is set at each auction start and zeroed only
     * when a cached load arrives without a bid.
     */
    private long bidStartTime = 0;

    /**
     * The value getAdStatus returns once its earlier checks pass. Load, bid and readiness paths
     * overwrite it as they go; the starting value is 14.
     */
    private volatile int loadState = 14;
    /**
     * Drives the per-load instance loop; it is reset in beginLoad and asked through isRetryable
     * whether a failed instance is handled.
     */
    private final MediationController waterfall = new DefaultMediationController();
    private final BidResponseCache bidCache = new BidResponseCache();
    /**
     * Holds instances that are waiting for their ad network to initialize, and loads them once the
     * network reports back.
     */
    private final AdapterInitCallback initCallback = new AdapterInitCallback();
    /**
     * The in-flight bid-load request. It is retried when the network returns or a load is
     * repeated, and cleared on onBidResult or onLoadError.
     */
    private RetryableRequest currentRequest;
    /**
     * Bound to the main looper, so timeouts scheduled from load successes fire on the UI thread
     * and call back onTimeout.
     */
    private final TimeoutScheduler timeoutScheduler = new TimeoutHandler(Looper.getMainLooper());
    /**
     * Shares the registry the constructor registers with. It counts failed loads, and once it is
     * exhausted, getAdStatus returns 5 early.
     */
    private final RetryController retryController =
            new DefaultRetryController(ComponentRegistry.getInstance());

    /**
     * Field initializers, including the retry controller, run before this body. Native loaders are
     * left out of the registry.
     */
    protected AbstractAdsManager() {
        if (!isNativeAdManager()) {
            ComponentRegistry.getInstance().register(this);
        }
    }

    /**
     * Native loaders take a different path in several places: an early exit in dispatchWaterfall
     * and a single availability callback per load.
     */
    private boolean isNativeAdManager() {
        return this instanceof NativeAdMediationLoader;
    }

    /**
     * Runs on the work executor from beginLoad and passes a copy of the list, so later list
     * changes do not reach the request. Results come back through the callback methods overridden
     * below.
     */
    private void loadInstances() {
        try {
            RequestHelper.startLoad(getAdConfig(), loadType,
                    InstanceUtil.copyList(instances), this);
        } catch (Exception e) {
            // A failure thrown while starting the request becomes error 251; onLoadError then sets
            // loadState to 7 and ends or re-dispatches the load.
            Error error = ErrorBuilder.build(251, e.getMessage(), 10);
            CrashReporter.getInstance().report(e);
            onLoadError(error);
        }
    }

    /**
     * Used when an auction would start without a placement. onLoadError does not map code 211, so
     * the explicit loadState of 2 set afterwards is what stays.
     */
    private void failLoadNullPlacement() {
        Error error = ErrorBuilder.build(211, "Load Invalid Request", 4);
        logError("Ad load placement is null");
        onLoadError(error);
        loadState = 2;
    }

    /**
     * For native loaders the loop is skipped once the list is empty or loading has ended. For
     * other managers it is posted regardless.
     */
    private synchronized void dispatchWaterfall() {
        if (isNativeAdManager() && (instances.isEmpty() || !loading)) {
            return;
        }

        // adType is captured when the task is posted and falls back to 2 without a placement.
        // bidding, cacheSize and the list are read when the task runs.
        final int adType = placement == null ? 2 : placement.getAdType();
        HandlerUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The loop gets the live bid map and this manager as its listener, so it can call
                // onInstanceRequest, onReadyFound and onExhausted.
                waterfall.loopInstances(instances, bidding,
                        isBidPlacement(), adType, cacheSize,
                        getConfigTimeout(), bidCache.bidResponses, AbstractAdsManager.this);
            }
        });
    }

    /**
     * Builds the dump only when debug logging is enabled, so release builds skip the string work.
     */
    private synchronized void logInstances() {
        if (DebugHelper.isEnabled()) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("ins[] is:\n");

            for (Instance instance : instances) {
                if (instance == null) {
                    logBuilder.append("null\n");
                } else {
                    logBuilder.append(instance);
                    logBuilder.append("\n");
                }
            }

            onLog(logBuilder.toString());
        }
    }

    /**
     * Demotes each AVAILABLE instance that isAdExpiredByMint flags to NOT_AVAILABLE, and reports
     * whether any changed; the two callers here discard the result.
     */
    private boolean checkExpiredAds() {
        boolean hasExpired = false;

        List<Instance> ready = InstanceUtil.filterByState(instances, Instance.MediationState.AVAILABLE);

        if (ready != null && !ready.isEmpty()) {
            for (Instance instance : ready) {
                if (instance.isAdExpiredByMint()) {
                    onLog("Ad " + instance.getId() + " available, but expired by mint");

                    instance.setMediationState(Instance.MediationState.NOT_AVAILABLE);

                    // bidding instances give their bid back
                    if (instance.getHb() == 1) {
                        // An expired hb instance's bid is removed and sent a lose notification
                        // with the inventory-did-not-materialise reason.
                        bidCache.loseInventoryMiss(instance);
                    }

                    hasExpired = true;
                }
            }
        }

        return hasExpired;
    }

    /**
     * Called both from the waterfall's onReadyFound and from finishLoad when a ready instance
     * exists.
     */
    private void handleCallbackAvailable() {
        // Any ready result ends the run of no-ad loads that getNoAdCount exposes.
        noAdCount.set(0);

        // report once per load
        if (cacheChecked.compareAndSet(false, true)) {
            // The report uses the first AVAILABLE instance in list order; bidIns stays null if the
            // list holds none.
            int wfAbt = placement == null ? -1 : placement.getWfAbt();
            String placementId = placement == null ? "" : placement.getPlacementId();
            Instance bidIns = null;
            for (Instance instance : instances) {
                if (instance != null && instance.getMediationState() == Instance.MediationState.AVAILABLE) {
                    bidIns = instance;
                    break;
                }
            }
            LrReportHelper.reportInstanceWithHb(placementId, loadType.getValue(),
                    wfAbt, getLoadElapsedTime(), bidIns);
        }

        // callback available
        if (shouldReportAvailability(true)) {
            // The native loader gets at most one availability callback per load, through
            // callbackSent. The other managers may call back on every change that
            // shouldReportAvailability allows.
            if (isNativeAdManager()) {
                if (callbackSent.compareAndSet(false, true)) {
                    onAvailabilityChanged(true, null);
                }
            } else {
                onAvailabilityChanged(true, null);
            }

            callbackSent.set(true);
        }
    }

    private boolean isBidPlacement() {
        return placement != null && placement.isBidEnabled();
    }

    private int getConfigLoadLimit() {
        InitConfig initConfig = CacheManager.getInstance().get("Config", InitConfig.class);
        return initConfig != null ? initConfig.getConfigLoadLimit() : 0;
    }

    /**
     * Expires stale ads first, so the count excludes instances whose mint expiry has passed.
     */
    private int getAvailableCount() {
        checkExpiredAds();

        return InstanceUtil.countInState(instances, Instance.MediationState.AVAILABLE);
    }

    /**
     * Used by updateInstances as the source for copyStates, after the same expiry pass.
     */
    private List<Instance> getAvailableInstances() {
        checkExpiredAds();

        return InstanceUtil.filterByState(instances, Instance.MediationState.AVAILABLE);
    }

    /**
     * Despite the read-only name, the call has findReadyInstance's side effects: passed-over
     * instances can be demoted and lose their bids, and loadState can change.
     */
    protected boolean hasReadyInstance() {
        return findReadyInstance() != null;
    }

    /**
     * Returns true only when nothing is showing, a placement is set, the list is non-empty and a
     * ready, unexpired instance is found. The first two failures also record a loadState.
     */
    protected boolean canLoad() {
        // check if the ad is showing
        if (showing) {
            loadState = 8;
            return false;
        }

        // check if the placement is valid
        if (!Preconditions.checkNotNull(placement)) {
            loadState = 2;
            return false;
        }

        // check if the instances is empty
        if (instances.isEmpty()) {
            return false;
        }

        // check if there is an ad ready
        return findReadyInstance() != null;
    }

    /**
     * An interval-triggered load. Unlike MANUAL loads, it sends scene reports and does not
     * schedule the cap delay.
     */
    public void loadAtInterval() {
        startLoad(CloseReason.LoadType.INTERVAL);
    }

    private String getPlacementId() {
        return placement != null ? placement.getPlacementId() : "";
    }

    /**
     * showing is cleared first because shouldReportAvailability refuses while showing. Otherwise
     * the availability after the close could not be reported and the reload would be refused as
     * showing.
     */
    protected void onAdClosed() {
        // mark as not showing
        showing = false;

        // close callback
        callbackAdClosed();

        // callback availability
        boolean available = hasReadyInstance();
        if (shouldReportAvailability(available)) {
            onAvailabilityChanged(available, null);
        }
        onLog("ins close");
        // reload
        if (shouldAutoReload()) {
            // A CLOSE-triggered reload is not cancelled by an ongoing load in
            // checkLoadPreconditions.
            startLoad(CloseReason.LoadType.CLOSE);
        }
    }

    /**
     * Returns 0 when no InitConfig is cached. The value goes to the waterfall loop and to
     * isRetryable.
     */
    private int getConfigTimeout() {
        InitConfig initConfig = CacheManager.getInstance().get("Config", InitConfig.class);
        return initConfig != null ? initConfig.getConfigTimeout() : 0;
    }

    /**
     * Called only for MANUAL loads. It schedules at most one ReloadRunnable for this manager,
     * because delayScheduled is never reset.
     */
    protected void scheduleReloadDelay() {
        if (placement == null) {
            return;
        }

        Map<Integer, Integer> capMap = placement.getPlacementCaps();
        if (capMap == null || capMap.isEmpty()) {
            return;
        }

        // extract the first positive delay
        int delaySec = 0;
        // Takes the first positive value met while iterating the cap map; with values 0 and then
        // 30, the delay is 30 seconds. Iteration order follows the map implementation.
        for (Integer sec : capMap.values()) {
            if (sec > 0) {
                delaySec = sec;
                break;
            }
        }

        if (delaySec <= 0 || !delayScheduled.compareAndSet(false, true)) {
            return;
        }

        // schedule delayed reload
        onLog("rfs delay " + delaySec);
        // The runnable gets this manager and the delay, and runs on TaskExecutor's scheduler after
        // delaySec seconds.
        TaskExecutor.schedule(new ReloadRunnable(this, delaySec),
                delaySec, TimeUnit.SECONDS);
    }

    /**
     * Dismisses ready interstitial instances, then reports the placement as unavailable with error
     * 252 if shouldReportAvailability allows it.
     */
    protected void dismissInterstitials() {
        for (Instance instance : instances) {
            // Only ready interstitial instances are dismissed. An unavailable state with error 252
            // is then reported, if shouldReportAvailability allows it.
            if (isInstanceReady(instance) && instance instanceof InterstitialAdInstance) {
                ((InterstitialAdInstance) instance).dismiss();
            }
        }

        if (shouldReportAvailability(false)) {
            onAvailabilityChanged(false, ErrorBuilder.build(252));
        }
    }

    /**
     * Called when the auction finishes. It merges the fresh bids with bids still held for
     * AVAILABLE instances, then starts the bid-driven load.
     */
    @Override
    public void onBidComplete(List<MintBidResponse> loadBids, List<MintBidResponse> allBids) {
        try {
            // log bid duration
            if (bidStartTime != 0) {
                long duration = SystemClock.elapsedRealtime() - bidStartTime;
                onLog("hb coast " + duration);
            }

            // put cache bid
            bidCache.putBids(loadBids);
            // getAvailableBids returns null when nothing is AVAILABLE, and an empty list when
            // nothing AVAILABLE has a bid; both skip the merge.
            List<MintBidResponse> availableBids = bidCache.getAvailableBids();
            if (availableBids != null && !availableBids.isEmpty()) {
                // A null load list is replaced so cached bids can still be added. A non-null
                // caller list is extended in place.
                if (loadBids == null) {
                    loadBids = new ArrayList<>();
                }
                loadBids.addAll(availableBids);
            }

            // hb load
            Retrier result = RequestHelper.startBidLoad(getAdConfig(),
                    loadType, loadBids, allBids, InstanceUtil.copyList(instances), this);

            // update request
            if (result instanceof RetryableRequest) {
                // Kept so onConnectivityChanged and repeated load calls can retry the request;
                // other Retrier types are not stored.
                currentRequest = (RetryableRequest) result;
            }
        } catch (Exception e) {
            logError("load ad error " + e);
            CrashReporter.getInstance().report(e);
            // The same 251 path as loadInstances, so a failure here ends or re-dispatches the load
            // through onLoadError.
            onLoadError(ErrorBuilder.build(251, e.getMessage(), 10));
        }
    }

    /**
     * The number of consecutive loads that finished with the self-built no-ad error since the last
     * ready result.
     */
    public int getNoAdCount() {
        return noAdCount.get();
    }

    private void logError(String msg) {
        MLog.e(TAG, "[" + getPlacementId() + "]" + msg);
    }

    /**
     * Walks the list in waterfall order and returns the first instance whose adapter reports ready
     * and which isAdExpiredByMint does not flag. Every instance passed over before that one goes
     * through markNotAvailable.
     */
    protected Instance findReadyInstance() {
        if (instances.isEmpty()) {
            return null;
        }

        // readyButExpired is set only when a ready-but-expired instance is met before any
        // AVAILABLE instance with an adapter; it takes precedence over hasAvailable.
        boolean readyButExpired = false;
        boolean hasAvailable = false;

        for (Instance instance : instances) {
            boolean isReady = isInstanceReady(instance);
            boolean isExpired = instance.isAdExpiredByMint();
            if (!isReady && instance.getMediationState() == Instance.MediationState.AVAILABLE) {
                onLog(instance.getId() + " failed by adapter");
            }
            if (isExpired && instance.getMediationState() == Instance.MediationState.AVAILABLE) {
                onLog(instance.getId() + " failed by aet");
            }
            if (isReady && !isExpired) {
                return instance;
            }
            // ready at the adapter but expired by mint
            if (isReady && !hasAvailable) {
                readyButExpired = true;
            }
            if (instance.getMediationState() == Instance.MediationState.AVAILABLE && instance.getAdapter() != null) {
                hasAvailable = true;
            }

            // For an AVAILABLE instance this demotes it and drops its bid. Pending instances keep
            // theirs, and any other state loses its bid as an inventory miss.
            bidCache.markNotAvailable(instance);
        }

        // Example: a single instance that is AVAILABLE with an adapter, but whose adapter reports
        // not ready, sets hasAvailable only, so loadState becomes 15.
        if (readyButExpired) {
            loadState = 16;
        } else if (hasAvailable) {
            loadState = 15;
        }

        return null;
    }

    /**
     * "bt" and "lt" measure time since the last auction start and the last load start; they keep
     * growing after the work ends because neither start time is cleared then.
     */
    public JSONObject buildStatsJson() {
        JSONObject stats = new JSONObject();
        try {
            stats.put("req", bidding ? 1 : 0);

            long bidTime = bidStartTime != 0 ? SystemClock.elapsedRealtime() - bidStartTime : 0;
            if (bidTime > 0) {
                stats.put("bt", bidTime);
            }

            long loadTime = getLoadElapsedTime();
            if (loadTime > 0) {
                stats.put("lt", loadTime);
            }

            stats.put("is", InstanceUtil.getInstanceIds(instances));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return stats;
    }

    /**
     * Returns 0 before the first beginLoad; otherwise the milliseconds since the latest load
     * started, based on elapsedRealtime.
     */
    public long getLoadElapsedTime() {
        if (loadStartTime != 0) {
            return SystemClock.elapsedRealtime() - loadStartTime;
        } else {
            return 0;
        }
    }

    /**
     * The checks run in order and the first match wins; for example, an ad that is showing returns
     * 8 even while a load is running.
     */
    public int getAdStatus() {
        if (!MintAds.isInit()) {
            return 0;
        }

        if (showing) {
            return 8;
        }

        // getPlacementId returns an empty id for a null placement, so this check also covers the
        // null case before the retry-controller check runs.
        if (TextUtils.isEmpty(getPlacementId()) || placement == null) {
            return 2;
        }

        if (retryController.isExhausted()) {
            return 5;
        }

        if (loading) {
            return 3;
        }

        if (placement.getInstances() == null || placement.getInstances().size() == 0) {
            return 1;
        }

        // If no load has started, or an ad opened after the latest load began, the stored
        // loadState is overwritten with 11 unless it is 5, 2 or 6. The overwrite persists past
        // this call.
        if (loadStartTime == 0 || openTime > loadStartTime) {
            if (loadState != 5
                    && loadState != 2
                    && loadState != 6) {
                loadState = 11;
            }
        }

        return loadState;
    }

    /**
     * Falls back to an empty immutable map when no placement is set.
     */
    public Map<Integer, Integer> getPlacementCapMap() {
        if (placement == null) {
            return Collections.emptyMap();
        } else {
            return placement.getPlacementCaps();
        }
    }

    /**
     * Clears showing, so a failed show does not block later loads and shows.
     */
    protected void onShowFailed(Error error) {
        showing = false;
        logError("Ad show failed placementId: " + getPlacementId() + ", " + error);
    }

    /**
     * Forwards the lifecycle call to each instance; a null activity is ignored.
     */
    public void onResume(Activity activity) {
        if (!Preconditions.checkNotNull(activity)) {
            return;
        }

        for (Instance instance : instances) {
            instance.onResume(activity);
        }
    }

    /**
     * Used for capped instances. onInstanceLoadFailed sets LOAD_FAILED, so the CAPPED state set
     * just before is replaced.
     */
    protected void reportLoadFailed(Instance instance) {
        onInstanceLoadFailed(instance, ErrorBuilder.build(243, "load ad failed", -1));
    }

    /**
     * The final argument is 1 for hb instances and 0 otherwise; a missing scene becomes -1.
     */
    protected void reportInstanceEvent(Instance instance) {
        int type = instance.getHb() == 1 ? 1 : 0;
        int scene = this.scene != null ? this.scene.getId() : -1;
        int loadType = this.loadType.getValue();
        int wfAbt = placement == null ? -1 : placement.getWfAbt();
        LrReportHelper.reportInstanceDetail(instance, scene, loadType, wfAbt, 7, type);
    }

    /**
     * checkShowAllowed resolves and stores the scene before the scene-cap check. Selection then
     * uses findReadyInstance, with its side effects on passed-over instances.
     */
    protected void showAd(final String sceneId) {
        if (!checkShowAllowed(sceneId)) {
            return;
        }

        // show the first ready instance
        final Instance instance = findReadyInstance();
        if (instance != null) {
            showInstance(instance);
            return;
        }

        // callback show failed if none ready
        Error error = ErrorBuilder.build(341, "No Ad Ready", -1);
        logError(error.toString());
        onShowFailed(error);
    }

    /**
     * Synchronized on the manager, as are dispatchWaterfall and onInstanceLoadFailed. It reports
     * load time for non-hb instances, schedules the instance's refresh timeout, then re-dispatches
     * so the waterfall can go on.
     */
    protected synchronized void onInstanceLoadSuccess(Instance instance) {
        onLog("ins ready " + instance);

        if (instance.getHb() != 1) {
            int wfAbt = placement == null ? -1 : placement.getWfAbt();
            LrReportHelper.reportLoadDuration(instance, loadType.getValue(), wfAbt, 0);
        }

        // schedule the instance
        timeoutScheduler.schedule(instance, this);

        // next waterfall
        dispatchWaterfall();
    }

    /**
     * The retry controller always learns the network state; a reload or retry is considered only
     * when connected and a placement exists.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        retryController.setNetworkAvailable(isConnected);
        if (!isConnected || placement == null) {
            return;
        }

        // network restored while loading: retry current request
        if (loading) {
            // While loading, only the stored bid request is retried; no new load is started from
            // here.
            if (currentRequest != null) {
                onLog("network available, retry now");
                currentRequest.retry();
            }
            return;
        }

        // not in auto-reload mode
        if (!shouldAutoReload()) {
            return;
        }

        // availability already reported
        if (availableState.get() == 1) {
            // availableState 1 means an available callback was the last one sent, so no reload is
            // needed.
            return;
        }

        // if exhausted, try to reload on network change
        if (loadState == 5 && availableState.get() == 2) {
            // Reloads only after the retry controller marked loadState 5 and the last callback
            // reported unavailable.
            startLoad(CloseReason.LoadType.NETWORK_RETRY);
        }
    }

    /**
     * Forwards the lifecycle call to each instance; a null activity is ignored.
     */
    public void onPause(Activity activity) {
        if (!Preconditions.checkNotNull(activity)) {
            return;
        }

        for (Instance instance : instances) {
            instance.onPause(activity);
        }
    }

    /**
     * Converts the configured minutes to milliseconds, for example 30 to 1800000; it is 0 without
     * a cached InitConfig.
     */
    @Override
    public long getTimeout() {
        InitConfig initConfig = CacheManager.getInstance().get("Config", InitConfig.class);
        return initConfig != null ? initConfig.getTimeoutMinutes() * 60000L : 0L;
    }

    /**
     * Blocked requests report a block and finish without loading. Otherwise the number of ready
     * ads decides whether to begin a load or finish as cache full.
     */
    protected void startLoad(CloseReason.LoadType triggerType) {
        onLog("Ad load start " + triggerType.toString());

        // reset load count
        if (shouldResetLoadCount()) {
            // Only subclasses that override shouldResetLoadCount reset availableState, which lets
            // the next callback in either direction pass.
            availableState.set(0);
        }

        // allow a new callback
        callbackSent.set(false);

        // check pre-conditions
        Error preCheckError = checkLoadPreconditions(triggerType);
        if (preCheckError != null) {
            // report blocked load
            String placeId = Preconditions.checkNotNull(placement) ? placement.getPlacementId() : "";
            // A blocked load still goes through finishLoad with ignoreRetry false, so loading is
            // left as it was and a ready instance can still be reported.
            AdsUtil.loadBlockedReport(placeId, preCheckError);

            // callback failed
            finishLoad(preCheckError, false, false);
            return;
        }

        // Counted after the expiry pass, so stale ads do not count toward cacheSize.
        int availableCount = getAvailableCount();
        if (CloseReason.LoadType.MANUAL == triggerType) {
            scheduleReloadDelay();
        } else {
            // trigger scene A report
            String placeId = placement != null ? placement.getPlacementId() : "";
            // Scene reports are sent for non-manual triggers, and scene B only when an ad is
            // already available.
            AdEventTracker.getInstance().onSceneA(placeId);
            // trigger scene B report
            if (availableCount > 0) {
                AdEventTracker.getInstance().onSceneB(placeId);
            }
        }

        // callback available
        if (CloseReason.LoadType.MANUAL == triggerType && availableCount > 0 && shouldReportAvailability(true)) {
            // A manual load with ads already cached reports available at once, before any new load
            // result.
            onAvailabilityChanged(true, null);
        }

        // Example: cacheSize 2, two AVAILABLE ads, load limit 3, and list [AVAILABLE, AVAILABLE,
        // LOAD_FAILED]; the first test fails, but hasUnreadyWithin finds the third entry, so a
        // load begins. With a limit of 2 it would finish as cache full.
        if ((availableCount < cacheSize) || (placement != null && placement.allowsCachedLoad() && isBidPlacement())) {
            // load now if not enough
            loadState = 3;
            beginLoad(triggerType);
        } else if (hasUnreadyWithin(getConfigLoadLimit(), instances)) {
            // load if an instance within the load limit is not available
            beginLoad(triggerType);
        } else {
            onLog("cache is full, cancel this request, cs=" + cacheSize);
            Error error = ErrorBuilder.build(211, "cache is full, cancel this request", 10);
            String placeId = Preconditions.checkNotNull(placement) ? placement.getPlacementId() : "";
            AdsUtil.loadBlockedReport(placeId, error);
            // With cacheSize 0 and nothing ready, this branch is reached too, and finishLoad then
            // reports its own no-ad error.
            finishLoad(null, false, false);
        }
    }

    /**
     * Refuses while showing, and refuses unavailable callbacks during bidding, so a pending
     * auction is not reported as failure.
     */
    @Override
    protected boolean shouldReportAvailability(boolean available) {
        if (showing) {
            return false;
        }

        if (bidding && !available) {
            return false;
        }

        // update callback state
        int from = available ? 2 : 1;
        int to = available ? 1 : 2;
        // availableState is 0 before any callback, 1 after available and 2 after unavailable.
        // Example: from 0, available passes as 0 to 1; a repeat available matches neither
        // transition and falls to the superclass; unavailable passes as 1 to 2.
        if (availableState.compareAndSet(from, to)) {
            onLog("callback available changed, available=" + available);
            return true;
        }

        if (availableState.compareAndSet(0, to)) {
            onLog("callback available changed, available=" + available);
            return true;
        }

        return super.shouldReportAvailability(available);
    }

    /**
     * Subclasses return false to stop reloads after a close and on network recovery.
     */
    protected boolean shouldAutoReload() {
        return true;
    }

    protected boolean shouldResetLoadCount() {
        return false;
    }

    /**
     * checkShowError rejects a null placement first, so placement is non-null by the scene-cap
     * check.
     */
    private boolean checkShowAllowed(String sceneId) {
        Error error = checkShowError(sceneId);
        if (Preconditions.checkNotNull(error)) {
            // callback show failed
            onShowFailed(error);
            return false;
        }

        // check scene rate
        if (AdRateUtil.shouldBlockScene(placement.getPlacementId(), scene)) {
            onShowFailed(ErrorBuilder.build(343, "Scene Capped", -1));
            return false;
        }

        return true;
    }

    /**
     * Records openTime and settles the instance's bid as a win, removing it from the cache before
     * the open is reported.
     */
    protected void onInstanceOpened(Instance instance) {
        openTime = SystemClock.elapsedRealtime();

        onLog("ins open " + instance.getId());

        // hb callback
        bidCache.winInstance(instance);

        // LR scene report
        long operation = instance.getReadyTime() <= 0 ? -1 :
                SystemClock.elapsedRealtime() - instance.getReadyTime();
        // The waterfall report's last argument is the time since the instance became ready, or -1
        // if no ready time is recorded.
        int loadType = this.loadType.getValue();
        int sceneId = scene != null ? scene.getId() : -1;
        LrReportHelper.reportWaterfall(instance, loadType, sceneId, operation);

        // callback unavailable
        if (placement != null && !isSkipLoadCheck() &&
                (availableState.compareAndSet(1, 2))) {
            // Sends unavailable directly on the 1-to-2 transition, bypassing
            // shouldReportAvailability, unless a subclass sets isSkipLoadCheck.
            onAvailabilityChanged(false, null);
        }

        // track open
        OpenTracker.trackOpen(instance, getAdConfig().getSettings());

        // showing is set only after the unavailable callback, the waterfall report and open
        // tracking.
        showing = true;
    }

    /**
     * Ends the load with ignoreRetry and exhausted both true: remaining bids are settled, and
     * cacheChecked is left alone so the LR report can still be sent.
     */
    @Override
    public void onExhausted() {
        finishLoad(null, true, true);
    }

    /**
     * Marks the instance LOAD_FAILED before onInstanceError asks the waterfall whether the failure
     * is retryable.
     */
    protected synchronized void onInstanceLoadFailed(Instance instance, Error error) {
        instance.setMediationState(Instance.MediationState.LOAD_FAILED);
        onInstanceError(instance, error);
    }

    private void applyBidResult(BaseInstance[] instanceArray, int wfAbt) {
        applyWaterfall(instanceArray, wfAbt);
    }

    /**
     * Synchronized on the manager. A null array is treated as empty and non-Instance entries are
     * dropped, so the list holds only Instance objects.
     */
    private synchronized void updateInstances(BaseInstance[] instanceArray, int wfAbt) {
        if (placement != null) {
            placement.setWfAbt(wfAbt);
        }

        // The still-available instances, collected after the expiry pass, are handed with the new
        // list to InstanceUtil.copyStates before the old list is discarded.
        List<Instance> controllers = getAvailableInstances();
        List<Instance> list = new ArrayList<>();
        instanceArray = instanceArray == null ? new BaseInstance[0] : instanceArray;
        for (BaseInstance instance : instanceArray) {
            if (instance instanceof Instance) {
                list.add((Instance) instance);
            }
        }

        if (!controllers.isEmpty()) {
            InstanceUtil.copyStates(controllers, list);
        }

        // clear and addAll are two separate steps on the copy-on-write list; prepareInstances then
        // sees the new list.
        instances.clear();
        instances.addAll(list);
        waterfall.prepareInstances(this, instances, loadType);
        logInstances();

        // Recomputed on each update, keeping the old value without a placement, then capped; for
        // example, a cache size of 5 with 3 instances gives 3.
        cacheSize = placement == null ? cacheSize : placement.getCacheSize();
        cacheSize = Math.min(cacheSize, instances.size());
    }

    /**
     * Called on the UI thread through applyBidResult; it replaces the list and immediately runs
     * the waterfall over it.
     */
    private void applyWaterfall(BaseInstance[] instanceArray, int wfAbt) {
        if (placement != null) {
            placement.setWfAbt(wfAbt);
        }

        updateInstances(instanceArray, wfAbt);
        dispatchWaterfall();
    }

    /**
     * A null argument is ignored, so the previous placement, cache size and tracker id stay in
     * place.
     */
    public void setPlacement(AdUnit placement) {
        if (Preconditions.checkNotNull(placement)) {
            this.placement = placement;
            cacheSize = placement.getCacheSize();
            requestTracker.setPlacementId(placement.getPlacementId());
        }
    }

    /**
     * Scheduled only when the config gives no positive init timeout. It fails the instance after
     * the placement's pt seconds if it is still INIT_PENDING, then re-dispatches.
     */
    private class DelayedInitTimeoutTask implements Runnable {

        private final Instance instance;

        @Override
        public void run() {
            if (instance == null) {
                return;
            }

            // If init has already finished or failed, the state has moved on and the task does
            // nothing.
            if (instance.getMediationState() == Instance.MediationState.INIT_PENDING) {
                instance.setMediationState(Instance.MediationState.INIT_FAILED);
                onLog("ins " + instance.getId() + " init timeout by pt");

                // update waterfall
                dispatchWaterfall();
            }
        }

        private DelayedInitTimeoutTask(Instance instance) {
            this.instance = instance;
        }
    }

    /**
     * Instances waiting on a network init are grouped by mediation id; each of the three callbacks
     * drains its group and then clears it.
     */
    private class AdapterInitCallback implements CustomAdInitTimeoutCallback {

        private final Map<Integer, List<Instance>> instancesByMediation = new ConcurrentHashMap<>();

        @Override
        public void onAdapterInitFailed(int mediationId, AdapterError error) {
            String errMsg = error == null ? "unknown" : error.getMessage();
            // This local list shadows the manager's instances field and holds only the instances
            // waiting on this mediation id.
            List<Instance> instances = instancesByMediation.get(mediationId);
            if (instances == null) {
                return;
            }

            // Every waiting instance fails with code 245 and the adapter message, or "unknown"
            // when no error object is given, each going through onInstanceError.
            Error finalError = new Error(245, errMsg, -1);
            for (Instance instance : instances) {
                instance.setMediationState(Instance.MediationState.INIT_FAILED);
                onInstanceError(instance, finalError);
            }

            instances.clear();
        }

        @Override
        public void onAdapterInitSucceed(int mediationId) {
            List<Instance> instances = instancesByMediation.get(mediationId);
            if (instances == null) {
                return;
            }

            for (Instance instance : instances) {
                instance.setMediationState(Instance.MediationState.INITIATED);
                loadInstance(instance, false);
            }

            instances.clear();
        }

        @Override
        public void onAdapterInitTimeout(int mediationId, AdapterError adapterError) {
            List<Instance> instances = instancesByMediation.get(mediationId);
            if (instances == null) {
                return;
            }

            for (Instance instance : instances) {
                onLog("load " + instance.getId() + " ignore init timeout");
                // A timeout is treated like success: the instance is marked INITIATED and loaded
                // anyway.
                instance.setMediationState(Instance.MediationState.INITIATED);
                loadInstance(instance, false);
            }

            instances.clear();
        }

        /**
         * Loads one instance, unless the rate check caps it. Hb instances get their cached bid
         * attached; others get a fresh rid and a report.
         */
        private void loadInstance(Instance instance, boolean refreshOnly) {
            // check blocked
            String blockKey = Preconditions.checkNotNull(placement) ? placement.getPlacementId()
                    : "" + instance.getKey();
            // The ternary binds before the concatenation, so the key is the placement id, or the
            // instance key as a string when no placement is set.
            if (AdRateUtil.shouldBlockInstance(blockKey, instance)) {
                instance.setMediationState(Instance.MediationState.CAPPED);
                reportLoadFailed(instance);
                return;
            }

            // set pending
            instance.setMediationState(Instance.MediationState.LOAD_PENDING);

            // attach the bid for hb instances
            MintBidResponse bidResponse = null;
            if (instance.getHb() == 1) {
                // The bid can be missing, for example after a failed load; the instance is still
                // loaded with a null bid.
                bidResponse = bidCache.bidResponses.get(instance.getId());
                if (bidResponse == null) {
                    logHb("load " + instance + " hb null");
                }
                instance.setBidResponse(bidResponse);
            } else {
                instance.generateRid();
                int wfAbt = placement == null ? -1 : placement.getWfAbt();
                LrReportHelper.reportInstance(instance, loadType.getValue(), wfAbt, 4, 0);
            }

            // load
            onLog("load ins " + instance.getId());
            instance.reportInsLoad();
            // refresh_available is true only for the refresh path from onTimeout and false for
            // init-driven loads.
            Map<String, Object> params = LoadParamsUtil.buildRequestParams(instance, bidResponse);
            params.put("refresh_available", refreshOnly);
            onLoaded(instance, params);
        }

        /**
         * Synchronized on the callback object rather than on the manager. An instance joins its
         * mediation group at most once, and is marked INIT_PENDING before the init call.
         */
        private synchronized void initInstance(Instance instance) {
            // mark as pending & update init wait instances
            List<Instance> list = instancesByMediation.get(instance.getMediationId());
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                instancesByMediation.put(instance.getMediationId(), list);
            }

            if (!list.contains(instance)) {
                list.add(instance);
            }
            instance.setMediationState(Instance.MediationState.INIT_PENDING);

            // init with timeout
            InitConfig initConfig = CacheManager.getInstance().get("Config", InitConfig.class);
            long timeout = initConfig != null ? initConfig.getInitTimeout() : 0L;
            // With no cached config, or a non-positive init timeout, a fallback task fires after
            // the placement's pt seconds, or 15 without a placement.
            if (timeout <= 0) {
                long pt = placement == null ? 15 : placement.getPt();
                TaskExecutor.schedule(new DelayedInitTimeoutTask(instance), pt, TimeUnit.SECONDS);
            }
            // The configured timeout and this callback object are passed along, so the result
            // returns through the three callbacks above.
            AdapterUtil.initAdNetworkWithDefaultConfig(ContextProvider.INSTANCE.getContext(), instance.getMediationId(), timeout, this);
        }
    }

    /**
     * Maps instance id to its current bid. Each settle path removes the entry before notifying, so
     * a repeated call for the same instance finds nothing and returns.
     */
    private class BidResponseCache {

        private final Map<Integer, MintBidResponse> bidResponses = new ConcurrentHashMap<>();

        /**
         * Settles a failed instance's bid as a lose with the INTERNAL reason and detaches the bid
         * from the instance.
         */
        private void loseOnLoadFail(BaseInstance failIns) {
            if (failIns == null) {
                return;
            }

            // not found
            if (!bidResponses.containsKey(failIns.getId())) {
                return;
            }

            // remove
            MintBidResponse bid = bidResponses.get(failIns.getId());
            bidResponses.remove(failIns.getId());
            failIns.setBidResponse(null);
            // ConcurrentHashMap holds no null values, so bid is null here only if another thread
            // removed the entry in between.
            if (bid == null) {
                return;
            }

            // notify lose
            onLog("ins lose, lf  " + failIns);
            AuctionUtil.notifyLose(failIns, bid, BidLoseReason.INTERNAL.getValue());
        }

        /**
         * Runs at each beginLoad. With no AVAILABLE instance, every bid is dropped without
         * notification.
         */
        private void removeExpiredBids() {
            if (bidResponses.isEmpty()) {
                return;
            }

            List<Integer> availableIns = InstanceUtil.idsInStates(instances, Instance.MediationState.AVAILABLE);
            if (availableIns.isEmpty()) {
                bidResponses.clear();
                return;
            }

            // ConcurrentHashMap's key-set iterator tolerates the removals made during the loop.
            for (Integer instanceId : bidResponses.keySet()) {
                if (availableIns.contains(instanceId)) {
                    // check expired
                    MintBidResponse bid = bidResponses.get(instanceId);
                    if (bid != null && bid.isExpired()) {
                        // An expired bid of an AVAILABLE instance goes through winInstance, which
                        // removes it and sends a win notification.
                        winInstance(InstanceUtil.instanceById(instances, instanceId));
                    }
                } else {
                    // remove bids of instances that are not available
                    bidResponses.remove(instanceId);
                }
            }
        }

        /**
         * Returns null when nothing is AVAILABLE, and otherwise the bids held for AVAILABLE
         * instances in list order, possibly an empty list.
         */
        private List<MintBidResponse> getAvailableBids() {
            // get available instances
            List<Integer> instanceIds = InstanceUtil.idsInStates(instances, Instance.MediationState.AVAILABLE);
            List<MintBidResponse> availableBids = null;
            if (!instanceIds.isEmpty()) {
                availableBids = new ArrayList<>();
                // collect their bid responses
                for (Integer instanceId : instanceIds) {
                    MintBidResponse bid = bidResponses.get(instanceId);
                    if (bid != null) {
                        availableBids.add(bid);
                    }
                }
            }

            return availableBids;
        }

        /**
         * Removes the winner's bid, sends a win notification if a bid was present, and detaches it
         * from the instance.
         */
        private void winInstance(BaseInstance winner) {
            if (winner == null) {
                return;
            }

            // not found
            if (!bidResponses.containsKey(winner.getId())) {
                return;
            }

            // remove win
            MintBidResponse bid = bidResponses.get(winner.getId());
            bidResponses.remove(winner.getId());

            // notify win
            if (bid != null) {
                onLog("ins win " + winner);
                AuctionUtil.notifyWin(winner, bid);
            }

            // update states
            winner.setBidResponse(null);
        }

        /**
         * Collects bids of instances in NOT_INITIATED, INITIATED or NOT_AVAILABLE state, removes
         * them, and sends a single batched lose notification.
         */
        private void loseNotReady() {
            Map<BaseInstance, MintBidResponse> lostMap = new HashMap<>();

            // collect not ready instances
            for (Instance instance : instances) {
                if (instance == null ||
                        (instance.getMediationState() != Instance.MediationState.NOT_INITIATED
                                && instance.getMediationState() != Instance.MediationState.INITIATED
                                && instance.getMediationState() != Instance.MediationState.NOT_AVAILABLE)
                        || !bidResponses.containsKey(instance.getId())) {
                    continue;
                }

                MintBidResponse bid = bidResponses.get(instance.getId());
                lostMap.put(instance, bid);
                bidResponses.remove(instance.getId());
                onLog("ins lose, nl " + instance);

                // update states
                instance.setBidResponse(null);
            }

            // notify lose just once
            if (!lostMap.isEmpty()) {
                AuctionUtil.notifyLose(lostMap, BidLoseReason.LOST_TO_HIGHER_BIDDER.getValue());
            }
        }

        /**
         * Used for expired, refreshed and passed-over instances; the bid is dropped and sent a
         * lose notification with the inventory-did-not-materialise reason.
         */
        private void loseInventoryMiss(BaseInstance instance) {
            if (instance == null) {
                return;
            }

            // not found
            if (!bidResponses.containsKey(instance.getId())) {
                return;
            }

            // remove
            MintBidResponse bid = bidResponses.get(instance.getId());
            bidResponses.remove(instance.getId());
            instance.setBidResponse(null);
            if (bid == null) {
                return;
            }

            // notify lose
            onLog("ins lose, us " + instance);
            AuctionUtil.notifyLose(instance, bid, BidLoseReason.INVENTORY_DID_NOT_MATERIALISE.getValue());
        }

        /**
         * Called when the auction replaces an instance's bid. With no lost bid, only the kept one
         * is stored; otherwise the lost bid is notified before the kept one is stored.
         */
        private void compareBid(BaseInstance instance, MintBidResponse keptBid, MintBidResponse lostBid) {
            if (instance == null) {
                return;
            }

            if (lostBid == null) {
                if (keptBid != null) {
                    // Update valid bids
                    bidResponses.remove(instance.getId());
                    bidResponses.put(instance.getId(), keptBid);
                    instance.setBidResponse(keptBid);
                }
                return;
            }

            // losing
            onLog("ins lose, lp  " + instance);
            // The instance carries the lost bid during the lose notification and the kept bid
            // afterwards.
            instance.setBidResponse(lostBid);
            AuctionUtil.notifyLose(instance, lostBid, BidLoseReason.LOST_TO_HIGHER_BIDDER.getValue());

            // Update valid bids
            bidResponses.remove(instance.getId());
            bidResponses.put(instance.getId(), keptBid);
            instance.setBidResponse(keptBid);
        }

        /**
         * Null lists and null entries are skipped; a later response for the same iid replaces an
         * earlier one.
         */
        private void putBids(List<MintBidResponse> responses) {
            if (responses == null || responses.isEmpty()) {
                return;
            }

            for (MintBidResponse response : responses) {
                if (response == null) {
                    continue;
                }

                bidResponses.put(response.getIid(), response);
            }
        }

        /**
         * AVAILABLE instances are demoted before their bid is dropped; LOAD_PENDING and
         * INIT_PENDING instances return early and keep their bid.
         */
        private void markNotAvailable(Instance instance) {
            if (instance.getMediationState() == Instance.MediationState.AVAILABLE) {
                instance.setMediationState(Instance.MediationState.NOT_AVAILABLE);
            } else if (instance.getMediationState() == Instance.MediationState.LOAD_PENDING ||
                    instance.getMediationState() == Instance.MediationState.INIT_PENDING) {
                return;
            }

            loseInventoryMiss(instance);
        }
    }

    /**
     * Called by the auction side and delegated to compareBid.
     */
    @Override
    public void onBidReplaced(BaseInstance instance, MintBidResponse keptBid, MintBidResponse lostBid) {
        bidCache.compareBid(instance, keptBid, lostBid);
    }

    @Override
    public boolean isInstanceInitialized(int mediationId) {
        return AdapterUtil.isAdNetworkInitSucceed(mediationId);
    }

    /**
     * Entry point for the waterfall loop. It fails hb instances that have no bid after a failed
     * request, loads instances whose network is ready, and queues the rest for network init.
     */
    @Override
    public void onInstanceRequest(Instance instance, boolean refreshOnly) {
        if (instance == null) {
            return;
        }

        // after a failed request, skip hb instances without a bid
        if (lastLoadFailed && instance.getHb() == 1 && bidCache.bidResponses.get(instance.getId()) == null) {
            // Marked failed without a load attempt, then re-dispatched so the waterfall moves to
            // the next instance.
            instance.setMediationState(Instance.MediationState.LOAD_FAILED);
            dispatchWaterfall();
            return;
        }

        // load directly once the network is initialized, otherwise init first
        if (AdapterUtil.isAdNetworkInitSucceed(instance.getMediationId())) {
            // Loads straight away when the ad network has already initialized.
            initCallback.loadInstance(instance, refreshOnly);
        } else {
            initCallback.initInstance(instance);
        }
    }

    /**
     * Order matters here: loadType and loading are set before any callback or precondition check
     * reads them. Expired bids are dropped while the old list is still in place, and only then is
     * the request sent.
     */
    private void beginLoad(final CloseReason.LoadType triggerType) {
        // update state
        loadStartTime = SystemClock.elapsedRealtime();
        loadType = triggerType;
        loading = true;
        cacheChecked.set(false);

        // clear expired hb data
        bidCache.removeExpiredBids();
        // The waterfall, the failure flag and the retry controller are reset so the new load
        // starts fresh.
        waterfall.reset();
        lastLoadFailed = false;
        retryController.reset();

        // load start
        TaskExecutor.execute(ExecutorType.WorkExecutor, () -> loadInstances());
    }

    /**
     * Converts the config's retry-interval minutes to milliseconds, and is 0 when no InitConfig is
     * cached.
     */
    @Override
    public long getHbTimeout() {
        InitConfig initConfig = CacheManager.getInstance().get("Config", InitConfig.class);
        return initConfig != null ? initConfig.getRetryIntervalMinutes() * 60000L : 0L;
    }

    /**
     * Forwards the lifecycle call to each instance; a null activity is ignored.
     */
    public void onDestroy(Activity activity) {
        if (!Preconditions.checkNotNull(activity)) {
            return;
        }

        for (Instance instance : instances) {
            instance.onDestroy(activity);
        }
    }

    /**
     * Checks in order: showing, then placement, then scene. The first failure is returned as the
     * show error.
     */
    private Error checkShowError(String sceneId) {
        // check the state of ad showing
        if (showing) {
            logError("Ad show failed, current is showing");
            return ErrorBuilder.build(344, "Show Failed, Current is Showing", -1);
        }

        // check placement
        if (!Preconditions.checkNotNull(placement)) {
            onLog("Ad show placement is null");
            return ErrorBuilder.build(311, "Show Invalid Argument", 4);
        }

        // check scene
        Scene result = SceneUtil.getScene(placement, sceneId);
        // Stored before the null check, so a failed lookup clears any scene from an earlier show.
        this.scene = result;
        if (!Preconditions.checkNotNull(result)) {
            onLog("Ad show scene is null");
            return ErrorBuilder.build(352, "Scene not found", -1);
        }

        return null;
    }

    /**
     * Logs the failure, releases the bid unless the waterfall reports the failure as retryable,
     * and re-dispatches.
     */
    private void onInstanceError(Instance instance, Error error) {
        logError("ins load error " + instance.getId() + ", " + error);

        // lose the bid unless the waterfall handled the failure
        boolean retryable = waterfall.isRetryable(instances, instance, getConfigTimeout());
        if (!retryable) {
            bidCache.loseOnLoadFail(instance);
        }

        // update instances & priority
        dispatchWaterfall();
    }

    /**
     * With bidCached set, the auction starts while the cached waterfall is applied. Both branches
     * post applyBidResult to the UI thread, even when the placement is missing.
     */
    @Override
    public void onCacheLoaded(BaseInstance[] instanceArray, int wfAbt, boolean bidCached) {
        if (bidCached) {
            onLog("load cached wf & hb");
            if (placement != null) {
                bidding = true;
                lastLoadFailed = false;
                bidStartTime = SystemClock.elapsedRealtime();
                MintAuctionManager.getInstance().bid(ContextProvider.INSTANCE.getContext(),
                        placement.getPlacementId(),
                        placement.getAuctionParam(),
                        isBidPlacement(),
                        this);
            } else {
                // The failure is posted to the UI thread, and the cached waterfall is still
                // applied after it.
                HandlerUtil.runOnUiThread(() -> failLoadNullPlacement());
            }
        } else {
            // No auction, so there is no bid time to log or report.
            bidStartTime = 0;
        }

        HandlerUtil.runOnUiThread(() -> applyBidResult(instanceArray, wfAbt));
    }

    /**
     * The waterfall found a ready instance, so the availability path runs as for a finished load.
     */
    @Override
    public void onReadyFound() {
        handleCallbackAvailable();
    }

    /**
     * bidding is set before the placement check; without a placement, the posted failure runs
     * onLoadError, which clears bidding again.
     */
    @Override
    public void startBidding() {
        bidding = true;
        lastLoadFailed = false;
        if (placement != null) {
            bidStartTime = SystemClock.elapsedRealtime();
            MintAuctionManager.getInstance().bid(ContextProvider.INSTANCE.getContext(),
                    placement.getPlacementId(),
                    placement.getAuctionParam(),
                    isBidPlacement(),
                    this);
        } else {
            HandlerUtil.runOnUiThread(() -> failLoadNullPlacement());
        }
    }

    /**
     * The parameters shadow the instances and bidCache fields. The request is finished, so
     * currentRequest is cleared before the result is posted.
     */
    @Override
    public void onBidResult(BaseInstance[] instances, int wfAbt, Map<Integer, MintBidResponse> bidCache) {
        currentRequest = null;
        HandlerUtil.runOnUiThread(() -> onBidResultApplied(instances, wfAbt, bidCache));
    }

    /**
     * Only the four listed codes change loadState; other codes leave it as it was.
     */
    @Override
    public void onLoadError(Error error) {
        currentRequest = null;
        if (261 == error.getErrorCode()) {
            loadState = 14;
        } else if (231 == error.getErrorCode()) {
            loadState = 12;
        } else if (241 == error.getErrorCode()) {
            loadState = 13;
        } else if (251 == error.getErrorCode()) {
            loadState = 7;
        }

        lastLoadFailed = true;
        bidding = false;
        // With no instances, the load ends through finishLoad; otherwise the waterfall runs again
        // with the instances it already has.
        if (instances.isEmpty()) {
            finishLoad(error, true, false);
        } else {
            dispatchWaterfall();
        }
    }

    /**
     * bidding is cleared before onBidFinished, so its dispatch and any later finishLoad no longer
     * wait for the auction.
     */
    private void onBidResultApplied(BaseInstance[] instances,
                                    int wfAbt,
                                    Map<Integer, MintBidResponse> bidCache) {
        bidding = false;
        onBidFinished(instances, wfAbt, bidCache);
    }

    /**
     * The bidCache parameter shadows the field, hence this.bidCache. Bids are stored after the
     * list is replaced, and then the waterfall runs.
     */
    private void onBidFinished(BaseInstance[] instances,
                               int wfAbt,
                               Map<Integer, MintBidResponse> bidCache) {
        // set wf_abt
        if (placement != null) {
            placement.setWfAbt(wfAbt);
        }

        // update instances & put valid bids
        onLog("hb finish");
        updateInstances(instances, wfAbt);
        if (placement != null && bidCache != null && !bidCache.isEmpty()) {
            this.bidCache.bidResponses.putAll(bidCache);
        }

        dispatchWaterfall();
    }

    /**
     * Returns true if any of the first maxCheckCount entries is not AVAILABLE. A limit of 0 or an
     * empty list gives false, and any exception, such as from a null entry, is printed and gives
     * false.
     */
    synchronized boolean hasUnreadyWithin(int maxCheckCount, List<Instance> instances) {
        try {
            if (instances == null || instances.isEmpty()) {
                return false;
            }

            for (int i = 0; i < maxCheckCount && i < instances.size(); i++) {
                Instance instance = instances.get(i);
                if (Instance.MediationState.AVAILABLE != instance.getMediationState()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void logHb(String msg) {
        logError(msg);
    }

    private Error checkLoadPreconditions(CloseReason.LoadType triggerType) {
        // Set when a running load would be duplicated; the overtime check below can lift it.
        boolean ignored = false;

        // check the validity of placement
        if (!Preconditions.checkNotNull(placement)) {
            // Each early return records its own loadState before returning the 211 or 243 error.
            loadState = 2;
            Error error = ErrorBuilder.build(211, "Load Invalid Request", 4);
            logError("Ad load placement is null");
            return error;
        }

        // check if placement has instances
        SparseArray<BaseInstance> instanceMap = placement.getInstances();
        if (instanceMap == null || instanceMap.size() == 0) {
            loadState = 1;
            Error error = ErrorBuilder.build(211, "Load Invalid Request", 4);
            logError("Ad load placement has no instance");
            return error;
        }

        // check if capped
        if (AdRateUtil.shouldBlockPlacement(placement)) {
            loadState = 6;
            Error error = new Error(243, "Load Capped", -1);
            logError("Ad load placement is blocked");
            return error;
        }

        // check if showing
        boolean showing = this.showing && !isMidShowBlocked();
        if (showing) {
            onLog("load cancelled, current is showing");
        }

        // check if in loading
        boolean loading = !showing && this.loading && !isShowingBlocked();
        // CLOSE-triggered loads are not cancelled because of a running load, so a reload after a
        // close can go ahead.
        boolean isCloseLoad = CloseReason.LoadType.CLOSE == triggerType;
        if (loading && !isCloseLoad) {
            if (currentRequest != null) {
                try {
                    // The pending request is retried even if the overtime check below later lets
                    // this load through.
                    currentRequest.retry();
                } catch (Exception e) {
                    CrashReporter.getInstance().report(e);
                }
            }

            ignored = true;
            onLog("load cancelled, current is loading");
        }

        // check load overtime
        int size = instances.size();
        if (ignored && size > 0) {
            long time = SystemClock.elapsedRealtime() - loadStartTime;
            // The allowed time is pt seconds times the instance count; for example, pt 10 with 3
            // instances allows 30000 ms, so a load running for 31 s no longer blocks a new one.
            long maxTime = placement == null ? 0 : placement.getPt() * 1000L * size;
            if (time > maxTime) {
                ignored = false;
            }
        }

        // forbid load
        if (ignored || showing) {
            // A blocked request returns error 211 without changing loadState.
            Error error = ErrorBuilder.build(211, "Load Invalid Request", 4);
            String placementId = Preconditions.checkNotNull(placement) ? placement.getPlacementId() : "";
            MLog.e(TAG, "load ad for placement : " + placementId + " failed cause : " + error);
            return error;
        }

        return null;
    }

    @Override
    public List<Instance> getInstances() {
        // A read-only view of the live list, so callers see later changes but cannot modify it.
        return Collections.unmodifiableList(instances);
    }

    /**
     * Called when an instance's scheduled timeout fires. Hb instances drop their bid and trigger a
     * full TIMEOUT load; others reload on their own with the refresh flag.
     */
    @Override
    public void onTimeout(Instance instance) {
        if (instance == null) {
            return;
        }

        // refetch ins
        onLog("ins refresh " + instance);
        if (1 == instance.getHb()) {
            instance.setMediationState(Instance.MediationState.NOT_AVAILABLE);
            instance.setLoadType(2);
            bidCache.loseInventoryMiss(instance);
            // Goes through startLoad, so preconditions and the cache-full check still apply.
            startLoad(CloseReason.LoadType.TIMEOUT);
        } else {
            instance.setLoadType(2);
            initCallback.loadInstance(instance, true);
        }
    }

    /**
     * Counts pending and ready instances for the log. When ignoreRetry is set it ends loading and
     * settles bids, then reports availability or failure.
     */
    private void finishLoad(Error error, boolean ignoreRetry, boolean exhausted) {
        // count ready and loading instances
        int readyCount = 0;
        int loadingCount = 0;
        for (Instance ins : instances) {
            Instance.MediationState state = ins.getMediationState();
            if (Instance.MediationState.LOAD_PENDING == state
                    || Instance.MediationState.INIT_PENDING == state) {
                loadingCount++;
            } else if (Instance.MediationState.AVAILABLE == state) {
                readyCount++;
            }
        }
        onLog("Ad load finish, rc=" + readyCount + ", cs=" + cacheSize + ", cl="
                + loadingCount + ", err=" + error + ", fi=" + ignoreRetry);

        // load stop & clear
        if (ignoreRetry) {
            // wait for the bid response
            if (bidding) {
                logHb("hb not finish");
                // While an auction is pending, the whole finish is deferred: loading stays true
                // and no callback is sent.
                return;
            }

            loading = false;
            for (Instance instance : instances) {
                if (instance != null &&
                        (instance.getMediationState() == Instance.MediationState.LOAD_FAILED
                                || instance.getMediationState() == Instance.MediationState.INIT_FAILED)) {
                    bidCache.loseOnLoadFail(instance);
                }
            }

            // Settled after the failed-instance bids, so instances that never loaded also release
            // their bids in one batch.
            bidCache.loseNotReady();

            if (loadingCount > 0) {
                logHb("cl not empty");
            }
        }

        // callback result
        if (hasReadyInstance()) {
            if (!exhausted) {
                // Presetting cacheChecked skips the once-per-load LR report in
                // handleCallbackAvailable; exhausted finishes leave it unset so that report can
                // still be sent.
                cacheChecked.set(true);
            }

            handleCallbackAvailable();
        } else {
            // callback load failure
            if (error == null) {
                // Only a finish without its own error counts as no ad: it records loadState 4 and
                // increments noAdCount.
                error = ErrorBuilder.build(241, "Load No Available Ad", -1);
                loadState = 4;
                noAdCount.incrementAndGet();
            }

            logError(error.toString());
            if (shouldReportAvailability(false)) {
                // Native loaders send at most one failure callback per load; other managers send
                // one whenever shouldReportAvailability allows.
                if (isNativeAdManager()) {
                    if (callbackSent.compareAndSet(false, true)) {
                        onAvailabilityChanged(false, error);
                    }
                } else {
                    onAvailabilityChanged(false, error);
                }

                callbackSent.set(true);
            }

            // A failure counts toward the retry controller only once loading has stopped. Once the
            // controller is exhausted, loadState 5 is what getAdStatus and onConnectivityChanged look
            // for.
            if (!loading) {
                retryController.recordFailure();
                if (retryController.isExhausted()) {
                    loadState = 5;
                }
            }
        }
    }

    /**
     * Debug log lines are tagged with the placement id, or an empty id before setPlacement.
     */
    @Override
    public void onLog(String msg) {
        MLog.d(TAG, "[" + getPlacementId() + "]" + msg);
    }

    /**
     * When a subclass returns true, a running load no longer blocks a new one in
     * checkLoadPreconditions.
     */
    protected boolean isShowingBlocked() {
        return false;
    }

    /**
     * When a subclass returns true, showing no longer blocks a load in checkLoadPreconditions.
     */
    protected boolean isMidShowBlocked() {
        return false;
    }

    /**
     * When a subclass returns true, onInstanceOpened skips the unavailable callback.
     */
    protected boolean isSkipLoadCheck() {
        return false;
    }
}
