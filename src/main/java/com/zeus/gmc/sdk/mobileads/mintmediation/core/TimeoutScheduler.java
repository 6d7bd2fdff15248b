/*
 * Contract for per-instance timeouts: the provider supplies the normal and bidding delays and the
 * ordered instance list, and receives the timeout callback.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import com.zeus.gmc.sdk.mobileads.mintmediation.utils.model.Instance;

import java.util.List;

/**
 * TimeoutScheduler
 *
 */
public interface TimeoutScheduler {
    void schedule(Instance instance, TimeoutScheduler.ScheduleProvider provider);

    interface ScheduleProvider {
        long getTimeout();

        long getHbTimeout();

        void onTimeout(Instance instance);

        List<Instance> getInstances();
    }
}
