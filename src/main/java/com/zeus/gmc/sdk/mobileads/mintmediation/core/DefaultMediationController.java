/*
 * Drives one round of ad loading over an ordered instance list on behalf of a LoopListener.
 * prepareInstances resets per-instance states before a round. loopInstances walks the list,
 * starting loads for idle instances until the batch or capacity is filled and counting ready ones.
 * When nothing ends up pending, it retries failed instances once and otherwise reports exhaustion.
 * The flag initRetried limits that retry to one pass per reset() and also gates isRetryable, so
 * reset() must run before a new round can retry again.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintBidResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.mediation.BaseAdsAdapter;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.crash.CrashReporter;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * DefaultMediationController, default notify listener to mediation operation, listener can do real work
 *
 */
public class DefaultMediationController implements MediationController {
    /**
     * Ids marked for the retry pass; every instance visited by processInstances is removed again,
     * so ids from the current list do not linger after a pass.
     */
    @Deprecated
    private final Set<Integer> retryIds = new CopyOnWriteArraySet<>();

    /**
     * Set once a retry pass has been attempted and cleared only by reset(); volatile because
     * isRetryable reads it without the lock held by loopInstances.
     */
    private volatile boolean initRetried = false;

    @Override
    public void reset() {
        // Re-arms the single retry pass for the next round.
        this.initRetried = false;
    }

    @Override
    public void prepareInstances(LoopListener listener, List<Instance> instances, CloseReason.LoadType reason) {
        // With no listener or list, instance states are left unchanged.
        if (listener == null || instances == null) {
            return;
        }
        for (Instance instance : instances) {
            boolean instanceInitialized = listener.isInstanceInitialized(instance.getMediationId());
            // The state is read before any update so that the check further down still sees the
            // state from before this call.
            Instance.MediationState state = instance.getMediationState();
            // clear loading type
            if (CloseReason.LoadType.TIMEOUT == reason && 2 == instance.getInsLoadType()) {
                // Load type 2 survives only when the close was a timeout and the instance already
                // had type 2; every other case clears it to 0.
                instance.setLoadType(2);
            } else {
                instance.setLoadType(0);
            }
            // clear instance state
            if (instanceInitialized) {
                // For an initialized mediation, failed or capped instances become NOT_AVAILABLE,
                // and not-initiated, init-failed or null states become INITIATED. Pending or
                // available states are left as they are.
                if (Instance.MediationState.LOAD_FAILED != state && Instance.MediationState.CAPPED != state) {
                    if (Instance.MediationState.NOT_INITIATED == state ||
                            Instance.MediationState.INIT_FAILED == state || null == state) {
                        instance.setMediationState(Instance.MediationState.INITIATED);
                    }
                } else {
                    instance.setMediationState(Instance.MediationState.NOT_AVAILABLE);
                }
            } else {
                // If the mediation is not initialized, the instance is forced back to
                // NOT_INITIATED whatever its state.
                instance.setMediationState(Instance.MediationState.NOT_INITIATED);
            }
            // Only an instance that was AVAILABLE before this call keeps its loaded object and
            // start time; all others drop them.
            if (Instance.MediationState.AVAILABLE != state) {
                instance.setObject(null);
                instance.setStart(0L);
            }
        }
    }

