/*
 * Counts a manager's load failures to decide when loading is exhausted.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.core;


public interface RetryController {
    void reset();

    void recordFailure();

    boolean isExhausted();

    void setNetworkAvailable(boolean available);
}
