package com.zeus.gmc.sdk.mobileads.mintmediation.utils.request.network;

/**
 * A request's Retrier that can start its pending retry at once.
 */
public interface RetryableRequest extends Retrier {
    void retry();
}