    /**
     * Synchronized so that two loops cannot interleave state changes or the retry flag. An empty
     * or null list ends the round at once with onExhausted.
     */
    @Override
    public synchronized void loopInstances(List<Instance> instances, boolean hbOnly, boolean autoApplyBid, int batch,
                                           int capacity, int retry, Map<Integer, MintBidResponse> bidMap, LoopListener listener) {
        if (null == instances || instances.isEmpty()) {
            if (listener != null) {
                listener.onExhausted();
            }
            return;
        }
        // An unmodifiable view keeps the list structure fixed during the walk, including the
        // nested retry pass; the instances themselves are still mutated.
        final List<Instance> instanceList = Collections.unmodifiableList(instances);
        // Any exception ends the round as exhausted, with a log and a crash report, so the
        // listener is still told the loop finished.
        try {
            processInstances(instanceList, hbOnly, autoApplyBid, batch, capacity, retry, bidMap, listener);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onLog("loop ins failed:" + e.getMessage());
                listener.onExhausted();
            }
            CrashReporter.getInstance().report(e);
        }
    }

    /**
     * States from which a new init or load may be started.
     */
    private boolean isIdleState(Instance.MediationState state) {
        return (state == Instance.MediationState.INITIATED
                || state == Instance.MediationState.NOT_AVAILABLE
                || state == Instance.MediationState.NOT_INITIATED);
    }

    /**
     * States that wait for an adapter callback and count against the batch.
     */
    private boolean isPendingState(Instance.MediationState state) {
        return (state == Instance.MediationState.INIT_PENDING
                || state == Instance.MediationState.LOAD_PENDING);
    }

    /**
     * The list is walked in order. pendingCount counts loads in flight, including newly started
     * ones, and requestCount counts ready instances. Example with batch 2 and capacity 3 for [A
     * ready, B idle, C idle, D idle]: A gives requestCount 1 and onReadyFound; B is loaded, giving
     * pending 1 and a total of 2, which is below 3; C is loaded, giving pending 2, which reaches
     * the batch, so preload is set; D is not loaded.
     */
    private void processInstances(List<Instance> instances, boolean hbOnly, boolean autoApplyBid, int batch,
                                  final int capacity, int retry, Map<Integer, MintBidResponse> bidMap, LoopListener listener) {
        int pendingCount = 0;
        int requestCount = 0;
        boolean enough = false;
        boolean preload = false;
        // min(list size, batch), where a non-positive batch means 2.
        final int batchSize = getBatchSize(instances, batch);
        for (Instance instance : instances) {
            // Drops this instance from the retry set as it is visited.
            retryIds.remove(instance.getId());
            Instance.MediationState state = instance.getMediationState();
            // if is HB instance
            if (instance.getHb() == 1 && hbOnly) {
                if (Instance.MediationState.AVAILABLE == instance.getMediationState()) {
                    // In hbOnly mode a bidding instance is never loaded, only counted. The
                    // continue also skips onReadyFound and the enough/preload checks for it.
                    requestCount++;
                } else if (isPendingState(state)) {
                    pendingCount++;
                }
                continue;
            }
            // non HB
            if (isPendingState(state)) {
                // INIT , LOAD pending
                pendingCount++;
            } else if (isIdleState(state)) {
                // UN_INIT, INITED, UN_LOAD
                if (!enough && !preload) {
                    // adapter init and load
                    if (loadInstance(instance, listener)) {
                        // Counted only when loadInstance issued a request; an instance with no
                        // adapter becomes INIT_FAILED and adds nothing.
                        pendingCount++;
                    }
                }
            } else if (state == Instance.MediationState.AVAILABLE) {
                // LOAD_SUCCESS
                if (autoApplyBid && tryReplaceWithBid(instance, bidMap, listener)) {
                    // request the instance again with the new bid response
                    if (!preload) {
                        // When preload is already set, a replaced bid is counted neither as
                        // pending nor as ready, and no new request is made.
                        pendingCount++;
                        listener.onInstanceRequest(instance, true);
                    }
                } else {
                    requestCount++;
                }
            }
            if (requestCount > 0) {
                // Runs on every later iteration too, so the listener may get onReadyFound several
                // times in one loop.
                listener.onReadyFound();
            }
            // once request count reaches capacity, idle instances are no longer loaded
            if (requestCount >= capacity) {
                enough = true;
            }
            // once the batch or capacity is filled, the rest of the loop starts no new loads
            if (pendingCount >= batchSize || pendingCount + requestCount >= capacity) {
                preload = true;
            }
        }
        listener.onLog("ins fi, bs=" + batchSize + ", cs=" + capacity
                + ", cl=" + pendingCount + ", rc=" + requestCount);
        // We have not any instance to operate.(Init / Load)
        if (pendingCount == 0 && !hbOnly) {
            // retry failed instances once
            if (!initRetried) {
                // The flag is set before the nested pass, so that pass cannot retry again; if it
                // still has nothing pending, it ends with onExhausted itself.
                initRetried = true;
                // Failed instances among the first retry entries are reset to loadable states
                // here, so the nested pass treats them as idle and loads them.
                Set<Integer> failedIds = collectRetryIds(instances, retry);
                if (failedIds != null) {
                    retryIds.addAll(failedIds);
                }
                if (!retryIds.isEmpty()) {
                    listener.onLog("retry " + retryIds);
                    processInstances(instances, false, autoApplyBid, batch, capacity, retry, bidMap, listener);
                    // The return prevents a second onExhausted after the nested pass has finished
                    // the round.
                    return;
                }
            }
            // Reached when a retry was already spent since reset() or no failed instance was found
            // to retry.
            listener.onExhausted();
        }
    }

    @Override
    public boolean isRetryable(List<Instance> instances, Instance current, int retry) {
        // At most one retry per round: once the retry pass has run, nothing is retryable until
        // reset().
        if (initRetried) {
            return false;
        }
        if (instances == null || instances.isEmpty() || current == null || retry <= 0) {
            return false;
        }
        for (Instance instance : instances) {
            Instance.MediationState state = instance.getMediationState();
            boolean initFailed = Instance.MediationState.INIT_FAILED == state;
            boolean loadFailed = Instance.MediationState.LOAD_FAILED == state;

            // current qualifies only if it has INIT_FAILED or LOAD_FAILED and sits within the
            // first retry entries of the list.
            if ((initFailed || loadFailed) && instance.getId() == current.getId()) {
                return true;
            }
            // Counts list positions, not failures. With retry 2, a failed current in third place
            // gives false because the loop stops after the second entry.
            if (--retry <= 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Batch size: the size of loading count per time, defaults to 2
     *
     * @param instances     total instance list
     * @param instanceBatch batch size defines by server
     * @return computed batch size
     */
    int getBatchSize(List<Instance> instances, int instanceBatch) {
        if (instances == null || instances.isEmpty()) {
            return 0;
        }
        // For example, a server batch of 5 over 3 instances gives 3, and a batch of 0 over 4
        // instances gives 2.
        int batchSize = (instanceBatch <= 0 ? 2 : instanceBatch);
        return Math.min(instances.size(), batchSize);
    }

    /**
     * @param instance
     * @param listener
     * @return whether a request for the instance was issued
     */
    boolean loadInstance(Instance instance, LoopListener listener) {
        boolean initialized = false;
        boolean adapterNotFound = false;
        // An initialized mediation gets a load request directly, with refreshOnly true for load
        // type 2. An uninitialized one is reset to NOT_INITIATED and sent an init-and-load request
        // only if an adapter exists.
        boolean instanceInited = listener.isInstanceInitialized(instance.getMediationId());
        BaseAdsAdapter adsAdapter = instance.getAdapter();
        if (instanceInited) {
            initialized = true;
            if (Instance.MediationState.NOT_INITIATED == instance.getMediationState()) {
                instance.setMediationState(Instance.MediationState.INITIATED);
            }
            listener.onInstanceRequest(instance, 2 == instance.getInsLoadType());
        } else {
            instance.setMediationState(Instance.MediationState.NOT_INITIATED);
            if (adsAdapter == null) {
                instance.setMediationState(Instance.MediationState.INIT_FAILED);
                adapterNotFound = true;
            } else {
                listener.onInstanceRequest(instance, false);
            }
        }
        // are there any pending initialization instance adapters?
        return initialized || !adapterNotFound;
    }

    /**
     * @param instances instances
     * @param topCount  top count we should get
     */
    Set<Integer> collectRetryIds(List<Instance> instances, int topCount) {
        // Resets failures among the first topCount entries: INIT_FAILED becomes NOT_INITIATED and
        // LOAD_FAILED becomes INITIATED, each with load type 1. A topCount of 0 or less yields an
        // empty set.
        if (instances == null || instances.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Integer> ids = new HashSet<>();
        if (topCount > 0) {
            for (Instance instance : instances) {
                boolean shouldDo = false;
                Instance.MediationState state = instance.getMediationState();
                if (Instance.MediationState.INIT_FAILED == state) {
                    instance.setMediationState(Instance.MediationState.NOT_INITIATED);
                    shouldDo = true;
                } else if (Instance.MediationState.LOAD_FAILED == state) {
                    instance.setMediationState(Instance.MediationState.INITIATED);
                    shouldDo = true;
                }
                if (shouldDo) {
                    instance.setLoadType(1);
                    ids.add(instance.getId());
                }
                // Like isRetryable, this counts positions, so with topCount 2 only the first two
                // instances are examined.
                if (--topCount <= 0) {
                    break;
                }
            }
        }
        return ids;
    }

    /**
     * Whether a loaded HB instance is replaced with a newer bid response
     *
     * @param instance instance
     * @param bidMap   bid response map
     * @param listener loop listener
     * @return is has replaced
     */
    boolean tryReplaceWithBid(Instance instance, Map<Integer, MintBidResponse> bidMap, LoopListener listener) {
        // Only a bidding instance that is AVAILABLE and has an unexpired response in bidMap under
        // its id can be replaced.
        if (null == instance || instance.getHb() != 1) {
            return false;
        }
        if (Instance.MediationState.AVAILABLE != instance.getMediationState()) {
            return false;
        }
        int id = instance.getId();
        if (bidMap == null) {
            return false;
        }
        MintBidResponse bidResponse = bidMap.get(id);
        if (bidResponse == null || bidResponse.isExpired()) {
            return false;
        }
        double price = instance.getBidPrice();
        // a higher new bid replaces the current response
        if (bidResponse.getPrice() > price) {
            listener.onBidReplaced(instance, bidResponse, instance.getBidResponse());
            listener.onLog("replace ins " + instance.getId() + " with new hb resp");
            return true;
        } else if (!bidResponse.equals(instance.getBidResponse())) {
            // A different response at an equal or lower price, such as 1.0 against a current 1.5,
            // is reported with the current one kept and the new one lost. It returns false, so the
            // instance counts as ready.
            listener.onBidReplaced(instance, instance.getBidResponse(), bidResponse);
        }
        return false;
    }
}
