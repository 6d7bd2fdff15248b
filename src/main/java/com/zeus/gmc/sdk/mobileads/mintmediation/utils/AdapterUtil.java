/*
 * Makes and caches one adapter per mediation id from the class name in the cached config, and
 * inits each ad network once. A caller of initAdNetworkWithDefaultConfig is queued as a
 * PendingInit; the first caller for an id starts initSDK, and its result is handed to every caller
 * queued by then. Each caller may also have its own timeout, and whichever of result or timeout
 * comes first is the only one it hears. A successful init is remembered in INITIALIZED so later
 * callers succeed at once; after a failure the queue is gone and the next call starts a new init.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.AdapterError;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.CustomAdInitTimeoutCallback;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.cache.CacheManager;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.InitConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The adapters of the config's mediations (one per mediation, made from the class name the config
 * gives) and the init of their ad networks.
 */
public final class AdapterUtil {
    private static final String TAG = "AdapterUtil";
    /**
     * Used for a missing adapter and for initSDK throwing.
     */
    private static final int CODE_NOT_FOUND = 1;
    private static final int CODE_TIMEOUT = 2;

    /**
     * Filled lazily by getAdapter and never cleared, so each mediation id keeps one adapter for
     * the life of the process.
     */
    private static final Map<Integer, BaseAdsAdapter> ADAPTERS = new ConcurrentHashMap<>();
    /**
     * Only added to, on a reported init success.
     */
    private static final Set<Integer> INITIALIZED = ConcurrentHashMap.newKeySet();
    /** The callers waiting on an init in progress, by mediation id. */
    private static final Map<Integer, List<PendingInit>> PENDING = new ConcurrentHashMap<>();

    private AdapterUtil() {
    }

    /**
     * The adapter of the mediation, or null when the config names no class for it or the class
     * cannot be made.
     */
    public static BaseAdsAdapter getAdapter(int mediationId) {
        // A fast lookup without the lock; most calls end here once the adapter exists.
        BaseAdsAdapter adapter = ADAPTERS.get(mediationId);
        if (adapter != null) {
            return adapter;
        }
        String className = getClassName(mediationId);
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        // Checked again under the lock so two threads racing past the fast path still make only
        // one adapter.
        synchronized (ADAPTERS) {
            adapter = ADAPTERS.get(mediationId);
            if (adapter == null) {
                adapter = createAdapter(className);
                // A failed creation is not cached, so the next call reads the config and tries
                // again.
                if (adapter != null) {
                    ADAPTERS.put(mediationId, adapter);
                }
            }
        }
        return adapter;
    }

    public static boolean isAdNetworkInitSucceed(int mediationId) {
        return INITIALIZED.contains(mediationId);
    }

    /**
     * Inits the mediation's ad network and tells the callback the result; with a positive timeout
     * (ms) that passes first, onAdapterInitTimeout. A network already up succeeds at once.
     */
    public static void initAdNetworkWithDefaultConfig(Context context, int mediationId, long timeout,
                                                      CustomAdInitTimeoutCallback callback) {
        BaseAdsAdapter adapter = getAdapter(mediationId);
        if (adapter == null) {
            if (callback != null) {
                callback.onAdapterInitFailed(mediationId,
                        new AdapterError(CODE_NOT_FOUND, "Adapter not found: mediation " + mediationId));
            }
            return;
        }
        if (isAdNetworkInitSucceed(mediationId)) {
            if (callback != null) {
                callback.onAdapterInitSucceed(mediationId);
            }
            return;
        }
        // Each caller gets its own PendingInit. For example, two calls for id 3 before any result:
        // the first starts initSDK, the second only queues, and both callbacks hear the one
        // result.
        final PendingInit pending = new PendingInit(mediationId, callback);
        boolean first;
        synchronized (PENDING) {
            List<PendingInit> waiting = PENDING.get(mediationId);
            first = waiting == null;
            if (first) {
                waiting = new CopyOnWriteArrayList<>();
                PENDING.put(mediationId, waiting);
            }
            waiting.add(pending);
        }
        // The timeout only ends this caller's wait; the init goes on, and a later success still
        // lands in INITIALIZED.
        if (timeout > 0) {
            TaskExecutor.schedule(pending::timeout, timeout, TimeUnit.MILLISECONDS);
        }
        if (!first) {
            return;
        }
        try {
            adapter.initSDK(context, new BaseAdsAdapter.InitListener() {
                @Override
                public void onInitSuccess() {
                    // Marked before the waiters are told, so a call made from inside a callback
                    // succeeds at once instead of starting another init.
                    INITIALIZED.add(mediationId);
                    // takePending removes the queue, so results delivered twice notify nobody the
                    // second time.
                    for (PendingInit waiting : takePending(mediationId)) {
                        waiting.succeed();
                    }
                }

                @Override
                public void onInitFailed(AdapterError error) {
                    for (PendingInit waiting : takePending(mediationId)) {
                        waiting.fail(error);
                    }
                }
            });
        } catch (Throwable e) {
            // A throwing initSDK fails every queued caller, since no listener result will come.
            MLog.e(TAG, "init of mediation " + mediationId + " failed", e);
            for (PendingInit waiting : takePending(mediationId)) {
                // String.valueOf turns a null exception message into the text "null".
                waiting.fail(new AdapterError(CODE_NOT_FOUND, String.valueOf(e.getMessage())));
            }
        }
    }

