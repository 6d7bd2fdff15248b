package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import com.zeus.gmc.sdk.mobileads.mintmediation.bid.MintBidResponse;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.BaseInstance;
import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import java.util.List;
import java.util.Map;

/**
 * MediationController facilitates and prompts instance operation for mediation operation
 *
 */
public interface MediationController {

    /**
     * Callbacks the controller uses to ask about network initialization and to hand off the real
     * work. The controller itself only updates instance state and counts.
     */
    interface LoopListener {
        boolean isInstanceInitialized(int mediation);

        void onLog(String logStr);

        void onExhausted();

        void onInstanceRequest(Instance instance, boolean refreshOnly);

        void onBidReplaced(BaseInstance instance, MintBidResponse keptBid, MintBidResponse lostBid);

        void onReadyFound();
    }

    /**
     * reset instances status
     */
    void reset();

    /**
     * Prepare instances in different situation
     *
     * @param listener  listen the progress
     * @param instances instance list
     * @param reason    closed reason
     */
    void prepareInstances(LoopListener listener, List<Instance> instances, CloseReason.LoadType reason);

    /**
     * @param instances    instance list
     * @param hbOnly       whether bidding instances are only counted, not loaded
     * @param autoApplyBid whether a ready bidding instance may be reloaded with a higher bid
     * @param batch        batch size
     * @param capacity     max load count
     * @param retry        number of leading instances that may be retried
     * @param bidMap       bid responses
     * @param listener     mediation loading listener
     */
    void loopInstances(List<Instance> instances, boolean hbOnly, boolean autoApplyBid, int batch,
                       int capacity, int retry, Map<Integer, MintBidResponse> bidMap, LoopListener listener);

    /**
     * Whether the given instance is a failed one that may still be retried within the leading
     * retry entries of the list.
     */
    boolean isRetryable(List<Instance> instances, Instance current, int retry);
}
