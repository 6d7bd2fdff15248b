package com.zeus.gmc.sdk.mobileads.mintmediation.core;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the failed loads of a manager since its last load start. While the network is
 * available, the loads are exhausted after {@link #MAX_FAILURES} failures; without network one
 * failure is enough, since the manager reloads when the network comes back.
 */
public class DefaultRetryController implements RetryController {
    static final int MAX_FAILURES = 3;

    private final AtomicInteger failures = new AtomicInteger(0);
    private volatile boolean networkAvailable = true;

    /**
     * The registry's connectivity hub reaches this controller through its manager's
     * setNetworkAvailable calls.
     */
    public DefaultRetryController(ComponentRegistry registry) {
    }

    @Override
    public void reset() {
        failures.set(0);
    }

    @Override
    public void recordFailure() {
        failures.incrementAndGet();
    }

    @Override
    public boolean isExhausted() {
        int count = failures.get();
        return networkAvailable ? count >= MAX_FAILURES : count > 0;
    }

    @Override
    public void setNetworkAvailable(boolean available) {
        networkAvailable = available;
    }
}