    /**
     * Logs the adapter and ad network versions of each mediation of the config, or that its
     * adapter class is missing.
     */
    public static void startCheckAdapterAndSDKVersion(Context context) {
        InitConfig config = CacheManager.getInstance().get("Config", InitConfig.class);
        if (config == null) {
            return;
        }
        // Each config entry maps a mediation id to an adapter class name.
        SparseArray<String> mediations = config.getMediations();
        for (int i = 0; i < mediations.size(); i++) {
            BaseAdsAdapter adapter = getAdapter(mediations.keyAt(i));
            if (adapter == null) {
                MLog.e(TAG, "mediation " + mediations.keyAt(i) + ": adapter class missing: "
                        + mediations.valueAt(i));
            } else {
                MLog.d(TAG, "mediation " + mediations.keyAt(i) + ": " + mediations.valueAt(i)
                        + " adapter " + adapter.getAdapterVersion()
                        + ", sdk " + adapter.getMediationVersion());
            }
        }
    }

    private static String getClassName(int mediationId) {
        InitConfig config = CacheManager.getInstance().get("Config", InitConfig.class);
        return config == null ? null : config.getMediations().get(mediationId);
    }

    /**
     * The class must extend BaseAdsAdapter and have a no-argument constructor that can be called
     * from here; a missing class, failing constructor or LinkageError is logged and gives null.
     */
    private static BaseAdsAdapter createAdapter(String className) {
        try {
            Class<?> type = Class.forName(className);
            if (!BaseAdsAdapter.class.isAssignableFrom(type)) {
                MLog.e(TAG, className + " is not an adapter");
                return null;
            }
            return (BaseAdsAdapter) type.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            MLog.e(TAG, "adapter " + className + " cannot be made: " + e);
            return null;
        }
    }

    private static List<PendingInit> takePending(int mediationId) {
        synchronized (PENDING) {
            List<PendingInit> waiting = PENDING.remove(mediationId);
            // An empty list when the queue was already taken, so the result loops do nothing.
            return waiting == null ? new CopyOnWriteArrayList<>() : waiting;
        }
    }

    /**
     * One caller's wait for an init: it hears one result, whichever comes first.
     */
    private static final class PendingInit {
        private final int mediationId;
        private final CustomAdInitTimeoutCallback callback;
        /**
         * Set once by whichever of succeed, fail or timeout comes first. With a 3000 ms timeout
         * and a success at 5000 ms, the caller hears only the timeout.
         */
        private final AtomicBoolean done = new AtomicBoolean(false);

        PendingInit(int mediationId, CustomAdInitTimeoutCallback callback) {
            this.mediationId = mediationId;
            this.callback = callback;
        }

        void succeed() {
            if (done.compareAndSet(false, true) && callback != null) {
                callback.onAdapterInitSucceed(mediationId);
            }
        }

        void fail(AdapterError error) {
            if (done.compareAndSet(false, true) && callback != null) {
                callback.onAdapterInitFailed(mediationId, error);
            }
        }

        void timeout() {
            if (done.compareAndSet(false, true) && callback != null) {
                callback.onAdapterInitTimeout(mediationId,
                        new AdapterError(CODE_TIMEOUT, "Init timeout: mediation " + mediationId));
            }
        }
    }
}
